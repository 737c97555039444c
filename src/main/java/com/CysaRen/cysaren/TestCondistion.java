/*
 * Holds a list of condition strings and picks an instance by device type.
 */
package com.CysaRen.cysaren;

import android.content.Context;

import java.util.List;

public class TestCondistion {
	public void setConditions(List<String> conditions) {
		this.conditions = conditions;
	}

	private List<String> conditions;

	public static TestCondistion getInstance(Context c,int type) {
		// MEDICARE_DEVICE_TYPE_BGM selects BGMTestCondition, and any other type selects OtherTestCondition.
		return ((type == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)?BGMTestCondition.getInstance(c):OtherTestCondition.getInstance(c));
	}

	public List<String> getConditions() {
		return conditions;
	}
	
	/**
	 * Returns an empty string when there is no list, the index is past the end, or the stored
	 * entry is null, so callers never get null.
	 */
	public String getConditionStr(int tc) {
		String tcStr= "";
		if(conditions == null) {
		}else if(tc >= conditions.size()) {
		}else {
			tcStr = conditions.get(tc);
			if(tcStr == null) {
				tcStr = "";
			}
		}
		return tcStr;
	}
}

/*
 * Lazily builds one shared BGMTestCondition holding seven condition strings read from the app's
 * string resources, then returns that same object on every later call.
 */
package com.CysaRen.cysaren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class OtherTestCondition extends TestCondistion {

	private static BGMTestCondition instance = null;

	public static BGMTestCondition getInstance(Context c) {
		// Only the first call fills the list; later calls ignore c, so the strings keep the
		// language of that first Context.
		if (instance == null) {
			instance = new BGMTestCondition();

			List<String> conditions = new ArrayList<String>();
			conditions.add(c.getString(R.string.app_testCondition1));
			conditions.add(c.getString(R.string.app_testCondition2));
			conditions.add(c.getString(R.string.app_testCondition3));
			conditions.add(c.getString(R.string.app_testCondition4));
			conditions.add(c.getString(R.string.app_testCondition5));
			conditions.add(c.getString(R.string.app_testCondition6));
			conditions.add(c.getString(R.string.app_testCondition7));

			instance.setConditions(conditions);
		}

		return instance;
	}

	

}

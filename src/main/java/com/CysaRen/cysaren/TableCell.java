/*
 * Describes one table cell: its type from the three constants, a string resource id or literal
 * text, a text colour, a click listener and a visibility value.
 */
package com.CysaRen.cysaren;

import android.content.Context;

class TableCell {
	public static final int STRING = 0;
	public static final int BUTTON = 1;
	public static final int IMAGE = 2;
	
	public int cellType;
	public int resId;
	public String contentText;
	public int textColor;
	public OnTableCellClickListener onclick;
	public int visible;
	public TableCell(int type) {
		cellType = type;
	}
	public TableCell(int type, int id, String sstring, 
			int color, OnTableCellClickListener l) {
		cellType = type;
		resId = id;
		contentText = sstring;
		textColor = color;
		onclick = l;
	}
	
	public void setContent(int id, String sstring, int color, OnTableCellClickListener l) {
		resId = id;
		contentText = sstring;
		textColor = color;
		onclick = l;
	}
	/**
	 * Returns the resource string when resId is non-zero, else contentText, else an empty string;
	 * a set resId always wins over contentText.
	 */
	public String getString(Context c) {
		String str = "";
		if (resId != 0) {
			str = c.getString(resId);
		}
		else if (contentText != null) {
			str = contentText;
		}
		return str;
	}
}

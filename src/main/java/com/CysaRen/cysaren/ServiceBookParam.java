/*
 * Holds one bookable service: its checkbox, its time field, its display name, the response keys
 * for its time and price, and its service number.
 */
package com.CysaRen.cysaren;

import android.widget.CheckBox;
import android.widget.EditText;

class ServiceBookParam{
	public CheckBox check;
	public EditText timeEdit;
	public String name;
	public String t_key;
	public String p_key;
	public int sn;
	
	public ServiceBookParam(CheckBox c, EditText t, String sname,
			String tKey, String pKey, int s) {
		check = c;
		timeEdit = t;
		name = sname;
		t_key = tKey;
		p_key = pKey;
		sn = s;
	}
}

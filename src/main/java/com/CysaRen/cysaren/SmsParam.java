/*
 * Holds one SMS's id, time and body; the no-argument form uses -1 and empty strings.
 */
package com.CysaRen.cysaren;

class SmsParam{
	long _id;
	String time;
	String body;
	public SmsParam() {
		this(-1, "", "");
	}
	public SmsParam(long id, String t, String b) {
		_id = id;
		time = t;
		body = b;
	}
}

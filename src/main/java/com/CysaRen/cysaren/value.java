/*
 * Mutable holder of one int, float and boolean, starting at zero and false.
 */
package com.CysaRen.cysaren;

class value {
	int valInt = 0;
	float valFloat = 0;
	boolean valBoolean = false;
}

/*
 * Holds four int constants, 0 through 3, labelling stages of receive decoding.
 */
package com.CysaRen.cysaren;

class DecodeStep {
	static final int RX_DECODE_START = 0;
	static final int RX_HEADER_FOUND = 1;
	static final int RX_LCS_FOUND = 2;
	static final int RX_DECODE_END = 3;
}

/*
 * Holds shared byte constants; the (byte) casts make values above 0x7F negative, so 0xFF is stored
 * as -1.
 */
package com.CysaRen.cysaren;

class CmdIndicator {
	static final byte CMD_HEADER_1 = (byte) 0xFF;
	static final byte CMD_HEADER_2 = (byte) 0xFE;
    static final byte CMD_HEADER_3 = (byte) 0xFA;
	static final byte ESCAPE_BYTE = (byte) 0x1B;
	static final byte DEVICE_M_HS = (byte) 0x01;
	static final byte DEVICE_M_ECG = (byte) 0x24;
}

/*
 * Holds one UART command: device and command bytes plus data.
 */
package com.CysaRen.cysaren;

class UartCmd {
	public byte device,cmd;
	public byte[] data;
}

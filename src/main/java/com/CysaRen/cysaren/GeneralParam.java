/*
 * Constants for UART buffers, frame layout and command queues, read by other classes in this
 * package.
 */
package com.CysaRen.cysaren;

/**
 * UART parameters shared among many classes
 *
 */

class GeneralParam {
	static final int UART_DATA_BUF_LEN = 2048;
	static final int UART_TX_TICK = 4;

	static final int SYNC_BYTE_LEN = 2;
	/**
	 * Two sync bytes plus three further bytes, giving 5.
	 */
	static final int FIXED_PORTION_LEN = SYNC_BYTE_LEN + 3;
	static final int ASSISTANT_BYTES_LEN = 3;	

	static final int MIN_VALID_CMD_LEN = 4;
	static final int REMOVE_LL_CS_DT_LEN = MIN_VALID_CMD_LEN - 1; //used to remove unused Bytes
	
	static final int UART_CMD_MAX_LEN = 100;
	static final int UART_CMD_MAX_NUM = 10;
	static final int MAX_ECDED_CMD_LEN = 35;
	static final int MAX_UECD_CMD_LEN = 15;

	static final int SENDING_CMD_REPEAT_MAX = 10;

	static final int UART_CMD_OUTQUEUE_SIZE = 4;
}

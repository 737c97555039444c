/*
 * Abstract handler that takes a CommandHandle and returns a boolean.
 */
package com.CysaRen.cysaren;

public abstract class uartCallback {
	protected abstract boolean uarCmdHandler(CommandHandle cmd);
}

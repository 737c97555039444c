/*
 * Abstract source of wave data that fills a byte array and reports a total and two strings.
 */
package com.CysaRen.cysaren;

public abstract class getWaveCallBack {
	protected abstract boolean getWave(int start, int len, byte[] wave, int offset);
	protected abstract String getResultString();
	protected abstract int getTotal();
	protected abstract String getNotifyString();
}

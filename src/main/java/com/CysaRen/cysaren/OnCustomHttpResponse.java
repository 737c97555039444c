/*
 * Callbacks for an HTTP request: result text, exception, timeout or failure.
 */
package com.CysaRen.cysaren;

interface OnCustomHttpResponse {
	public void onSuccessed(String result);

	public void onException(Exception ex);

	public void onTimeOut();

	public void onFailed();
}

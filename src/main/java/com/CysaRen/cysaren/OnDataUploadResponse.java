package com.CysaRen.cysaren;

/**
 * Same outcomes as OnCustomHttpResponse, each tagged with the record's type, id and dateTime.
 */
interface OnDataUploadResponse {

	public void onSuccessed(String result, int type, int recordId,
			String dateTime);

	public void onException(Exception ex, int type, int recordId,
			String dateTime);

	public void onTimeOut(int type, int recordId, String dateTime);

	public void onFailed(int type, int recordId, String dateTime);
}

package com.CysaRen.cysaren;

/**
 * Same outcomes as OnCustomHttpResponse, each tagged with the record's type, id and path.
 */
interface OnDataUploadResponse {

	public void onSuccessed(String result, int type, int recordId,
			String path);

	public void onException(Exception ex, int type, int recordId,
			String path);

	public void onTimeOut(int type, int recordId, String path);

	public void onFailed(int type, int recordId, String path);
}

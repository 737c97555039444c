package com.CysaRen.cysaren;

/**
 * dateTime is passed along with deviceType and recordId to identify the changed record.
 */
interface OnRecordChanged {
	/**
	 * 数据被改变时的回调
	 * 
	 * @param deviceType
	 *            具体设备类型
	 * @param recordId
	 *            具体数据id
	 * @param status
	 *            具体改变状态[上传服务器反馈结果]
	 */
	public void onChanged(int deviceType, int recordId, String dateTime,
			int status);
}

package com.CysaRen.cysaren;

/**
 * path is passed along with recordType and index to identify the changed record.
 */
interface OnRecordChanged {
	/**
	 * 数据被改变时的回调
	 * 
	 * @param recordType
	 *            具体设备类型
	 * @param index
	 *            具体数据id
	 * @param changeType
	 *            具体改变状态[上传服务器反馈结果]
	 */
	public void onChanged(int changeType, int recordType, String path,
			int index);
}

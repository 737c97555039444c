/*
 * Holds one pending upload: data type, index, account, file path, the callback for its result, a
 * busy flag that starts false, and a thread field left null by the constructor.
 */
package com.CysaRen.cysaren;

class UploadTask{
	public int data_type;
	public int data_index;
	public String data_account;
	public String data_path;
	public OnDataUploadResponse onResponse;
	public boolean busy;
	public Thread mThread;
	
	public UploadTask(int type, int index, String account,
			String path, OnDataUploadResponse onResponse){
		this.data_type=type;
		this.data_index=index;
		this.data_account=account;
		this.data_path=path;
		this.onResponse=onResponse;
		busy=false;
	}
}

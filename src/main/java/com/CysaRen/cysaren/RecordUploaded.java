/*
 * Uploads stored measurement records to a configured HTTP server on background threads, and posts
 * a status notification for each outcome. RecordPost claims a free slot in a fixed five-slot task
 * table and starts a thread. That thread reads the server address from shared preferences, builds
 * the request body with getByteArrayContent, and passes the response to ResponseHandle, or passes
 * a failure to the timeout or exception handlers. A record-change listener registered with
 * DataManager shifts the index stored in each task as records are inserted, deleted or cleared, so
 * a queued upload keeps pointing at its record.
 */
package com.CysaRen.cysaren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RecordUploaded
{
	private static final String TAG = "RecordUploaded"; 
	/**
	 * Created by the first getInstance call with that call's Context, and returned to every later
	 * caller.
	 */
	private static RecordUploaded    instance;
	private Context mContext; 
	/**
	 * Tracks whether onRecordChanged is registered, so attach and detached each act at most once
	 * per state change.
	 */
	private boolean attached=false;
	private DataManager mDataManager;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	
	private static final int SO_TIMEOUT = 20000;
    private static final int REQUEST_TIMEOUT = 20000;
	private static final int MAX_UPLOAD_TASK_COUNT = 5;
	
	/**
	 * A slot can be reused once it is null or its task's busy flag is false, so at most
	 * MAX_UPLOAD_TASK_COUNT uploads run at the same time.
	 */
	private UploadTask uploadTaskQueue[];
	/**
	 * Sequence number stamped into each request header; getPostSn keeps it in 0..9999.
	 */
	private int postSn=0;
	private OnRecordChanged onRecordChanged = new OnRecordChanged() {
		public synchronized void onChanged(int ChangedEvent,int recordType,String recordPath,int recordIndex) {
			switch(ChangedEvent) 
	     	{
	     	// record deleted: shift later indexes of the same file down
	     	case DataManager.OLD_RECORD_DELETED:
	     		for(UploadTask task : uploadTaskQueue)
	     		{
	     			if ((task != null)&&(task.data_type == recordType)&&recordPath.equals(task.data_path))
	     			{
	     				// Only indexes above the deleted one move; for example, with tasks at 3
	     				// and 5, deleting 4 leaves 3 and turns 5 into 4.
	     				if (task.data_index > recordIndex)
	     					task.data_index--;
	     			}
	     		}
	     		break;
	     	// record inserted
		    case DataManager.NEW_RECORD_SAVED:
		    	// Every task of this type moves up by one whatever its path; for example, index 2
		    	// becomes 3.
		    	for(UploadTask task : uploadTaskQueue)
     			{
		    		if ((task != null)&&(task.data_type == recordType))
		     		{
	     				task.data_index++;
		     		}  		
		    	}
	     		break;
	     	// records emptied
	     	case DataManager.ALL_RECORD_DELETED:
	     		for(UploadTask task : uploadTaskQueue)
     			{
	     			if ((task != null)&&(task.data_type == recordType))
	     			{
	     				// Index -1 and an empty path are what the upload sees if it reads the task
	     				// fields after the clear.
	     				task.data_index = -1;
	     				task.data_path = "";
	     			}
     			}
	     		break;
	     	default:
	     		break;	     	
	     	}
		}
    }; 
	
	/**
	 * Fetches the shared DataManager and the notification service, empties the slot table, and
	 * registers the change listener.
	 */
	public RecordUploaded(Context context)
	{
		mContext = context;
		mDataManager = DataManager.getInstance(mContext);
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		uploadTaskQueue = new UploadTask[MAX_UPLOAD_TASK_COUNT];
		attached = false;
		for(int cnt=0;cnt<MAX_UPLOAD_TASK_COUNT;cnt++)
		{
			uploadTaskQueue[cnt] = null;
		}
		// After the flag and the queue are set, so detached() can undo it.
		attach();
	}
	
	public static RecordUploaded getInstance(Context context)
    {
		if(instance == null)//没有实例则创建一个新的实例
		{
			instance = new RecordUploaded(context);
		}
		return instance ;
    }
	
	public void attach()
	{
		if(!attached)
		{
			attached = true;
			mDataManager.RegisteRecordChangedHandler(onRecordChanged);
		}
	}
	
	public void detached()
	{
		if(attached)
		{
			attached = false;
			mDataManager.UnregisteRecordChangedHandler(onRecordChanged); 
		}
	}
	
	/**
	 * Returns the current number, then advances the counter; when 9999 is returned the counter
	 * passes 9999 and resets, so the next call returns 0.
	 */
	private synchronized int getPostSn()
	{
		int sn = postSn;
		++postSn;
		if (postSn>9999) postSn=0;
		return sn;
	}
	
	/**
	 * Reads one record into a RECORD_STANDARD_LEN buffer and returns null if the read fails. Plain
	 * records are read by type and index; oximeter and ECG data come from the wave file header at
	 * dataPath. Fields a type does not fill stay empty between the @ separators.
	 */
	public synchronized byte[] getByteArrayContent(int dataType,int dataIndex,String dataAccount,String dataPath)
	{
		byte[] readBuf = new byte[DataManager.RECORD_STANDARD_LEN]; 
		CysaRenLog.d(TAG, "====type="+dataType+",index="+dataIndex+",path="+dataPath );
		String imei,imsi,ccMnc,pl,sbp,dbp,bodyTemp,oxygen,glucose;
		int testCondition;
		float dataTemp;
		// imei, imsi and ccMnc are only ever set to empty here, so those fields are sent blank.
		imei=imsi=ccMnc=pl=sbp=dbp=bodyTemp=oxygen=glucose=""; 
		switch(dataType)
	    { 
		case DataManager.MEDICARE_DATA_TYPE_BPM:	
		case DataManager.MEDICARE_DATA_TYPE_BPMSPOT:	 
    		if (!mDataManager.readRecord(dataType, dataIndex, readBuf, 0)) 
				return null;
    		// Appending an int to an empty String gives its decimal text; for example, a pulse of
    		// 72 becomes "72".
    		pl+=(int)mDataManager.getValue(DataManager.BPM_PULSE, readBuf);
    		sbp+=(int)mDataManager.getValue(DataManager.BPM_SBP, readBuf);
    		dbp+=(int)mDataManager.getValue(DataManager.BPM_DBP, readBuf);
			break;	 
		case DataManager.MEDICARE_DATA_TYPE_BGM:	 
    		if (!mDataManager.readRecord(dataType, dataIndex, readBuf, 0)) 
				return null;
    		glucose+=mDataManager.getValue(DataManager.BGM_GLUCOSE, readBuf);
			break;	 
		case DataManager.MEDICARE_DATA_TYPE_BOX:	
		case DataManager.MEDICARE_DATA_TYPE_BOXSPOT:	
	 		if (!mDataManager.readWaveHeader(dataPath, readBuf, 0)) 
				return null; 	 
    		pl+=(int)mDataManager.getValue(DataManager.BOX_PULSE, readBuf);
        	dataTemp=mDataManager.getValue(DataManager.BOX_TEMP, readBuf);
        	// A temperature of zero or below leaves the field empty instead of sending it.
        	if (dataTemp>0) bodyTemp+=dataTemp;
    		oxygen+=(int)mDataManager.getValue(DataManager.BOX_OXGEN, readBuf);
			break;	 
		case DataManager.MEDICARE_DATA_TYPE_TEMP:	 
    		if (!mDataManager.readRecord(dataType, dataIndex, readBuf, 0)) 
				return null;
    		bodyTemp+=mDataManager.getValue(DataManager.TMP_TMP, readBuf);
			break;	 
		case DataManager.MEDICARE_DATA_TYPE_ECG:	 
 	 		if (!mDataManager.readWaveHeader(dataPath, readBuf, 0)) 
				return null;
			break;		 
		default:
			break;
	    } 
		testCondition=(int)mDataManager.getValue(DataManager.TEST_CONDITION, readBuf);
		// A test condition below 1 is sent as 1.
		if (testCondition<1) testCondition = 1;
		String TC=""+testCondition;
		Time mTime = mDataManager.getTime(readBuf);	
		int sn;
		sn= getPostSn();
		if (dataType == DataManager.MEDICARE_DATA_TYPE_ECG)
		{
			// SR is sent as a fixed 150 in the ECG body.
			int SR=150,sampleLength;
			int status;
			sampleLength=(int)mDataManager.getValue(DataManager.ECG_STOTAL, readBuf);	
			CysaRenLog.d(TAG, "sampleLength="+sampleLength );
			pl+=(int)mDataManager.getValue(DataManager.ECG_RATE, readBuf);
			status=(int)mDataManager.getValue(DataManager.ECG_STATUS, readBuf);
//			 format [account]@[imei]@[imsi]@[cc_mnc]@[YYYY][MM][DD][HH][MM][SS]@[pl]@[TC]@[status]@[SR]@[data]  
			String dataN=dataAccount+ "@"+ imei +"@"+ imsi +"@"+ ccMnc +String.format("@%04d%02d%02d%02d%02d%02d", mTime.year, mTime.month+1, mTime.monthDay,mTime.hour,mTime.minute,mTime.second) 
			+ "@"+pl+"@"+TC+"@"+status+"@"+SR+"@";
			// Each raw sample byte becomes two hex characters, so the byte count doubles. N is the
			// body text's byte length plus that; for example, 1000 samples and a 60-byte body give
			// 2060.
			sampleLength = sampleLength * 2;
			int N=dataN.getBytes().length+sampleLength;
//			format [YYYY][MM][DD][HH][MM][SS][XXXX],ECG_info,[N],data] 
			mTime.setToNow();
			String dataH = "["+String.format("%04d%02d%02d%02d%02d%02d%04d", mTime.year, mTime.month+1, mTime.monthDay,mTime.hour,mTime.minute,mTime.second,sn)+",ECG_info,";
			dataH+=N;
			dataH+=",";
			dataH+=dataN;
			String end=String.valueOf(']');	 
			// The buffer is laid out as header bytes, then the hex samples, then the closing
			// bracket; the hex part is filled by the loop below.
			byte[] dataByte = new byte[dataH.getBytes().length+sampleLength+end.getBytes().length];
			System.arraycopy(dataH.getBytes(), 0, dataByte, 0, dataH.getBytes().length);
			
			byte[] dataSamp = new byte[sampleLength/2];
			mDataManager.readWaveSample(dataPath, dataSamp, 0, 0, sampleLength/2);
			
			System.arraycopy(end.getBytes(), 0, dataByte, dataByte.length-end.getBytes().length, end.getBytes().length);
			int headlength=dataH.getBytes().length;
			// samples are written as two hex characters each
			for(int cnt=0;cnt<sampleLength/2;cnt++)
			{
				// A negative byte formats as its unsigned value, so (byte)-1 gives "ff" and every
				// sample takes exactly two characters.
				String hex=String.format("%02x", dataSamp[cnt]);
				byte[] hexBytes=hex.getBytes();
				dataByte[headlength+cnt*2]=hexBytes[0];
				dataByte[headlength+cnt*2+1]=hexBytes[1];
			}	
			return dataByte;		
		}
//		format [account]@[imei]@[imsi]@[cc_mnc]@[YYYY][MM][DD][HH][MM][SS]@[pl]@[sbp]@[dbp]@[bodyTemp]@[oxygen]@[glucose]@[TC] 
		String data = dataAccount + "@"+ imei +"@"+ imsi +"@"+ ccMnc +String.format("@%04d%02d%02d%02d%02d%02d", mTime.year, mTime.month+1, mTime.monthDay,mTime.hour,mTime.minute,mTime.second)  
		+ "@"+pl+"@"+sbp+"@"+dbp+"@"+bodyTemp+"@"+oxygen+"@"+glucose+"@"+TC;
		// N counts encoded bytes rather than characters, to match the bytes actually sent.
		int N=data.getBytes().length;
//		format [YYYYMMDDHHMMSS序号],BPETOxGl_info,[N: data长度],data]
		mTime.setToNow();
		String dataH = "["+String.format("%04d%02d%02d%02d%02d%02d%04d", mTime.year, mTime.month+1, mTime.monthDay,mTime.hour,mTime.minute,mTime.second,sn)+",BPETOxGl_info,";
		dataH+=N;
		dataH+=",";
			
		dataH+=data;
		dataH+="]";
		return dataH.getBytes();
	}
	
	public boolean RecordPost(int dataType,int dataIndex,String dataAccount,String dataPath)
	{
		return RecordPost(dataType,dataIndex,dataAccount,dataPath,null);
	}
	
	/**
	 * Returns false and starts nothing when all five slots are busy. Otherwise it returns true as
	 * soon as the thread starts; the upload result reaches the caller only through onResponse and
	 * the notifications. The busy flag is set before the thread starts, and the method is
	 * synchronized, so two callers cannot claim the same slot.
	 */
	public synchronized boolean RecordPost(int dataType,int dataIndex,String dataAccount,String dataPath,final OnDataUploadResponse onResponse)
	{
		int avalible=-1;
		for(int cnt=0;cnt<MAX_UPLOAD_TASK_COUNT;cnt++)
		{
			if ((uploadTaskQueue[cnt] == null)||(!uploadTaskQueue[cnt].busy)) 
			{
				avalible = cnt;
				break;
			}
			
		}
		if (avalible<0) return false;
		final UploadTask thisTaskParam = new UploadTask(dataType,dataIndex,dataAccount,dataPath,onResponse);    
		Runnable threadTask = new Runnable() {
		// Synchronized on this task's own Runnable, which is created per call.
		public synchronized void run() {
		        try {  
		        	String url_path;
		        	// Server settings are read at upload time, so a changed address, port or path
		        	// applies to the next post. The URL is host + ":" + port + path.
		        	SharedPreferences settings = mContext.getSharedPreferences(PortSettings.SERVER_CONFIG_NAME, 0);
			String hostName = settings.getString(PortSettings.SERVER_ADDRESS, "http://upload.example");
			int port = settings.getInt(PortSettings.SERVER_PORT, PortSettings.DEFAULT_SERVER_PORT);
			 	url_path = settings.getString(PortSettings.SERVER_DATAPATH, PortSettings.DEFAULT_SERVER_DATAPATH);
				String url = hostName+":"+port+url_path; 
				CysaRenLog.d(TAG, "url="+url);
				// A null result from a failed read makes the ByteArrayEntity constructor throw,
				// which lands in the generic exception branch.
				byte[] postByte = getByteArrayContent(thisTaskParam.data_type,thisTaskParam.data_index,thisTaskParam.data_account,thisTaskParam.data_path);  
			   // 创建待处理的HTTP数据包   
			   ByteArrayEntity bae = new ByteArrayEntity(postByte);
		        HttpPost request = new  HttpPost(url); 
		        request.setHeader("ContentType", "text/xml");
		        request.setEntity(bae);  
		       // 设置请求参数   
		        BasicHttpParams httpParameters = new BasicHttpParams(); 
		        HttpConnectionParams.setConnectionTimeout(httpParameters, REQUEST_TIMEOUT);  
		        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);  
		        HttpClient client = new DefaultHttpClient(httpParameters);   
		        HttpResponse response = client.execute(request); 
		        ResponseHandle(response,thisTaskParam.data_type,thisTaskParam.data_index,thisTaskParam.data_path,thisTaskParam.onResponse);  
		        } 
	        catch (ConnectTimeoutException e) {
                 // 连接超时异常    
	        	TimeOutHandle(thisTaskParam.data_type,thisTaskParam.data_index,thisTaskParam.data_path,thisTaskParam.onResponse); 
		         // This catch must come before the Exception catch, because
		         // ConnectTimeoutException is an IOException and Java rejects an unreachable later
		         // catch.
		         NotifyRecordPostTimeout();
            }
            catch(Exception e)
            { 
            	CysaRenLog.d(TAG, "Exception e:"+e.toString());
            	ExceptionHandle(e,thisTaskParam.data_type,thisTaskParam.data_index,thisTaskParam.data_path,thisTaskParam.onResponse); 
            	NotifyRecordPostFailed();
            }finally{
            	// Frees the slot for reuse whatever the outcome.
            	thisTaskParam.busy = false;
            }
		}		
		};
		thisTaskParam.busy = true;
		thisTaskParam.mThread = new Thread(threadTask);
		uploadTaskQueue[avalible] = thisTaskParam;
		thisTaskParam.mThread.start();
		return true;
	}

	/**
	 * Only status 200 counts as success. The body lines are joined without line breaks, and the
	 * record is marked uploaded in DataManager before onSuccessed runs. Any other status goes to
	 * onFailed, and a null response produces no callback at all.
	 */
	private synchronized void ResponseHandle(HttpResponse response,int dataType,int dataIndex,String dataPath,OnDataUploadResponse onResponse)
	{		
		if (response != null) {   
			HttpEntity httpEntity = response.getEntity();  
			CysaRenLog.d(TAG, "getStatusCode:"+response.getStatusLine().getStatusCode()); 
	        if (response.getStatusLine().getStatusCode() == 200) {
	            try { 
	            	InputStream inputStream = httpEntity.getContent();
	            	  BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream)); 
	            	  String line="",body="";  
	            	  while ((line = reader.readLine()) != null)    
	            		  body+= line;
	            	  mDataManager.setRecordUploaded(dataType,dataIndex,dataPath,true);
	            	  if(onResponse!= null) onResponse.onSuccessed(body,dataType,dataIndex,dataPath); 
	            	  NotifyRecordPostSucessed();
	            } catch (Exception e) {
	            	CysaRenLog.d(TAG, "Exception e:"+e.toString()); 
	            	if(onResponse!= null) onResponse.onException(e,dataType,dataIndex,dataPath); 
	            	NotifyRecordPostFailed();
	            }  
	        } else {
	        	if(onResponse!= null) onResponse.onFailed(dataType,dataIndex,dataPath); 
	        	NotifyRecordPostFailed();
	        }
	        
	    }
	}
	private synchronized void ExceptionHandle(Exception e,int dataType,int dataIndex,String dataPath,OnDataUploadResponse onResponse)
	{
		if(onResponse!= null) onResponse.onException(e,dataType,dataIndex,dataPath);
	}
	private synchronized void TimeOutHandle(int dataType,int dataIndex,String dataPath,OnDataUploadResponse onResponse)
	{
		if(onResponse!= null) onResponse.onTimeOut(dataType,dataIndex,dataPath);
	}
	

	protected synchronized void RecordPostNotify(int RId)
    {
		String title = mContext.getString(RId);
		RecordPostNotify(title);
    }
	
	/**
	 * Every status uses notification id 1, so each message replaces the previous one. The
	 * Notification object is built once with the launcher icon, default sound and auto-cancel, and
	 * only its text and time change afterwards.
	 */
	protected synchronized void RecordPostNotify(String notify)
    { 
    	int icon = R.drawable.ic_launcher;
    	int notifyId=1;
    	String title = mContext.getString(R.string.app_name);
    	
    	mNotificationManager.cancel(notifyId);
    	if (mNotification == null) { 
    		mNotification = new Notification();  
    		mNotification.icon = icon;
    		mNotification.defaults |= Notification.DEFAULT_SOUND;
    		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
         } 
    	mNotification.tickerText = notify;
    	mNotification.when = System.currentTimeMillis();  
    	// The PendingIntent wraps an empty Intent.
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0); 
    	mNotification.setLatestEventInfo(mContext, title, notify, contentIntent); 
    	mNotificationManager.notify(notifyId, mNotification);
    } 
	
	protected synchronized void NotifyRecordPostSucessed()
    {
		RecordPostNotify(R.string.pt_uploadSuccessedNotify);
    }
	
	protected synchronized void NotifyRecordPostFailed()
    {
		RecordPostNotify(R.string.pt_uploadFailedNotify);
    }
	
	protected synchronized void NotifyRecordPostTimeout()
    {  
		RecordPostNotify(R.string.pt_uploadTimeoutNotify);
    }
}

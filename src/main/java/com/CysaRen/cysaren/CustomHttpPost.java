/*
 * Sends strContent as the raw body of an HTTP POST to a URL built from saved server settings, on a
 * separate thread, and reports the outcome through an OnCustomHttpResponse. The constructors
 * create the thread and post starts it; run reads address, port and path from SharedPreferences,
 * executes the request with 20-second timeouts and passes the response to ResponseHandle, or a
 * timeout or other exception to the matching handler. When no callback is set, a default one that
 * only logs is used. All callbacks run on the worker thread.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.content.SharedPreferences;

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

public class CustomHttpPost implements Runnable{
	private OnCustomHttpResponse onResponse;
	/**
	 * Used whenever onResponse is null at the moment a result is delivered.
	 */
	private OnCustomHttpResponse defaultOnResponse = new OnCustomHttpResponse() {

		@Override
		public synchronized void onSuccessed(String responseContent) {
			 CysaRenLog.d(TAG,"onSuccessed:"+responseContent);
		}

		@Override
		public synchronized void onFailed() {
			 CysaRenLog.d(TAG,"onFailed");
		
		}

		@Override
		public synchronized void onException(Exception e) {
			CysaRenLog.d(TAG,"onException:"+e.toString());
		
		}

		@Override
		public synchronized void onTimeOut() {
			CysaRenLog.d(TAG,"onTimeOut:");
		}
		
	};
	
	private Context mContext;
	private String strContent;//待发送数据,使用post
	/**
	 * Created once in the constructor; a Thread can be started only once, so a second post on the
	 * same instance throws IllegalThreadStateException.
	 */
	private Thread httpThread;
	
	/**
	 * Both values are in milliseconds: 20 * 1000 = 20000 ms.
	 */
	private final static int REQUEST_TIMEOUT = 20*1000;//设置请求超时20秒钟
	private final static int SO_TIMEOUT = 20*1000;  //设置等待数据超时时间20秒钟
	
	private static final String TAG = "CustomHttpPost";
	
	public CustomHttpPost(Context context){
		// An empty body is sent unless setStrContent is called before post.
		this(context, "", null);
	}
	
	public CustomHttpPost(Context context,String strContent){
		this(context,strContent,null);
	}
	
	public CustomHttpPost(Context context,OnCustomHttpResponse onResponse){
		this(context,"", onResponse);
	}
	public CustomHttpPost(Context context,String strContent,OnCustomHttpResponse onResponse){
		mContext = context;
		this.strContent = strContent;
		this.onResponse = onResponse;
		httpThread = new Thread(this);
	}
	
	public CustomHttpPost setStrContent(String strContent){
		// Read by run on the worker thread, so changes must happen before post to affect the
		// request.
		this.strContent = strContent;
		return this;
	}
	
	public CustomHttpPost setOnCustomHttpResponse(OnCustomHttpResponse onResponse){
		this.onResponse = onResponse;
		return this;
	}
	
	
	public void post(){
		httpThread.start();
	}
	
	@Override
	public synchronized void run() {
		try {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences sp = mContext.getSharedPreferences(PortSettings.SERVER_CONFIG_NAME,0);
			String address = sp.getString(PortSettings.SERVER_ADDRESS, "http://data.example");
			int port = sp.getInt(PortSettings.SERVER_PORT, PortSettings.DEFAULT_SERVER_PORT);
			String userPath = sp.getString(PortSettings.SERVER_USERPATH,PortSettings.DEFAULT_SERVER_USERPATH);
			
			
			// Joined as address, a colon, the port, then userPath with no separator, so the stored
			// address must carry the scheme and the path its own leading slash.
			String url = address+":"+port+userPath;
			CysaRenLog.d(TAG, "url="+url);
			//构建Http Post的基本对象
			   HttpPost request = new HttpPost(url);  		  
		       // getBytes uses the platform default charset.
		       ByteArrayEntity abe = new ByteArrayEntity(strContent.getBytes());  
		       CysaRenLog.d(TAG, "strContent="+strContent);
		       request.setEntity(abe);
		       
		     
		       //设置请求参数
		       BasicHttpParams httpParameters = new BasicHttpParams();  
		       //设置请求超时时间
		       HttpConnectionParams.setConnectionTimeout(httpParameters,REQUEST_TIMEOUT);
		       HttpConnectionParams.setSoTimeout(httpParameters,SO_TIMEOUT);   
		       //实例化Http Client
		       HttpClient httpClient = new DefaultHttpClient(httpParameters); 
		       
		       HttpResponse response = httpClient.execute(request);
		   	   ResponseHandle(response);
		       
		} catch (ConnectTimeoutException e) {
			// Caught before Exception because it is a subclass; only connection-establishment
			// timeouts reach onTimeOut, while a read timeout goes to onException.
			TimeOutHandle();
		}catch (Exception e) {
			ExceptionHandle(e);
		}

	}
	
	
	
	private synchronized void ResponseHandle(HttpResponse response){
		// A null response triggers no callback at all.
		if(response!=null){
			OnCustomHttpResponse realOnResponse = (onResponse != null) ? onResponse : defaultOnResponse;
			//获取实体对象  
	        HttpEntity httpEntity = response.getEntity();
	        
	        // Only status 200 counts as success; any other code, including other 2xx codes, calls
	        // onFailed without reading the body.
	        if(response.getStatusLine().getStatusCode() == 200){
	        	try {
					InputStream inputStream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					String result = "",l;
					// Lines are joined without separators, so a body of two lines "a" and "b"
					// arrives as "ab".
					while((l = reader.readLine())!=null){
						result += l;
					}
					CysaRenLog.d(TAG, "result="+result);

					realOnResponse.onSuccessed(result);
				}catch (Exception e) {
					// A failure while reading the body is reported as an exception, not as a
					// failed status.
					realOnResponse.onException(e);
				}
	        }else{
	        	realOnResponse.onFailed();
	        }
		}
	}

	//异常处理
	private synchronized void ExceptionHandle(Exception e){
		OnCustomHttpResponse realOnResponse = (onResponse != null) ? onResponse : defaultOnResponse;
		realOnResponse.onException(e);
	}
	
	//超时处理
	private synchronized void TimeOutHandle(){
		OnCustomHttpResponse realOnResponse = (onResponse != null) ? onResponse : defaultOnResponse;
		realOnResponse.onTimeOut();
	}
}

/*
 * Finds, pairs with and connects to a Bluetooth device chosen by name, then hands out the
 * connected socket's streams to clients bound to this service. onCreate registers a receiver for
 * discovery, bond, pairing, adapter and disconnect broadcasts and loads the accepted product
 * names. scan starts discovery, and the receiver records found devices whose names are in that
 * list. connect then either starts bonding, in which case the receiver opens the socket once
 * bonding completes, or opens the socket at once for a bonded device; the blocking connect runs in
 * an AsyncTask whose result sets the state. Each state change and discovery event is posted to
 * every registered Handler, so clients add a Handler first and then read getState or the streams.
 */
package com.CysaRen.cysaren;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

public class ConnectService extends Service {
	/**
	 * Values held in mState; handlers only receive MESSAGE_CONNECT_STATE without the value, so
	 * they must call getState to learn which one applies.
	 */
	public static final  int STATE_NONE = 0;     //当前没有任何连接
	public static final  int STATE_DISENABLE = 1;//蓝牙连接关闭
	public static final  int STATE_CONNECTED = 2;//已连接某些蓝牙设备
	public static final  int STATE_CONNECTFAILED = 3;//连接设备失败
	public static final  int STATE_DISCONNECTED = 4;//断开连接
	private static final String TAG = " ConnectService";
	
    /**
     * Returned from onBind; clients call getService on it to reach this instance.
     */
    private final IBinder mBinder = new ConnectBinder();
    private BluetoothAdapter mAdapter = null;
    /**
     * Filled in onCreate from R.array.productlistarray; a discovered device enters mDeviceFound
     * only if its name equals one of these entries.
     */
    private String[] mProductList;
    
    /**
     * Target name set by connect and matched against discovery results, bonded devices and every
     * device broadcast; mDevPsw is the pin supplied when that device sends a pairing request.
     */
    private String mDevName = null;
    private String mDevPsw = null;
    
    /**
     * True while an AsyncConnect is running; the receiver drops every broadcast while it is set,
     * including discovery, bond and disconnect events.
     */
    private boolean connflag = false;
    
    private int mState = STATE_NONE;
    private BluetoothSocket  mSocket = null;
    private InputStream mInStream = null;
    private OutputStream mOutStream = null;
    
    /**
     * Every handler here gets each state, discovery-finished and found-device message.
     */
    private ArrayList<Handler> mHandlerList = new ArrayList<Handler>();
    //扫描到的设备
    private ArrayList<BluetoothDevice> mDeviceFound = new ArrayList<BluetoothDevice>();

    //当前蓝牙状态改变
    private synchronized void setState(int state){
        // Each handler receives only the message code, not the state; the value must be read back
        // through getState.
        mState = state;
        CysaRenLog.d("CysaRen" + TAG, "State " + mState);
        for(Handler h : mHandlerList){
        	h.obtainMessage(MainActivity.MESSAGE_CONNECT_STATE).sendToTarget();
        }
    }
    public String getCurDevName(){
    	// Returns an empty string until connect has stored a name.
    	if(mDevName == null)
    		return "";
    	else
    		return mDevName;
    }
    public int getState(){
    	return mState;
    }
    
    
    //异步task连接蓝牙，不需要配对，用在连接已配对的设备
	private class AsyncConnect extends AsyncTask<BluetoothSocket,Integer, Long>{

		@Override
		protected Long doInBackground(BluetoothSocket... params) {
			// Exactly one socket is expected; any other count returns -1, which onPostExecute
			// treats as a failed connection.
			int count = params.length;  
	        if (count != 1) {  
	            return (long) -1;  
	        }  
	        long retValue = 0;
	        // Set before the blocking connect so the receiver ignores broadcasts until
	        // onPostExecute clears the flag.
	        connflag = true; 
			try {
				params[0].connect();
			} catch (IOException e1) {
				//如果连接失败，则对device移除bond，这样可以又下次重新扫描查找新的设备
				final  Set<BluetoothDevice> devicelist = mAdapter .getBondedDevices();
				for(BluetoothDevice d : devicelist){
					if(d.getName().equals(mDevName)){
						CysaRenLog.d("CysaRen" + TAG, "remove bond " + d.getName() );
						try {
							ClsUtils.removeBond(d.getClass(), d);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				e1.printStackTrace();
				 // -1 is the only failure code; onPostExecute compares against it.
				 retValue = -1;
			}
		
			return retValue;
		}
		@Override
		protected void onPostExecute(Long result) {
			// Runs on the main thread; the streams come from the mSocket field, which each caller
			// assigns just before executing this task.
			if(result == -1){  //期间出错
				setState(STATE_CONNECTFAILED);
			}
			else{
				//连接创建成功，获得读写流
				try {
					mInStream = mSocket.getInputStream();
					mOutStream = mSocket.getOutputStream();
					setState(STATE_CONNECTED);
				} catch (IOException e) {
					e.printStackTrace();
					CysaRenLog.d("CysaRen" + TAG, "get IO Stream failed");
					setState(STATE_CONNECTFAILED);
				}	
			}
			// Cleared only after the new state has been published, so the receiver resumes
			// handling broadcasts from here on.
			connflag = false;
			
		}    	
    	  	
    }
    //连接一个已经配对的设备
    private boolean  checkRemoteDevice(){
        // Fallback when the target was not in the latest discovery results: the first bonded
        // device with the target name is tried. If creating its socket throws, its bond is removed
        // and false is returned without trying other matches; a null socket moves on to the next
        // bonded device.
        final  Set<BluetoothDevice> devicelist = mAdapter.getBondedDevices();
        for(BluetoothDevice d : devicelist){
        	if(!d.getName().equals(mDevName))
        		continue;
        	CysaRenLog.d("CysaRen" + TAG, "try to connect");

    		try {
    			mSocket = ClsUtils.createRfcommSocket(d);		    					
    		} catch (IOException e1) {
    			e1.printStackTrace();
    			//如果连接失败，则对device移除bond，这样可以又下次重新扫描查找新的设备
    			try {
    				ClsUtils.removeBond(d.getClass(), d);
    			} catch (Exception j) {
    				j.printStackTrace();
    			}
    			return false;
    		}
    		//连接没有问题则进行异步连接操作
    		if(mSocket != null){
				new AsyncConnect().execute(mSocket);
				return true;
			}
    	}
        // No bonded device with the target name produced a socket.
        return false;  	
    }

    // 蓝牙扫描
	public void startDiscovery(){
		CysaRenLog.d("CysaRen" + TAG, "start discovery");
		// A running discovery is cancelled first so the new pass starts together with the cleared
		// mDeviceFound.
		if (mAdapter.isDiscovering())
			mAdapter.cancelDiscovery();
		//清空之前的列表
		mDeviceFound.clear();
		mAdapter.startDiscovery();
	}
	public  void init(Handler h){
		// Both init and addHandler append, so a handler added twice gets every message twice.
		mHandlerList.add(h);
	}
	public  void addHandler(Handler h){
		mHandlerList.add(h);
	}
	public  void deleteHandler(Handler h){
		// Removes only the first equal entry; the break stops iteration right after remove shifts
		// the later indices.
		int count = mHandlerList.size();
		for(int i = 0;i < count;i++){
			if(mHandlerList.get(i).equals(h)){
				mHandlerList.remove(i);
				break;
			}
		}
	}
	/**
	 * Null until a connection's onPostExecute obtains the streams, and again after disconnect.
	 */
	public InputStream getInStream(){
		return mInStream;
	}
	public OutputStream getOutStream(){
		return mOutStream;
	}
	//扫描设备
    public void  scan(){
    	CysaRenLog.d("CysaRen" + TAG, "start scan");
 		// STATE_NONE is always published first; STATE_DISENABLE follows when the adapter is off,
 		// otherwise discovery starts.
 		setState(STATE_NONE);
		if(!mAdapter.isEnabled())
			setState(STATE_DISENABLE);
        else//蓝牙打开的情况
        	startDiscovery();
    }
    public void  cancelScan(){
    	CysaRenLog.d("CysaRen" + TAG, "cancel scan");
    	if (mAdapter.isDiscovering()) 
    		mAdapter.cancelDiscovery();  
    }
    /**
     * Picks a path from the latest discovery results: an unbonded match starts bonding, a bonded
     * match opens a socket now, and no match falls back to checkRemoteDevice, failing if that
     * finds nothing. A matched device in the bonding state leads to no action here.
     */
    public void connect(String name,String psw){
    	mDevName = name;
    	mDevPsw = psw;
    	BluetoothDevice myDev = null;
    	//查找要配对的设备是否存在
		if(!mDeviceFound.isEmpty())
			for(BluetoothDevice dev : mDeviceFound ){
				if(dev.getName().equals(mDevName)){
					myDev = dev;
					break;
				}
			}
		if(myDev != null) {
			// Discovery is stopped before bonding; createBond returning false or throwing
			// publishes STATE_CONNECTFAILED, while success leaves the rest to the
			// BOND_STATE_CHANGED broadcast.
			if(myDev.getBondState() == BluetoothDevice.BOND_NONE){
				//设备存在且未绑定，则进行绑定操作，完成后在广播接受中创建连接
				if (mAdapter.isDiscovering()) 
	        		mAdapter.cancelDiscovery();
				try {
					if(!ClsUtils.createBond(myDev.getClass(), myDev))
						setState(STATE_CONNECTFAILED);
				} catch (Exception e) {
					e.printStackTrace();
					setState(STATE_CONNECTFAILED);
					CysaRenLog.d("CysaRen" + TAG, "failed when bond to " + mDevName) ;
				}
			}else if(myDev.getBondState() == BluetoothDevice.BOND_BONDED){
				//设备存在且已经绑定，则进行连接
				try {					
					// Same path as the receiver's BOND_BONDED case: socket created, then connected
					// in the background.
					mSocket = ClsUtils.createRfcommSocket(myDev);
					new AsyncConnect().execute(mSocket);
					
				} catch (IOException e) {
					e.printStackTrace();
					setState(STATE_CONNECTFAILED);
					CysaRenLog.d("CysaRen" + TAG, "failed when connect to" + mDevName);
				}
			}
		}else if(!checkRemoteDevice()){
			// Not found by the latest discovery and not paired either.
			setState(STATE_CONNECTFAILED);
		}
    }
    public void disconnect(){
    	
		// Closes input, output and socket in that order, nulling each; an IOException from any
		// close skips the remaining steps, and no state change is published.
		try {
			if(mInStream != null){
				mInStream.close();
				mInStream = null;}
			if(mOutStream != null){
				mOutStream.close();
				mOutStream = null;}
			if(mSocket != null){
				mSocket.close();
				mSocket = null;}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    private BroadcastReceiver onReceive = new BroadcastReceiver(){
        public void onReceive(Context c, Intent in) {
        	String action = in.getAction();
        	// Every action is ignored while a connection attempt is in progress.
        	if(connflag) return;
        	if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
        		//当前扫描结束
                CysaRenLog.d("CysaRen" + TAG, "discovery finished");
                for(Handler h : mHandlerList){
                	// Only notifies handlers; mDeviceFound is kept for a later connect call.
                	h.obtainMessage(MainActivity.MESSAGE_DISCOVERY_FINISHED).sendToTarget();
                }
        	}else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
        		// A missing extra defaults to STATE_OFF and is handled as the adapter turning off;
        		// every other adapter state is ignored.
        		int blueState = in.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        		switch (blueState) {
				case BluetoothAdapter.STATE_OFF:
		             CysaRenLog.d("CysaRen" + TAG, "bluetooth goes off");
		        	 setState(STATE_DISENABLE);
					break;

				default:
					break;
				}
        	}else{
	        	// The remaining actions all carry the device the broadcast concerns.
	        	BluetoothDevice d = in.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	String devName;
	        	if(d != null){
		        	devName = d.getName();
		        	if(BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){
		        		//发现一个设备则更新记录
		        		for(String s: mProductList){
		        			// Found and name-changed are handled alike, so a device first seen
		        			// without a name is added once its name arrives; contains keeps each
		        			// device in the list once.
		        			if(devName != null && devName.equals(s) && !mDeviceFound.contains(d)){
		        				CysaRenLog.d("CysaRen" + TAG, d.getName() + " was found " +" or changed name");
		        				mDeviceFound.add(d);
		        				
		        				for(Handler h : mHandlerList ){
			        				h.obtainMessage(MainActivity.MESSAGE_FOUNDDEVICE,d.getName()).sendToTarget();
		        				}
		        				break;
		        			}
		        		}   
		        	}
		        	
		        	// The bond, pairing and disconnect branches apply only to the device named in
		        	// the last connect call.
		        	if(devName !=null && devName.equals(mDevName)){
		        		
		        		if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
		            		//设置配对
		        			CysaRenLog.d("CysaRen" + TAG, d.getName() + " Bond State " + d.getBondState());     			
		            		switch (d.getBondState()){
		            			case BluetoothDevice.BOND_NONE:
		            				// Bonding ended without a bond, so the attempt is reported as
		            				// failed.
		            				mSocket = null;
		            				setState(STATE_CONNECTFAILED);
		            				break;
		            			case BluetoothDevice.BOND_BONDED:
		            				try {
		            	
		            					// Bonding finished; the socket is opened and connected in
		            					// the background just as for an already bonded device.
		            					mSocket = ClsUtils.createRfcommSocket(d);
		            					new AsyncConnect().execute(mSocket);
		            				} catch (IOException e) {
		            					e.printStackTrace();
		            					setState(STATE_CONNECTFAILED);
		            					CysaRenLog.d("CysaRen" + TAG, "failed when connect to" + mDevName);
		            				}
		            				break;
		            			default:
		            				break;
		            				
		            			}            	
		            	}else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
		                	try { //尝试pin
		    					// Supplies the password given to connect as the pin.
		    					ClsUtils.setPin(d.getClass(), d, mDevPsw);
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    					setState(STATE_CONNECTFAILED);
		    				}
		                }else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
		                	// Only reported; the socket and streams stay open until disconnect is
		                	// called.
		                	setState(STATE_DISCONNECTED);
		                }
		        	} 
	        	}
        	}
         
        }
    };
    @Override
    public IBinder onBind(Intent arg0) {
    	CysaRenLog.d("CysaRen" + TAG, "ConnectService onBind");
        // Every bind returns the same binder instance.
        return mBinder;
    }

    public class ConnectBinder extends Binder {
        public  ConnectService getService() {
            return  ConnectService.this;
        }
    }

    @Override
    public void onCreate() {
    	CysaRenLog.d("CysaRen" + TAG, "ConnectService onCreate");
    	
        // The receiver is registered before the product list is loaded, but both run on the main
        // thread, so no broadcast is handled in between.
        mAdapter  = BluetoothAdapter.getDefaultAdapter();
        IntentFilter intent = new IntentFilter();
        //注册广播过滤器
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        //蓝牙开关广播
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //蓝牙设备id更换广播
        intent.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        //注册广播
        this.registerReceiver(onReceive, intent);
        mProductList = getResources().getStringArray(R.array.productlistarray);

        // mHandlerList is still empty here, so this only sets the initial mState.
        if(mAdapter.isEnabled())
			setState(STATE_NONE);
		else
			setState(STATE_DISENABLE);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        CysaRenLog.d("CysaRen" + TAG, "ConnectService onStart");
    	  // Asks the system to recreate the service if it is killed after being started.
    	  return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CysaRenLog.d("CysaRen" + TAG, "ConnectService onDestroy");
        // The receiver is removed before the streams and socket are closed.
        this.unregisterReceiver(onReceive);
        disconnect();
    }
    
}

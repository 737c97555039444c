/*
 * Polls a serial link to a medical device on a 25 ms daemon timer, working as a bound Android
 * service. Each tick reads what the input stream has ready and hands it to CommandHandle to
 * decode. While the device type is unknown, the decoded commands are used to identify it. Once the
 * type is known, they go to the callback on top of a stack. The same tick sends periodic attention
 * queries, writes at most one queued command and counts down a measuring timeout. Results reach
 * every registered Handler as MESSAGE_WORK_STATE messages, and startUartTask must be called before
 * anything happens.
 */
package com.CysaRen.cysaren;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UartHandleService extends Service
{	
	
	// medicare device type 
	public static final int MEDICARE_DEVICE_TYPE_UNKNOWN=0;
	public static final int MEDICARE_DEVICE_TYPE_BPM=1;
	public static final int MEDICARE_DEVICE_TYPE_BGM=2;
	public static final int MEDICARE_DEVICE_TYPE_BOX=3;
	public static final int MEDICARE_DEVICE_TYPE_TEMP=4;
	public static final int MEDICARE_DEVICE_TYPE_ECG=5;
	public static final int MEDICARE_DEVICE_TYPE_BPM_CYSAREN=6;
	/**
	 * Modulus of the discovery cycle in checkDeviceAttentionOnTick, so deviceQueryIdx runs through
	 * 0 to 6 and then wraps.
	 */
	public static final int MEDICARE_DEVICE_TYPE_MAX=7;
	//

	
	
	private static final String TAG = " UartHandleService";
		
	//*******************extra define begin**********************//
	public static final int EXTRA_ACTIVITY_EXIT = 19;
	/**
	 * These codes travel as arg1 of the messages built by sendMessage, with arg2 carrying the
	 * related value.
	 */
	public static final int EXTRA_IO_ERROR = 16;
	public static final int EXTRA_DEVICE_STARTREQUEST = 17;
	public static final int EXTRA_STATE_CHANGE = 18;
	public static final int EXTRA_DEVICE_FOUND = 21;
	public static final int EXTRA_MEASURE_RESULT = 20;
	public static final int EXTRA_BT_DISCONNECTED = 22;
	public static final int EXTRA_DEVICE_LOST = 23;
	public static final int EXTRA_MEASURE_ECGPOORSIG = 24;
	public static final int EXTRA_MEASURE_INSTANTANEOUS = 25;
	public static final int EXTRA_MEASURE_TESTFAIL = 26;
	public static final int EXTRA_MEASURE_ECGSTARTCONFIRM = 27;
	public static final int EXTRA_MEASURE_ECGWAVEUPDATE = 28;
	public static final int EXTRA_STATE_ECGSTOPED = 29;
	//********************extra define end***********************//
	
	//**********************timer control begin*****************//
	
	private static final int UARTHANDLETIMER_TICK = 25; //25MS
	
	//**********************timer control define end ***********************//
	
	//*******************global veriable define **********************//
	
    
	private boolean uartTaskwork = false;
	/**
	 * Both are created lazily in startUartTask and set back to null in stopUartTask, so each start
	 * builds new ones; a cancelled java.util.Timer cannot be scheduled again.
	 */
	private Timer uartHandleTimer=null;
	private TimerTask uartHandleTask=null;
	// Copied on each change, so the timer thread can walk it while the main thread changes it.
	private List<Handler> mHandlerList = new CopyOnWriteArrayList<Handler>();
	/**
	 * Only the top element receives decoded commands, and popCallback never removes the bottom
	 * one.
	 */
	private Stack<uartCallback> mCallbackStack = new Stack<uartCallback>();

	private InputStream mInStream = null;
    private OutputStream mOutStream = null;
    
	private boolean deviceAttentionEnable = false;
	private int deviceAttentionTick = 0;
	/**
	 * At 25 ms per tick, 80 ticks puts 2 s between polls of a known device and 20 ticks puts 0.5 s
	 * between discovery queries.
	 */
	private int DEVICE_ATTENTION_TICK_READY = 80;
	private int DEVICE_ATTENTION_TICK_IDLE = 20;
    private int mDeviceType = MEDICARE_DEVICE_TYPE_UNKNOWN;
    private byte mDeviceId;
    private CommandHandle mCMDHandle;
    
    private boolean checkMeasureTimeoutEnable = false;
    private int measuringTick = 0;
    /**
     * 2400 ticks × 25 ms = 60 s of measuring before the device is reported lost.
     */
    private int MEASURING_MAX_TIME_TICK = 2400; //60SEC
    
    /**
     * While set, uartCmdHandler neither identifies a device nor calls any callback.
     */
    private boolean callbackPauseflag = false;
    
    
    /**
     * Device type that the next attention query is addressed to.
     */
    private int deviceQueryIdx = 0;
    
    /**
     * Random token renewed before and after each read. The watchdog thread compares it with its
     * own copy to tell whether that read has finished.
     */
    private int mblockID;
	//******************* function prototype define**********************// 
    
    public static final int MAX_CMDDATA_LENGTH = 100;
    public static final int MAX_READ_BUFFSIZE = 128;
    
	/**
	 * Every registered handler gets its own message with what=MainActivity.MESSAGE_WORK_STATE, arg1 as the EXTRA_ event code and
	 * arg2 as its value.
	 */
	private void sendMessage(int extra, int arg2) {
		// With no registered handlers, nothing is sent.
		for (Handler handler : mHandlerList) {
			handler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, extra, arg2)
					.sendToTarget();
		}

	}

	/**
	 * Starts at the idle period, so the first discovery query goes out after 20 ticks (0.5 s).
	 */
	public void enableDeviceAttention()
	{
		deviceAttentionTick = DEVICE_ATTENTION_TICK_IDLE;
		deviceAttentionEnable = true;
	}
	
	public void disableDeviceAttention()
	{
		deviceAttentionTick = 0;
		deviceAttentionEnable = false;
	}
		
	/**
	 * The period depends on the type at the moment of the call: short while discovering, long once
	 * a device is known.
	 */
	public void resetDeviceAttentionTick()
	{
		if(MEDICARE_DEVICE_TYPE_UNKNOWN == getDeviceType())
		{
			deviceAttentionTick = DEVICE_ATTENTION_TICK_IDLE;
		}
		else
		{
			deviceAttentionTick = DEVICE_ATTENTION_TICK_READY;
		}
		
	}


	/**
	 * Worked cycle while the type is unknown and the index starts at 0. Every 0.5 s the index
	 * moves on: 1 sends a BPM query with id 0, then 2 BGM, 3 BOX, 4 TEMP, 5 ECG, and 6 a BPM query
	 * with fixed id 0x20. At 0 nothing is sent, so one full round takes 3.5 s.
	 */
	public void checkDeviceAttentionOnTick()
	{ 
		if(deviceAttentionEnable && (deviceAttentionTick>0))
		{
			
			deviceAttentionTick --;
			if(0 == deviceAttentionTick)
			{
				// Reloads the countdown before sending, so querying continues until
				// deviceAttentionEnable is cleared.
				resetDeviceAttentionTick();

				if(MEDICARE_DEVICE_TYPE_UNKNOWN == getDeviceType())
				{
					//cycle query
					deviceQueryIdx = (deviceQueryIdx+1)%MEDICARE_DEVICE_TYPE_MAX;
					
					
					// The id is reset so that the BPM query in the cycle is addressed with id 0.
					setDeviceId((byte)0);
					
				}
				else
				{
					//polling
					deviceQueryIdx = mDeviceType;
					
				}
				
				
				switch(deviceQueryIdx)
				{
				case MEDICARE_DEVICE_TYPE_ECG:
					mCMDHandle.SendCmd(OutCmdE.MH_CMD_HS2ECG_ATTENTION);
					break;
				case MEDICARE_DEVICE_TYPE_BGM:
					mCMDHandle.SendCmd(OutCmdE.MH_CMD_HS2BGM_ATTENTION);
					break;
				case MEDICARE_DEVICE_TYPE_BOX:
					mCMDHandle.SendCmd(OutCmdE.MH_CMD_HS2BOX_ATTENTION);
					break;
				case MEDICARE_DEVICE_TYPE_BPM:
					mCMDHandle.SendCmd(getDeviceId_2(),OutCmdE.MH_CMD_HS2BPM_ATTENTION);
					break;
				case MEDICARE_DEVICE_TYPE_BPM_CYSAREN:
					mCMDHandle.SendCmd((byte) 0x20, OutCmdE.MH_CMD_HS2BPM_ATTENTION);
					break;
					
					

				case MEDICARE_DEVICE_TYPE_TEMP:
					mCMDHandle.SendCmd(OutCmdE.MH_CMD_HS2TEMP_ATTENTION);
				case MEDICARE_DEVICE_TYPE_UNKNOWN:
				case MEDICARE_DEVICE_TYPE_MAX:
				default:
					break;
				
				}

			}
		}
	}
	
	/**
	 * Arms the check with the full 60 s window.
	 */
	public void enableMeasuringTimeoutCheck()
	{
		
		checkMeasureTimeoutEnable = true;
		measuringTick = MEASURING_MAX_TIME_TICK;
	}

	/**
	 * Restarts the 60 s window without changing whether the check is enabled.
	 */
	public void resetMeasuringTimeTick()
	{
		
		measuringTick = MEASURING_MAX_TIME_TICK;
		
	}
	
	
	public void disableMeasuringTimeoutCheck()
	{
		measuringTick = 0;
		checkMeasureTimeoutEnable = false;
		
	}
	
	/**
	 * When the count reaches zero, EXTRA_DEVICE_LOST is sent once and the type goes back to
	 * unknown. The tick then stays at 0, so nothing fires again until enable or reset is called.
	 */
	public void checkMeasuringTimeout()
	{
		if(checkMeasureTimeoutEnable && (measuringTick>0))
		{
			measuringTick--;
			if(0 == measuringTick)
			{
				sendMessage(EXTRA_DEVICE_LOST, mDeviceType);
				mDeviceType = MEDICARE_DEVICE_TYPE_UNKNOWN;
			}
		}
	}
	
	/**
	 * Requests start of work for the identified type; for BGM the first request is a box-code
	 * check. BOX and unknown types send nothing.
	 */
	public void start()
	{
		
		CysaRenLog.d("CysaRenCHECKCMD", "++++start working:++++" + getDeviceType());
		
		switch(getDeviceType())
		{
		case MEDICARE_DEVICE_TYPE_ECG:
			mCMDHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2ECG_START_WORK,null, 0);
			break;
		case MEDICARE_DEVICE_TYPE_BGM:
			mCMDHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2BGM_BOXCODE_CHECK,null, 0);	
			break;
		case MEDICARE_DEVICE_TYPE_BPM:
			mCMDHandle.SendCmdRequst(getDeviceId_2(), OutCmdE.MH_CMD_HS2BPM_START_WORK,null, 0);	
			break;
		case MEDICARE_DEVICE_TYPE_TEMP:
			mCMDHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2TEMP_START_WORK,null, 0);	
		case MEDICARE_DEVICE_TYPE_UNKNOWN:
		case MEDICARE_DEVICE_TYPE_BOX:
		default:
			break;
		}
		
		return;

	}
	
	/**
	 * While paused, decoded commands are not passed on. The timer keeps polling and sending.
	 */
	synchronized public void pause()
	{
		callbackPauseflag = true;
	}
	
	synchronized public void resume()
	{
		callbackPauseflag = false;
		
	}
	
	/**
	 * The pending, in-flight and tick state is cleared before the stop command is sent, so nothing
	 * queued earlier goes out ahead of it. Only ECG and BPM have a stop command here.
	 */
	public void forceQuit()
	{
		
		//clear all cmds
		
		mCMDHandle.ClearSendQueue();
		
		
		mCMDHandle.ClearSendingCmd();
		
		
		//cancel the send tick
		mCMDHandle.clearSendTick();

		//send a quit cmds to device
		
		switch(getDeviceType())
		{
		case MEDICARE_DEVICE_TYPE_ECG:
			mCMDHandle.SendCmd(OutCmdE.MH_CMD_HS2ECG_STOP_WORK);
			break;
		case MEDICARE_DEVICE_TYPE_BPM:
			mCMDHandle.SendCmd(getDeviceId_2(),OutCmdE.MH_CMD_HS2BPM_STOP_WORK);	
			break;
		}
		
		return;

	}
	
	/**
	 * Unlike forceQuit, this leaves commands that are already pending untouched.
	 */
	public void stop()
	{
		switch(getDeviceType())
		{
		case MEDICARE_DEVICE_TYPE_ECG:
			mCMDHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2ECG_STOP_WORK,null, 0);
			break;
		case MEDICARE_DEVICE_TYPE_BPM:
			mCMDHandle.SendCmdRequst(getDeviceId_2(), OutCmdE.MH_CMD_HS2BPM_STOP_WORK,null, 0);	
			break;
		}
		
		
		return;

	}
	
	/**
	 * Does nothing while a task is already running, so the streams cannot be swapped in mid-run.
	 * The daemon timer first runs after 25 ms and then every 25 ms.
	 */
	protected void startUartTask(InputStream inStream, OutputStream outStream)
	{
		if(!uartTaskwork)
		{
			mInStream = inStream;
			mOutStream = outStream;
			//create timer start and set the tick value
			uartTaskwork = true;
			if(null == uartHandleTask)
			{
				uartHandleTask = new TimerTask()
				{
		            @Override
		        	public void run() 
		            {
		                uartTimerCallback();
				
			    	}
				};
			}
			if(null == uartHandleTimer)
			{
				uartHandleTimer = new Timer(true);
				uartHandleTimer.schedule(uartHandleTask, UARTHANDLETIMER_TICK, UARTHANDLETIMER_TICK);
			}
		
			//开启工作时 打开设备发现
			enableDeviceAttention();
			
		}
		
	}
	
	/**
	 * An IOException is reported as EXTRA_IO_ERROR with arg2 -1, and the caller carries on.
	 */
	private void write(byte[] inbuff, int off, int len)
	{
		try {
			mOutStream.write(inbuff, off, len);
		} catch (IOException e) {
			e.printStackTrace();
			
			sendMessage(EXTRA_IO_ERROR,-1);	
		}
	}
	
	private void write(byte[] inbuff)
	{
		try {
			
			mOutStream.write(inbuff);
		} catch (IOException e) {
			e.printStackTrace();
			sendMessage(EXTRA_IO_ERROR,-1);	
		}
	}
	
	/**
	 * The device type is reset, so the next startUartTask begins again with discovery.
	 */
	protected void stopUartTask()
	{
		
		if(uartTaskwork)
		{	//release all resources
			if(null != uartHandleTimer)
			{
				uartHandleTimer.purge();
				uartHandleTimer.cancel();
				uartHandleTimer = null;
			}
			if(null != uartHandleTask)
			{
				uartHandleTask.cancel();
				uartHandleTask = null;
			}
			//stop working
			disableDeviceAttention();  //important .. close Device attention
			disableMeasuringTimeoutCheck();
			mDeviceType = MEDICARE_DEVICE_TYPE_UNKNOWN;
			uartTaskwork = false;
			
		}
		
	}
	
	
	/**
	 * The first ready or result command found fixes the type, and setting i past cmdCnt ends the
	 * loop. For example, with the inputs [other, BGM ready, ECG ready] the type is BGM and the ECG
	 * command is ignored. All inbound commands are cleared afterwards, and the method always
	 * returns true.
	 */
	protected boolean checkDeviceType(CommandHandle CmdHandle)
	{
		int i,cmdCnt;
		int deviceType = MEDICARE_DEVICE_TYPE_UNKNOWN;
		byte rcvd_cmd;
		byte device_id;
		UartCmd cur_cmd;
		// check if has cmd that is enouge to determine the device type(state)
		cmdCnt = CmdHandle.getInCmdCnt();

		for(i=0;i<cmdCnt;i++)
		{
			cur_cmd = CmdHandle.getInCmd(i);
			rcvd_cmd = cur_cmd.cmd;
			device_id = cur_cmd.device;
			switch(rcvd_cmd)
			{
			case OutCmdE.MH_CMD_BPM2HS_READY:
				deviceType = MEDICARE_DEVICE_TYPE_BPM;
				break;
			case OutCmdE.MH_CMD_BOX2HS_READY:
			case OutCmdE.MH_CMD_BOX2HS_RESULT1:
			case OutCmdE.MH_CMD_BOX2HS_RESULT2:
				deviceType = MEDICARE_DEVICE_TYPE_BOX;
				break;
			case OutCmdE.MH_CMD_BGM2HS_READY:
				deviceType = MEDICARE_DEVICE_TYPE_BGM;
				break;
			case OutCmdE.MH_CMD_TEMP2HS_READY:
				deviceType = MEDICARE_DEVICE_TYPE_TEMP;
				break;
			case OutCmdE.MH_CMD_ECG2HS_READY:
				deviceType = MEDICARE_DEVICE_TYPE_ECG;
				break;
			default:
				break;
			}
			
			if(deviceType != MEDICARE_DEVICE_TYPE_UNKNOWN)
			{
				CysaRenLog.d("CysaRen UartHandleService","found device"+deviceType);
				i = cmdCnt+1;
				mDeviceType = deviceType;
				setDeviceId(device_id);
				
				sendMessage(EXTRA_DEVICE_FOUND,deviceType);
			}
		}
	
        
        //clear the incmds;
		CmdHandle.ClearInCmd();
		return true;	
	
	}
		
		
	/**
	 * Returns false while paused, and true when identifying or when the stack is empty. Otherwise
	 * it returns the result of the top callback.
	 */
	protected boolean uartCmdHandler(CommandHandle CmdHandle)
	{
		boolean eatFlag = false;
		if(callbackPauseflag)
		{
			eatFlag = false;
		}
		else if(MEDICARE_DEVICE_TYPE_UNKNOWN == getDeviceType())
		{
			eatFlag = checkDeviceType(CmdHandle);
		}
		else
		{
			//pass the cmds to the top callback
			if(mCallbackStack.size()>0)
			{
				
				uartCallback callback = mCallbackStack.lastElement();
				eatFlag = callback.uarCmdHandler(CmdHandle);
				
				
			}
			else
			{
				eatFlag = true;
			}
		}
		
		
		return eatFlag;

	}
	
	/**
	 * Runs on the timer thread in this order: read and decode, dispatch, attention query, at most
	 * one send, then the measuring countdown.
	 */
	protected void uartTimerCallback()
	{

		int check_cmd_send;
		byte[] btData = new byte[384];
		int len;
		Random generator = new Random();
		mblockID = generator.nextInt();

		try
		{
			
			
			// The read happens only when bytes are available. If it is still blocked after 50 ms,
			// the unchanged token lets the watchdog write ATCommand.Test.
			if(mInStream.available() > 0)
			{
				// if the read is still blocking after 50ms, send the test AT command
				new Thread()
				{
					private int blockId;

					@Override
					public void run() 
				    {
						blockId=mblockID;
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(blockId==mblockID)
						{
							write(ATCommand.Test,0,ATCommand.Test.length);
						}
				    }
				}.start();
				
				len =  mInStream.read(btData, 0, 384);
				
			}
			else
			{
				len =  0;
			}
				
		}
		catch (IOException e)
		{
				e.printStackTrace();
				sendMessage(EXTRA_IO_ERROR,-1);	
				return;
		}
		// A new token after the read stops a watchdog that wakes up later from sending the test
		// command.
		mblockID=generator.nextInt();
		
		// A two-byte "OK" reply is dropped instead of being decoded.
		if((len==2) && (btData[0]=='O') && (btData[1]=='K'))
		{
			len=0;
		}
		if(len > 0)
		{
			//push uart data
			mCMDHandle.PushUartData(btData, len);
			mCMDHandle.InCmdDecode();
			uartCmdHandler(mCMDHandle);
			
		}

		//check device interval
		checkDeviceAttentionOnTick();
		
		check_cmd_send = mCMDHandle.CheckCmdSend();
		// CMD_REPEAT_TIMEOUT means the pending command timed out, so the device is reported lost and the type goes
		// back to unknown, which restarts discovery polling. CMD_NEED_TO_SEND means one queued command may go out
		// on this tick.
		switch(check_cmd_send)
		{
		case CommandHandle.CMD_REPEAT_TIMEOUT:  //timeout
			// report the device as lost
			sendMessage(EXTRA_DEVICE_LOST,mDeviceType);
			mDeviceType = MEDICARE_DEVICE_TYPE_UNKNOWN;
			break;
		case CommandHandle.CMD_NEED_TO_SEND: //we can pop out data to send, we can only send the first out cmds
			write(mCMDHandle.getOutCmd());
			break;
		case CommandHandle.NO_CMD_NEED_TO_SEND:
		default:
		}
		//check measuring
		checkMeasuringTimeout();
	}



	/**
	 * Duplicates are allowed, and a handler added twice receives two messages for each event.
	 */
	public void registerHandler(Handler handler)
	{
		mHandlerList.add(handler);
	}
	
	public void pushCallback(uartCallback callback)
	{
		mCallbackStack.push(callback);
	}
	
	/**
	 * Removes only the first entry that is equal to the handler.
	 */
	public void unregisterHandler(Handler handler)
	{
		int i, size;
		size = mHandlerList.size();
        for(i=0;i<size;i++)
        {
        	if(mHandlerList.get(i).equals(handler))
        	{
        		mHandlerList.remove(i);
        		break;
        	}
        }	
	}
	
	public void popCallback()
	{
		//keep the main layer callback
		if(mCallbackStack.size()>1)
		{
			mCallbackStack.pop();
		}
	}
	
	
	public int getDeviceType()
	{
		return mDeviceType;
	}
	public byte getDeviceId_2()
	{
		return mDeviceId;
	}
	public void setDeviceId(byte id)
	{
		mDeviceId = id;
	}
	
	
	/**
	 * Gives in-process clients the service instance itself after binding.
	 */
	public class uartHandleBinder extends Binder
	{

		public UartHandleService getService() 
		{
			return UartHandleService.this;
		}
	}

	private final IBinder mBinder=new uartHandleBinder();

	/**
	 * Registered in onCreate with an empty IntentFilter and unregistered in onDestroy; it only
	 * reads the action.
	 */
	private BroadcastReceiver onReceive = new BroadcastReceiver()
	{
        	@Override
            public void onReceive(Context context, Intent intent)
            {
                intent.getAction();
                
            }
    };


    @Override  
    public IBinder onBind(Intent intent)
    {  
        CysaRenLog.d("CysaRen UartHandleService", "UartHandleService onBind");
        return mBinder;  
    }  

	@Override  
	public void onCreate()
	{
	  	CysaRenLog.d("CysaRen", "UartHandleService onCreate");
	 	
		// The timer tick uses this object, so startUartTask has to follow onCreate.
		mCMDHandle = new CommandHandle();
	 	
	  	//register the boardcastreceiver
	  	IntentFilter intent = new IntentFilter();
	 	registerReceiver(onReceive, intent);  
    }  
	
	  
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId)
    {  
        CysaRenLog.d("CysaRen", "UartHandleService onStart");
        // START_STICKY is inherited from Service.
        return START_STICKY;
    }  
  
	@Override  
  	public void onDestroy()
  	{
    	CysaRenLog.d("CysaRen", "UartHandleService onDestroy");
    	// Pairs with the registration made in onCreate.
    	unregisterReceiver(onReceive);
    } 
	 
}

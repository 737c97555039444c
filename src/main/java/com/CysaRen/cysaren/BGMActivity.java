/*
 * Runs one blood glucose measurement with a meter reached through two bound services, and shows
 * the result, a trend chart and the last five stored records. Meter replies arrive in
 * BGMCallback.uarCmdHandler. It moves mHandleStep through the box code, strip, blood, countdown
 * and result steps and posts MESSAGE_WORK_STATE to mHandler. The handler redraws through
 * updateView and, after a result, opens the test condition dialog; the chosen condition saves
 * recordGot and triggers a trend reload and the glucose alarm check. mHandleStep, bgValue,
 * time_re, measureTime, dialog and historyView are shared by the UART callback, the handler, the
 * click listeners and the history broadcast receiver. onCreate binds both services, their
 * connection callbacks register mHandler and the meter callback, and onDestroy removes both again.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen has a live measurement view and a history view, chosen by historyView; while
 * historyView is true, updateView leaves the screen untouched and the main button acts as Back.
 */
public class BGMActivity extends Activity {
	
	private Spinner mBgmSpinner;
	
    private static final String TAG = " BGMActivity";
    /**
     * Data type number that dummyTrend passes to saveRecord and saveTrend.
     */
    private static final int myDataType = 3;

	/**
	 * Current measurement step, starting at IDLE until the UART service connects. The UART
	 * callback, the service connection, click listeners, the condition dialog and the handler
	 * write it, and updateView reads it to choose what to show.
	 */
	private int mHandleStep = STATUS_IDLE;
	/**
	 * A test normally goes READY, GETBOXCODE, CONFIRMBOXCODE, ASKINSERTPAPAER, ASKGETBLOOD,
	 * SHOW_TIME_RE, SELECTCONDITION, WORKCOMPLETE and then back to READY. EXISTINVALIDPAPAER can
	 * come in before the box code, and ERROR follows a failed test.
	 */
	public final static int STATUS_IDLE = 0;
	public final static int STATUS_READY = 1;
	public final static int STATUS_GETBOXCODE = 2;
	public final static int STATUS_CONFIRMBOXCODE = 3;
	public final static int STATUS_ASKINSERTPAPAER = 4;
	public final static int STATUS_EXISTINVALIDPAPAER = 5;
	public final static int STATUS_ASKGETBLOOD = 6;
	public final static int STATUS_SHOW_TIME_RE = 7;
	public final static int STATUS_SELECTCONDITION = 8;
	public final static int STATUS_WORKCOMPLETE = 9;
	public final static int STATUS_ERROR = 10;
	/**
	 * Glucose from the latest RESULT reply; a test start resets it to 0, and showNewestRecord
	 * takes 0 to mean no result this session.
	 */
	private float bgValue;
	/**
	 * Countdown from the last TIME_RE reply, cut to an int, shown while the step is SHOW_TIME_RE.
	 */
	private int time_re;
	
	private TextView mTxtStatus;
	private TextView mTxtDetail;
	private ImageView mImgGuide;
	private Button mBtnS2;
	private ScrollView mScrollView;
	private Button uploadBtn;

	private TrendWidget mBGTrend;
	/**
	 * Window of record indexes used when the chart is in 1-hour mode; getStartAndEndIndex sets it
	 * to the full range and swipes step it.
	 */
	private DataManager.Index mTrendIndex;
	/**
	 * Time window used in every other chart mode; getStartAndEndIndex sets it to the full span of
	 * stored BGM data and swipes or mode changes move it.
	 */
	private DataManager.TimeDuration mTrendDurat;
    /**
     * initTrendView passes these to setParameters in this order: one curve, bounds 40 and 0, span
     * 2.0 and 5 per page. TREND_BG_INDEX is the slot of that curve in resColors.
     */
    private static final int TREND_CNT_BG = 1;
    private static final int TREND_MAX_BG = 40;
    private static final int TREND_MIN_BG = 0;
    private static final float TREND_SPAN_BG = 2.0f;
    private static final int TREND_BG_INDEX = 0;
    private static final int TREND_PER_PAGE = 5;
	/**
	 * Number of data rows in the last-record table; the table also holds a header row, so data row
	 * i sits at list index i+1.
	 */
	private static final int LAST_RECORD_NUM = 5;
	private static final int LAST_RECORD_TESTTIME_COL = 0;
	private static final int LAST_RECORD_BG_COL = 1;
	private static final int LAST_RECORD_TABLE_BTN_COL = 2;
	/**
	 * Record index saved when the upload confirm dialog opens, because its OK listener runs later
	 * and reads it then.
	 */
	private int confirmIndex;
    private int HR_MAX;
    private int HR_MIN;
    private RecordUploaded mRecordUploaded;

    private ConnectService mConnectService = null;
    private UartHandleService mUartHandleService = null;
    private DataManager mDataManager = null;
    private boolean mOutStorageStatus = false;
    /**
     * True while a finished result or a history record is on screen.
     */
    private boolean historyView;
	/**
	 * Record index the upload button acts on: -1 when the button is hidden, 0 after a completed
	 * test, or the history item index.
	 */
	private int uploadIndex;
    /**
     * True between onPause and onResume; showToast shows nothing during that time.
     */
    private boolean isPause;
    /**
     * Condition picked in a condition dialog, stored as the list position plus one.
     */
    private int testCondition;
    private Toast mToast;

	private CusTableLayout mTableLayout;
	private List<TableRowCells> mTableRows;
	
	private boolean exitAfterStop = false;
	/**
	 * True while updateLastRecord rewrites the table; table cell clicks are ignored during that
	 * time.
	 */
	private boolean tableLoading = false;

	
	/**
	 * Copy of the record built from the last RESULT reply; the condition dialog adds the condition
	 * to it and saves it.
	 */
	private byte[] recordGot= new byte[19];
	/**
	 * Phone time at which the last RESULT reply was taken; it is also shown in the result text.
	 */
	private Time measureTime = new Time();
	
	/**
	 * Swipes on the chart move its window and reload it, and a grabbed cursor is redrawn through
	 * mHandler's message queue.
	 */
	private TrendWidget.OnTouchCallback onTrendTouchCallback = new TrendWidget.OnTouchCallback()
	{
		@Override
		public void onMove(View v, boolean left)
		{
			if(v.getId()==R.id.bgm_BGTrend)
			{
				// A move with left false happens only while the window starts after the earliest
				// stored data, and a move with left true only while it ends before the latest
				// data, so the window stays inside the stored range.
				if(mBGTrend.getMode() != TrendWidget.TREND_MODE_1HOUR)
				{
					DataManager.TimeDuration alldurat=TrendLoader.getStartAndEndDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM);
					if((mTrendDurat.startTime.after(alldurat.startTime)&&(!left))||(mTrendDurat.endTime.before(alldurat.endTime)&&left))
					{
						mTrendDurat=TrendLoader.moveDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM, mBGTrend.getMode(), mTrendDurat, left);
						// The chart is reloaded only when both bounds of the moved span are set.
						if((mTrendDurat.startTime!=null)&&(mTrendDurat.endTime!=null))
							TrendLoader.trendLoad(mBGTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM, new byte[]{DataManager.BGM_GLUCOSE}, mTrendDurat);
					}
				}
				else
				{
					// In 1-hour mode the index window is stepped by getIndexBy10Mins. It is drawn
					// only if its end does not pass the last stored index, but mTrendIndex keeps
					// the new value even when nothing is drawn.
					DataManager.Index allIndex=TrendLoader.getStartAndEndIndex(mDataManager,DataManager.MEDICARE_DATA_TYPE_BGM);
					mTrendIndex=TrendLoader.getIndexBy10Mins(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM, mTrendIndex, mBGTrend.getMaxFrames(), left);
					if(mTrendIndex.end<=allIndex.end)TrendLoader.trendLoadBy1Hour(mBGTrend, mDataManager,DataManager.MEDICARE_DATA_TYPE_BGM, new byte[]{DataManager.BGM_GLUCOSE}, mTrendIndex);
				}
			}
		}

		@Override
		public void onCursorGrab(View view) {
			// Posted rather than called directly, so update runs from mHandler's
			// MESSAG_UPDATE_TRENDWIDGET case.
			mHandler.obtainMessage(MainActivity.MESSAG_UPDATE_TRENDWIDGET,view).sendToTarget();
		}
	};
	
	private AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			if(parent.getId()==R.id.bgm_spinnerBgmTrend)
			{
				// Spinner positions 0 to 8 become trend modes 1 to 9 (position 3 gives mode 4). A
				// selection is ignored until the time span is known and the widget reports ready.
				if((position>=0)&&(position<=8)&&
						(mTrendDurat.startTime!=null)&&
						(mTrendDurat.endTime!=null)&&
						mBGTrend.isReady())
				{
					// 1-hour mode draws from the index window; any other mode first fits the time
					// span to the new mode with adjustDurat2CurrMode and then loads it.
					if((position+1)==TrendWidget.TREND_MODE_1HOUR)
					{
						mBGTrend.setMode(TrendWidget.TREND_MODE_1HOUR);//mode=1:per 10 mins;
						TrendLoader.trendLoadBy1Hour(mBGTrend, mDataManager,DataManager.MEDICARE_DATA_TYPE_BGM, new byte[]{DataManager.BGM_GLUCOSE}, mTrendIndex);
					}
					else
					{
						mBGTrend.setMode(position+1);
						mTrendDurat = TrendLoader.adjustDurat2CurrMode(
                                mDataManager,
                                DataManager.MEDICARE_DATA_TYPE_BGM,
                                position + 1,
                                mBGTrend.getMaxFrames(),
                                mTrendDurat);
						TrendLoader.trendLoad(mBGTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM, new byte[]{DataManager.BGM_GLUCOSE}, mTrendDurat);
					}
				
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	};
	
	private BGMCallback mCallback = new BGMCallback();
	/**
	 * Takes parsed meter replies from UartHandleService. It is pushed when the UART service
	 * connects and on EXTRA_DEVICE_FOUND, and popped on EXTRA_DEVICE_LOST and in onDestroy.
	 */
	public class BGMCallback extends uartCallback
	{
		@Override
		protected boolean uarCmdHandler(CommandHandle CmdHandle)
		{
			// Every queued reply is handled in arrival order; then ClearInCmd empties the queue
			// and true is returned.
			int rcvd_cmd_cnt = CmdHandle.getInCmdCnt();
			byte sending_cmd=CmdHandle.getSendingCmd();
			// Scratch record shared by all replies in this call; pushRecordBytes writes a reply's
			// data into it before getValue reads a field.
			byte[] record = new byte[19];
			
		for(int index=0;index<rcvd_cmd_cnt;index++){
				UartCmd cur_cmd=CmdHandle.getInCmd(index);//拿出当前命令
				byte rcvd_cmd=cur_cmd.cmd;
				
				// 0x70..0x79 runs from MH_CMD_BGM2HS_TIME_RE to MH_CMD_BGM2HS_VERSION_INFO, so it covers
				// every case below, and any recognised meter reply resets the attention tick.
				if((rcvd_cmd > 0x6f)&&(rcvd_cmd < 0x7a))mUartHandleService.resetDeviceAttentionTick();
				CysaRenLog.d("CysaRenCHECKCMD", "mHandleStep="+String.valueOf(mHandleStep));
				switch(rcvd_cmd){
					
					case OutCmdE.MH_CMD_BGM2HS_READY:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_READY");
						// A reply that answers the pending outgoing command marks that command
						// acknowledged; each case lists the requests it can answer.
						if(sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)
						{
							CmdHandle.setAckRcvd(true);
						}
						// READY moves the step on only from IDLE; during a test it is acknowledged
						// but leaves the step alone.
						if(mHandleStep == STATUS_IDLE)
						{
							mHandleStep = STATUS_READY;
							mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
						}
						
						break;	
					}
					
					
					
					case OutCmdE.MH_CMD_BGM2HS_PAPER_DETECTED:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_PAPER_DETECTED");
						if(sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)
						{
							CmdHandle.setAckRcvd(true);
						}
						
						// A detected strip moves to ASKGETBLOOD from any step, with no check on
						// the current step.
						mHandleStep = STATUS_ASKGETBLOOD;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
						break;
					}
					
					case OutCmdE.MH_CMD_BGM2HS_LAST_BOXCODE:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_LAST_BOXCODE");
						if((sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)||(sending_cmd==OutCmdE.MH_CMD_HS2BGM_BOXCODE_CHECK))
						{
							CmdHandle.setAckRcvd(true);
						}
						// The box code is taken only while waiting for it or after an invalid
						// strip report; in any other step the reply is only acknowledged.
						if((mHandleStep == STATUS_GETBOXCODE)||(mHandleStep == STATUS_EXISTINVALIDPAPAER))
						{	
							mDataManager.pushRecordBytes(record, cur_cmd.data, 0, cur_cmd.data.length);
							// The box code is sent back as a single byte with BOXCODE_CONFIRM; the reply
							// logged as BOXCODE_RECVD acks when BOXCODE_CONFIRM is pending.
							byte[] boxCode={(byte)mDataManager.getValue(DataManager.BGM_BOXCODE, record)};
							// No MESSAGE_WORK_STATE is posted here, so the screen keeps its
							// previous text until BOXCODE_RECVD arrives.
							mHandleStep = STATUS_CONFIRMBOXCODE;
							CmdHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2BGM_BOXCODE_CONFIRM, boxCode, 1);
						}
						break;	
					}
						
					case OutCmdE.MH_CMD_BGM2HS_EXIST_INVALID_PAPER:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_EXIST_INVALID_PAPER");
						if((sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)||(sending_cmd==OutCmdE.MH_CMD_HS2BGM_BOXCODE_CHECK))
						{
							CmdHandle.setAckRcvd(true);
						}
						// Set whatever the current step is; LAST_BOXCODE is then accepted from
						// this step as well as from GETBOXCODE.
						mHandleStep = STATUS_EXISTINVALIDPAPAER;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
						break;	
					}
					
					
					case OutCmdE.MH_CMD_BGM2HS_BOXCODE_RECVD:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_BOXCODE_RECVD");
						if((sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)||(sending_cmd==OutCmdE.MH_CMD_HS2BGM_BOXCODE_CONFIRM)) 
						{
							CmdHandle.setAckRcvd(true);
						}
						
						// Set whatever the current step is, and the screen then asks for a strip.
						mHandleStep = STATUS_ASKINSERTPAPAER;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
						
						break;	
					}
					
					
					
					case OutCmdE.MH_CMD_BGM2HS_RESULT:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_RESULT");
						if(sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)
						{
							CmdHandle.setAckRcvd(true);
						}
						// A result is used only after a countdown has been shown; in any other
						// step it is acknowledged and dropped.
						if(mHandleStep == STATUS_SHOW_TIME_RE)
						{
							// The phone's clock stamps the result: pushDTBytes writes measureTime
							// into record before the reply's data is added.
							measureTime.setToNow();
							mDataManager.pushDTBytes(measureTime, record);
							mDataManager.pushRecordBytes(record, cur_cmd.data, 0, cur_cmd.data.length);
							bgValue=mDataManager.getValue(DataManager.BGM_GLUCOSE, record);
							// record is local to this call, so its bytes are copied into recordGot
							// for the condition dialog to save later.
							System.arraycopy(record, 0, recordGot, 0, DataManager.RECORD_STANDARD_LEN);
							mHandleStep = STATUS_SELECTCONDITION;
							// EXTRA_MEASURE_RESULT makes the handler redraw and then open the test
							// condition dialog.
							mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_RESULT, -1).sendToTarget();
						}
						
						break;
					}
					
					
					case OutCmdE.MH_CMD_BGM2HS_TEST_FAIL:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_TEST_FAIL");
						if(sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)
						{
							CmdHandle.setAckRcvd(true);
						}
						
						// A failed test moves to ERROR from any step; updateView then shows the
						// err_Consider text, because it passes time_re -1 to getDetailString.
						mHandleStep = STATUS_ERROR;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_TESTFAIL, -1).sendToTarget();
						
						break;
					}
					
					
					case OutCmdE.MH_CMD_BGM2HS_TIME_RE:
					{
						CysaRenLog.d("CysaRenCHECKCMD","MH_CMD_BGM2HS_TIME_RE");
						if(sending_cmd==OutCmdE.MH_CMD_HS2BGM_ATTENTION)
						{
							CmdHandle.setAckRcvd(true);
						}
						// Countdown replies are taken in ASKGETBLOOD, where the first one switches
						// to SHOW_TIME_RE, and again in SHOW_TIME_RE, each one redrawing the
						// count.
						if((mHandleStep == STATUS_ASKGETBLOOD)||(mHandleStep == STATUS_SHOW_TIME_RE))
						{
							mDataManager.pushRecordBytes(record, cur_cmd.data, 0, cur_cmd.data.length);
							time_re=(int)mDataManager.getValue(DataManager.BGM_TIME_RE, record);
							if(mHandleStep == STATUS_ASKGETBLOOD)
							{
								mHandleStep = STATUS_SHOW_TIME_RE;
							}
							mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
						}
						break;	
					}
					
				}
		}
		// The queue is cleared even when no case matched, so no reply is handled twice.
		CmdHandle.ClearInCmd();
		return(true);
	}
	};
	

	
	/**
	 * Binding to ConnectService gives access to the link state, and mHandler is added to the
	 * service's handlers.
	 */
	private ServiceConnection mBTConnection = new ServiceConnection() 
	{
		
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            CysaRenLog.d("CysaRen BGMActivity", "ECG Bond to ConnectService");
            mConnectService = ((ConnectService.ConnectBinder)service).getService();
            mConnectService.addHandler(mHandler);
            
    		// Redrawn here because the IDLE branch of updateView reads mConnectService.getState(),
    		// which needs the bound service.
    		updateView();
        }

        public void onServiceDisconnected(ComponentName className) 
        {
        	mConnectService = null;
        }
    };
    
    private ServiceConnection mUartConnection = new ServiceConnection() 
    {
    	
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	CysaRenLog.d("CysaRen BGMActivity", "BPM Bond to UartHandlerService");
        	mUartHandleService = ((UartHandleService.uartHandleBinder)service).getService();
        	mUartHandleService.registerHandler(mHandler);
        	
        	// The callback is only pushed for MEDICARE_DEVICE_TYPE_BGM; EXTRA_DEVICE_LOST in the handler
        	// and onDestroy pop it under the same check.
        	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)mUartHandleService.pushCallback(mCallback);
            // The start button becomes clickable only once the UART service is known; onCreate
            // leaves it unclickable.
            mBtnS2.setClickable(true);
        	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)
            {
        		// A meter that is already attached skips IDLE and shows the device-ready text at
        		// once.
        		mHandleStep = STATUS_READY;
        		mTxtStatus.setText(getString(R.string.app_deviceReady));
            }
        	mUartHandleService.resume();
        	// With the StartWork extra the test begins right away in GETBOXCODE, as a Start click
        	// would begin it.
        	boolean startwork = getIntent().getBooleanExtra("StartWork", false);
        	if(startwork){
        		mHandleStep = STATUS_GETBOXCODE;
        		mUartHandleService.start();
        		updateView();
        	}
        }

        public void onServiceDisconnected(ComponentName className) 
        {
        	mUartHandleService = null;
        }
    };
	
	/**
	 * Service and dialog callbacks post messages here instead of touching views; each case turns
	 * one message kind into a redraw, a table refresh or a chart action.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			CysaRenLog.d("CysaRen BGMActivity", "Received Message "+String.valueOf(msg.what)+"\narg1 "+String.valueOf(msg.arg1)+"\narg2 "+String.valueOf(msg.arg2));
			switch(msg.what)
			{
			
			case MainActivity.MESSAG_UPDATE_TRENDWIDGET:
			{
				((TrendWidget)msg.obj).update();
				break;
			}
			
			case MainActivity.MESSAGE_WORK_STATE:
				
				// arg1 codes: EXTRA_STATE_CHANGE and EXTRA_MEASURE_TESTFAIL redraw the screen,
				// EXTRA_MEASURE_RESULT redraws and asks for the test condition, EXTRA_DEVICE_FOUND and
				// EXTRA_DEVICE_LOST push and pop the callback for the BGM, EXTRA_ACTIVITY_EXIT closes the activity.
				switch(msg.arg1)
				{
				case UartHandleService.EXTRA_MEASURE_TESTFAIL:
					updateView();
					break;
				
				case UartHandleService.EXTRA_STATE_CHANGE:
					updateView();
					break;
					
				case UartHandleService.EXTRA_MEASURE_RESULT:
					updateView();
				    SelectTestConditionAfterResult();
					break;
					
				case UartHandleService.EXTRA_DEVICE_FOUND:
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)mUartHandleService.pushCallback(mCallback);
					break;
				case UartHandleService.EXTRA_DEVICE_LOST:
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)mUartHandleService.popCallback();
					mHandleStep = STATUS_IDLE;
					updateView();
					break;
				
				case UartHandleService.EXTRA_ACTIVITY_EXIT:
					finish();
					break;
				// Instantaneous measurement messages only redraw the screen.
				case UartHandleService.EXTRA_MEASURE_INSTANTANEOUS:
					
					updateView();
					break;
					
				}
					
					break;
					
				
			case MainActivity.MESSAGE_CONNECT_STATE:
				
				// Only DISENABLE and DISCONNECTED change anything here; any other link state
				// leaves the step as it is.
				int state = mConnectService.getState();
				switch(state)
				{
				// For STATE_DISENABLE and STATE_DISCONNECTED (shown as Bluetooth disabled and
				// disconnected in updateView) any test in progress is abandoned.
				case ConnectService.STATE_DISENABLE:
				case ConnectService.STATE_DISCONNECTED:
					mHandleStep = STATUS_IDLE;
					updateView();
					break;
				default:
					break;
				}
				break;
			
			case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
		    {
		    	// Upload success and record changes both rebuild the table contents, so the
		    	// uploaded marks follow storage.
		    	updateLastRecord();
		    	break;
		    }

			// The wait thread started in onCreate sends the spinner as obj. Selecting position 4
			// calls onSelected, which loads mode 5 (4 + 1) into the chart.
			case MainActivity.MESSAGE_TRENDWIDGET_READY:
			{
				((Spinner)msg.obj).setSelection(4);
				break;
			}
			
			case MainActivity.RECORD_CHANGE_HANDLE_MSG:
			{
				updateLastRecord();
				break;
			}
			
			case MainActivity.MESSAGE_TESTCONDITION_SELECTED:
			{
				// The chart is reloaded if it is ready; otherwise only the windows are reset to
				// the full range.
				if(mBGTrend.isReady())trendReload();
				else getStartAndEndIndex();
				// With the step at WORKCOMPLETE this redraw shows the result, turns on historyView
				// and resets the step to READY.
				updateView();
				// bgValue is checked against the active user's limits: with glucoseMax 7.8 and
				// glucoseMin 3.9, a value of 8.1 shows alarm_gluH and 3.5 shows alarm_gluL.
				if(bgValue > mDataManager.getActiveUserInfo().glucoseMax){
					WarningDialog.showWarning(BGMActivity.this, getString(R.string.alarm_gluH), false);
				}else if(bgValue < mDataManager.getActiveUserInfo().glucoseMin){
					WarningDialog.showWarning(BGMActivity.this, getString(R.string.alarm_gluL), false);
				}
				break;
			}	
			}
			
		}
	};
	
	
	//
	//	Business Logic Related Codes!
	//
	public String getInvalidDetailString(){
		// Placeholder result text: the label, a line break, then dashes and the unit.
		return getString(R.string.app_bgmRlabel)+"\r\n"+"--.-"+" "+getString(R.string.app_bgmRUnit);
	}
	
	
	/**
	 * On success the text shows bg with its unit, then the time and date from measure_time, with 1
	 * added to Time.month because it counts from 0 (a month field of 0 prints as 01). Otherwise it
	 * shows the countdown when time_re is 0 or more and the error hint when it is negative.
	 * measure_time is read only on success, so callers pass null in the other cases.
	 */
	public String getDetailString(float bg,int time_re,boolean isSuccess,Time measure_time){
		String detailString = "";
		if(isSuccess){
			detailString=getString(R.string.app_bgmRlabel)
							+"\r\n"
							+bg
							+" "
							+getString(R.string.app_bgmRUnit)
							+"\r\n";
			detailString+=String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d",
								measure_time.hour,
								measure_time.minute,
								measure_time.second,
								measure_time.year,
								measure_time.month+1,
								measure_time.monthDay);
		}
		else{
			if(time_re>=0){
				detailString=getString(R.string.app_TimeRe)
						+"\r\n"
						+time_re;
			}else{
				detailString=getString(R.string.err_ConsiderL1)
						+"\r\n"
						+getString(R.string.err_ConsiderL2);
			}
		}
		 
		return(detailString);
	}
	
	public String getDetailString(byte[] record){
		String detailString;
		// Same layout as the success text of the other overload, but every value comes from record
		// through getValue, and glucose is printed as getValue returns it.
		detailString=getString(R.string.app_bgmRlabel)
				+"\r\n"
				+mDataManager.getValue(DataManager.BGM_GLUCOSE,record)
				+" "
				+getString(R.string.app_bgmRUnit)
				+"\r\n";
		// TIME_H..TIME_S print as the time and DATE_Y..DATE_D as the date; unlike the Time overload, no 1
		// is added to the month.
		detailString+=String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d",
							(int)mDataManager.getValue(DataManager.TIME_H, record),
							(int)mDataManager.getValue(DataManager.TIME_M, record),
							(int)mDataManager.getValue(DataManager.TIME_S, record),
							(int)mDataManager.getValue(DataManager.DATE_Y, record),
							(int)mDataManager.getValue(DataManager.DATE_M, record),
							(int)mDataManager.getValue(DataManager.DATE_D, record));
		
		return(detailString);
	}
	
	
	/**
	 * Resets both chart windows to the full stored range of BGM data.
	 */
	private void getStartAndEndIndex(){
		mTrendIndex=TrendLoader.getStartAndEndIndex(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM);
		mTrendDurat=TrendLoader.getStartAndEndDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM);
	}
	
    /**
     * Sets up the chart's curve count, bounds, colour, label and touch callback, then fills the
     * spinner from trendspinnerarray and attaches onSelected. mBgmSpinner is assigned here, and
     * onCreate hands it to the ready-wait thread afterwards.
     */
    private void initTrendView() {
        int[] resColors;
        mBGTrend = (TrendWidget) findViewById(R.id.bgm_BGTrend);
        mBGTrend.setParameters(TREND_CNT_BG,
               				   TREND_MAX_BG,
               				   TREND_MIN_BG,
               				   TREND_SPAN_BG,
               				   TREND_PER_PAGE);
            resColors = new int[TREND_CNT_BG];
            resColors[TREND_BG_INDEX] = R.color.SteelBlue;
            mBGTrend.setResColors(resColors);
            mBGTrend.setDescriptor(new String[] { getString(R.string.trend_BG)});
        mBGTrend.setDotResColor(R.color.bantouming3);
        mBGTrend.setTouchCallback(onTrendTouchCallback);
        mBGTrend.setValueType(true);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.trendspinnerarray,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        mBgmSpinner = (Spinner) findViewById(R.id.bgm_spinnerBgmTrend);
        mBgmSpinner.setAdapter(adapter);
        mBgmSpinner.setOnItemSelectedListener(onSelected);
    }
	
	
	/**
	 * Resets the windows to the full range, clears the chart and redraws it in its current mode;
	 * outside 1-hour mode the span is fitted to that mode first.
	 */
	private void trendReload(){
		getStartAndEndIndex();
		mBGTrend.clearTrend();
		byte[] dataItems = new byte[]{DataManager.BGM_GLUCOSE};
		if(mBGTrend.getMode()==TrendWidget.TREND_MODE_1HOUR)
			TrendLoader.trendLoadBy1Hour(mBGTrend, mDataManager,DataManager.MEDICARE_DATA_TYPE_BGM, dataItems, mTrendIndex);
		else{
			mTrendDurat=TrendLoader.adjustDurat2CurrMode(mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM, mBGTrend.getMode(), mBGTrend.getMaxFrames(), mTrendDurat);
			TrendLoader.trendLoad(mBGTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_BGM,  dataItems, mTrendDurat);}
	}
	
	
	/**
	 * Shows either the guide image or the result scroll view. Other code reads mImgGuide's
	 * visibility to tell whether the guide is still up.
	 */
	private void guideShow(boolean isShow){
		if(isShow){
		mImgGuide.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.INVISIBLE);
		}
		else{
		mImgGuide.setVisibility(View.INVISIBLE);
		mScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void showNewestRecord(){
		//show this measure record if exist
		if(bgValue!=0){
			mTxtDetail.setText(getDetailString(bgValue,0,true,measureTime));
		}
		else{
			//show last actual stored record
			byte[] recordBytes = new byte[DataManager.RECORD_STANDARD_LEN];
			// readRecord's result tells whether index 0 could be read; if it could not, the
			// no-record text is shown.
			if(mDataManager.readRecord(DataManager.MEDICARE_DATA_TYPE_BGM, 0, recordBytes,0))mTxtDetail.setText(getDetailString(recordBytes));
			else mTxtDetail.setText(getString(R.string.app_noRecord));
		}
	}
	
	private void showInvalidDetail(){
		mTxtDetail.setText(getInvalidDetailString());showUploadBtn(false, -1);
	}
	
	/**
	 * The button appears only for a registered active user, even when isShow is true. uploadIndex
	 * is stored in both cases, for example -1 when hiding.
	 */
	private void showUploadBtn(boolean isShow,int nRecordIndex){
		if((mDataManager.getActivieUserRegisted())&&isShow)
			uploadBtn.setVisibility(View.VISIBLE);
		else uploadBtn.setVisibility(View.GONE);
		uploadIndex=nRecordIndex;
	}
	
	/**
	 * Redraws from mHandleStep unless historyView is set; a step with no case leaves the screen as
	 * it is. WORKCOMPLETE shows the result, turns on historyView and resets the step to READY.
	 * After Back clears historyView, the next redraw therefore shows the ready screen.
	 */
	private void updateView(){
		if(!historyView){
		switch(mHandleStep){
		case STATUS_READY:
			// While the guide is up, its click hides the guide, so the button text and
			// clickability are changed here only after the guide is gone.
			if(mImgGuide.getVisibility()==View.INVISIBLE){mBtnS2.setText(R.string.app_start);mBtnS2.setClickable(true);}
			showInvalidDetail();
			mTxtStatus.setText(getString(R.string.app_deviceReady));
			
			break;
		case STATUS_ASKINSERTPAPAER:
			mBtnS2.setText(R.string.btn_working);
			mBtnS2.setClickable(false);
			showUploadBtn(false, -1);
			mTxtDetail.setText(R.string.app_insertPaper);
			guideShow(false);
			break;
		case STATUS_EXISTINVALIDPAPAER:
			mBtnS2.setText(R.string.btn_working);
			mBtnS2.setClickable(false);
			showUploadBtn(false, -1);
			mTxtDetail.setText(R.string.app_invalidPaper);
			guideShow(false);
			break;
		case STATUS_ASKGETBLOOD:
			mBtnS2.setText(R.string.btn_working);
			mBtnS2.setClickable(false);
			showUploadBtn(false, -1);
			mTxtDetail.setText(R.string.app_collectBlood);
			guideShow(false);
			break;
		case STATUS_SHOW_TIME_RE:
			mTxtStatus.setText(R.string.app_bgParsing);
			mBtnS2.setText(R.string.btn_working);
			mBtnS2.setClickable(false);
			showUploadBtn(false, -1);
			mTxtDetail.setText(getDetailString(0f,time_re,false,null));
			guideShow(false);
			break;
		case STATUS_SELECTCONDITION:
			mTxtStatus.setText(R.string.app_bgParsing);
			mBtnS2.setText(R.string.btn_working);
			mBtnS2.setClickable(false);
			showUploadBtn(false, -1);
			mTxtDetail.setText(R.string.app_selectTestCondition);
			break;
		// GETBOXCODE and CONFIRMBOXCODE keep the button clickable, but in these steps a click
		// reaches the default branch in onClick and does nothing.
		case STATUS_GETBOXCODE:
			mBtnS2.setText(R.string.app_start);
			mBtnS2.setClickable(true);
			break;
		case STATUS_CONFIRMBOXCODE:
			mBtnS2.setText(R.string.app_start);
			mBtnS2.setClickable(true);
			break;
		case STATUS_WORKCOMPLETE:
			mTxtStatus.setText(R.string.app_Succ);
			mBtnS2.setText(R.string.app_back);
			mBtnS2.setClickable(true);
			mTxtDetail.setText(getDetailString(bgValue,0,true,measureTime));
			showUploadBtn(true, 0);
			guideShow(false);
			historyView = true;
			mHandleStep = STATUS_READY;
			break;
		case STATUS_ERROR:
			mTxtStatus.setText(R.string.app_Failed);
			mBtnS2.setText(R.string.app_start);
			mBtnS2.setClickable(true);
			showUploadBtn(false, -1);
			mTxtDetail.setText(getDetailString(0f,-1,false,null));
			guideShow(false);
			break;
		// In IDLE the status line depends on the link state; STATE_CONNECTED shows the idle text
		// and a failed or dropped link adds the device name.
		case STATUS_IDLE:
			if(mImgGuide.getVisibility()==View.INVISIBLE){mBtnS2.setText(R.string.app_start);mBtnS2.setClickable(true);}
			showInvalidDetail();
			
			switch(mConnectService.getState())
			{
		        case ConnectService.STATE_NONE:
		        	mTxtStatus.setText(getString(R.string.app_nodevice));
		            break;
		        case ConnectService.STATE_DISENABLE:
		        	mTxtStatus.setText(getString(R.string.app_btDisable));
		            break;
		        case ConnectService.STATE_CONNECTED:
		        	mTxtStatus.setText(getString(R.string.app_deviceIdle));
		            break;
		        case ConnectService.STATE_CONNECTFAILED:
		        	mTxtStatus.setText(mConnectService.getCurDevName()+ " " +getString(R.string.app_connectfailed));
		            break;
		        case ConnectService.STATE_DISCONNECTED:
		        	mTxtStatus.setText(mConnectService.getCurDevName()+ " " +getString(R.string.app_disconnected));
		            break;
			}
			break;
		}
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_bgm, menu);
		return(true);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// History opens only when no test is running; during a test the item does nothing, yet the
		// event is still reported as handled.
		if(mHandleStep == STATUS_READY||mHandleStep == STATUS_IDLE||mHandleStep == STATUS_WORKCOMPLETE||mHandleStep == STATUS_ERROR){
			switch(item.getItemId())
			{
			case R.id.menu_BGMhistory:
				// History opens only when storage is available.
				if(mDataManager.getStorageStatus()){
					Intent startintent = new Intent(BGMActivity.this, HistoryBrowser.class); 
					startintent.putExtra("DataType", DataManager.MEDICARE_DATA_TYPE_BGM);
		            startActivity(startintent);
		        }
				break;
			}
		}
		
		
		return(true);
	}
	
	
	private void updateTrend()
	{
		
	}
	
	private void updateConfig()
	{
		
	}
	
	
	
	/**
	 * RecordPost's result only decides the toast, started or rejected; the outcome arrives later
	 * through onResponse.
	 */
	private void CurrentRecordUpload(int opIndex){
		if(mRecordUploaded.RecordPost(DataManager.MEDICARE_DATA_TYPE_BGM, opIndex, mDataManager.getActiveUserAccount(), mDataManager.getRecordPath(DataManager.MEDICARE_DATA_TYPE_BGM), onResponse)){
			showToast(R.string.pt_uploadStart);
		}else showToast(R.string.pt_uploadReject);
	}
	
	
	private Dialog dialog=null;
	/**
	 * Only one dialog is kept: any dialog already open, including a condition dialog, is dismissed
	 * before this one replaces it.
	 */
	private void CurrentRecordUploadNotice(int msgId,int okID,int cancelID,int index){
		if(dialog!=null)dialog.dismiss();
		confirmIndex=index;
		dialog=ConfirmDialog.getInstance().ShowDialog(this, msgId, okID,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
					CurrentRecordUpload(confirmIndex);
				}
				}
				}, cancelID,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog!=null)dialog.dismiss();
				}
				});
	}
	
	/**
	 * Uses the index of the upload button, set by the last showUploadBtn call.
	 */
	private void CurrentRecordUploadNotice(int msgId,int okID,int cancelID){
		CurrentRecordUploadNotice(msgId, okID, cancelID, uploadIndex);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		isPause=false;
	}
	
	@Override
	public void onPause(){
		// isPause is set before super.onPause, so toasts are stopped from here on.
		isPause=true;
		super.onPause();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean handled = false;
		switch(keyCode)
		{
		
		case KeyEvent.KEYCODE_BACK:
			// For MEDICARE_DEVICE_TYPE_BGM the timeout check is switched off before forcing the quit; the
			// activity closes for every device type.
			if(mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)
			{
				mUartHandleService.disableMeasuringTimeoutCheck();
				mUartHandleService.forceQuit();
			}
        	finish();
			handled = true;
			break;
		}
		return(handled);
	}
	
	
	/**
	 * Writes a generated year of hourly records to storage, 12 months by the days in monthdays by
	 * 24 hours, which is 8760 records. The year and glucose go in as bytes, with glucose split
	 * into a high byte and a low byte.
	 */
	protected void dummyTrend(){
		byte[] monthdays={31,28,31,30,31,30,31,31,30,31,30,31};
        int year=2013;
        byte step=1;
        int bg=52;
        boolean incre=true;
        byte[] dummy=new byte[19];
        dummy[0]=7;
        dummy[1]=(byte)year;
	    dummy[5]=0;
	    dummy[6]=0;
	    
	    
        int count=1;
        for(byte mon=0;mon<12;mon++){
     	   dummy[2]=mon;
     	   for(byte day=1;day<=monthdays[mon];day++){
     		   dummy[3]=day;
     		   for(byte hour=0;hour<24;hour+=step){
     			   
     			   CysaRenLog.d("dummyTrend", "count="+String.valueOf(count++));
     			   dummy[4]=hour;
     			   dummy[8]=(byte)(bg>>8);
          		   dummy[9]=(byte)bg;
          		   mDataManager.saveRecord(myDataType, dummy, 0);
          		   mDataManager.saveTrend(myDataType, dummy, 0);
          		 
          		   // Glucose moves in steps of 1: up from 52 to 250, then down to 50, then up
          		   // again.
          		   if(incre){bg++;if(bg>=250)incre=false;}
          		   else{bg--;if(bg<=50)incre=true;}
     			  
     		   }
     	   }
        }
        
	}
	 
	/**
	 * The order of steps matters. Views are looked up before updateLastRecord and initTrendView
	 * use them, and the windows are computed before the chart is set up. The services are bound
	 * last, because their connection callbacks call updateView and need the views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		historyView=false;
		mDataManager = DataManager.getInstance(this);
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_BGM);
		if(mDataManager.getStorageStatus()) mOutStorageStatus = true;
		mRecordUploaded=RecordUploaded.getInstance(this);
		setContentView(R.layout.activity_bgm);
        setTitle(R.string.app_deviceTypeBGM);
        
        
        mTxtStatus = (TextView)findViewById(R.id.bgm_txtStatus);
        mTxtDetail =(TextView)findViewById(R.id.bgm_txtDetail);
        mImgGuide = (ImageView)findViewById(R.id.bgm_ImgGuide);
        mScrollView =(ScrollView)findViewById(R.id.BGMScrollView1);
        mBtnS2 = (Button)findViewById(R.id.bgm_BtnS2);
        uploadBtn = (Button)findViewById(R.id.uploadBtn);
        
        guideShow(true);
        
        mBtnS2.setOnClickListener(onClick);
        uploadBtn.setOnClickListener(onClick);
        // Start stays unclickable until the UART service connects.
        mBtnS2.setClickable(false);
	   
	    mTableLayout = (CusTableLayout)findViewById(R.id.tabLastRecords);
	    // null makes the first updateLastRecord call build the header and the empty data rows.
	    mTableRows=null;
		updateLastRecord();
		// Record changes from DataManager now reach onRecordChanged, which posts
		// RECORD_CHANGE_HANDLE_MSG.
		mDataManager.RegisteRecordChangedHandler(onRecordChanged);
		
		getStartAndEndIndex();
	    initTrendView();
	    
	    // Started after initTrendView because it needs mBGTrend and mBgmSpinner; the handler's
	    // MESSAGE_TRENDWIDGET_READY case expects the spinner as obj.
	    TrendLoader.WaitForTrendWidgetReadyThread wftwrBGM=(new TrendLoader()).new WaitForTrendWidgetReadyThread(mBGTrend, mBgmSpinner, mHandler);
	    wftwrBGM.start();
	    
        
        IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(HistoryBrowser.ACTION_SELECTED);
		// From API 33 a runtime receiver can carry an export flag; RECEIVER_NOT_EXPORTED limits it
		// to broadcasts from within this app.
		if(Build.VERSION.SDK_INT >= 33)
			registerReceiver(onReceive, ifilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(onReceive, ifilter);
	    
        
        Intent bindintent;
        
    	bindintent = new Intent(this, ConnectService.class);
        bindService(bindintent, mBTConnection, Context.BIND_AUTO_CREATE);
        
        bindintent = new Intent(this, UartHandleService.class);
        bindService(bindintent, mUartConnection, Context.BIND_AUTO_CREATE);
		updateConfig();
	}
	
	/**
	 * Undoes onCreate and the connections: it stops record change callbacks, removes mHandler from
	 * both services, pops the meter callback under the same device check used when pushing it, and
	 * unbinds. A service whose connection never arrived is skipped by the null checks.
	 */
	@Override
	protected void onDestroy()
	{
		CysaRenLog.d("CysaRen BGMActivity", "---on Destroy---");
		mDataManager.UnregisteRecordChangedHandler(onRecordChanged);
		
	    if(mUartHandleService != null)
	    {
	    	mUartHandleService.unregisterHandler(mHandler);
	    	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM) mUartHandleService.popCallback();
	    	unbindService(mUartConnection);
	    	mUartHandleService = null;
	    }
		if(mConnectService != null)
		{
			mConnectService.deleteHandler(mHandler);
			unbindService(mBTConnection);
			mConnectService = null;
		}
		
		unregisterReceiver(onReceive);
		super.onDestroy();
	}
	
    /**
     * Fills up to LAST_RECORD_NUM rows from record index 0 upward and blanks the rest; for
     * example, with 3 records, rows 1 to 3 show records 0 to 2 and rows 4 and 5 are empty. The
     * first call builds the rows and attaches a TableChild, and later calls update the same cell
     * objects and call Refresh.
     */
    protected void updateLastRecord(){
    	tableLoading=true;
		boolean uninit=false;
		int colorWhite = getResources().getColor(R.color.White);
		int colorBlack = getResources().getColor(R.color.Black);
		int colorBlue = getResources().getColor(R.color.Blue);
		int colorRed = getResources().getColor(R.color.Red);
		if(mTableRows==null){
	    	uninit = true;
	    	mTableRows = new ArrayList<TableRowCells>();	
			List<TableCell> mCells=new ArrayList<TableCell>(); 
			mCells.add(new TableCell(TableCell.STRING,R.string.app_testTime,null,colorBlack,null));
			mCells.add(new TableCell(TableCell.STRING,R.string.app_glu,null,colorBlack,null));
			mCells.add(new TableCell(TableCell.STRING,R.string.pt_upload,null,colorBlack,null));
			mTableRows.add(new TableRowCells(mCells));
			for(int i=0;i<LAST_RECORD_NUM;i++){
				mCells=new ArrayList<TableCell>();
				mCells.add(new TableCell(TableCell.STRING));mCells.add(new TableCell(TableCell.STRING));mCells.add(new TableCell(TableCell.BUTTON));
				mTableRows.add(new TableRowCells(mCells));
			}
		}
		int total=mDataManager.getRecordTotal(DataManager.MEDICARE_DATA_TYPE_BGM);
		for(int i=0;(i<LAST_RECORD_NUM)&&(i<total);i++){
			byte[] recordBytes = new byte[DataManager.RECORD_STANDARD_LEN];
	        mDataManager.readRecord(DataManager.MEDICARE_DATA_TYPE_BGM, i, recordBytes,0);
	        String testTime=String.format("%04d-%02d-%02d %02d:%02d:%02d",
	            			(int)mDataManager.getValue(DataManager.DATE_Y, recordBytes),
	            			(int)mDataManager.getValue(DataManager.DATE_M, recordBytes),
	            			(int)mDataManager.getValue(DataManager.DATE_D, recordBytes),
	            			(int)mDataManager.getValue(DataManager.TIME_H, recordBytes),
	            			(int)mDataManager.getValue(DataManager.TIME_M, recordBytes),
	            			(int)mDataManager.getValue(DataManager.TIME_S, recordBytes));
			String bg=mDataManager.getValue(DataManager.BGM_GLUCOSE, recordBytes)+"";
			// As read here, RECORD_UPLOADED above 0 marks a record already uploaded.
			boolean uploaded=(mDataManager.getValue(DataManager.RECORD_UPLOADED, recordBytes)>0);
			mTableRows.get(i+1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0,testTime,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_BG_COL).setContent(0,bg,colorBlack,null);
			if(uploaded)mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_uploadedInd,null,colorBlue,mOnTableCellClickListener);
			else mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_unUploadedInd,null,colorRed,mOnTableCellClickListener);
		}
		// Starts at total, so with five or more records this loop does not run.
		for(int i=total;i<LAST_RECORD_NUM;i++){
			mTableRows.get(i+1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0,null,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_BG_COL).setContent(0,null,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(0,null,colorBlue,null);
		}
		mTableLayout.setStretchAllColumns(true);
		boolean uploadAllow=false;
		if(mDataManager.getActivieUserRegisted()) 
			uploadAllow=true;
		// The upload column is hidden when the active user is not registered.
		mTableLayout.setColumnCollapsed(LAST_RECORD_TABLE_BTN_COL, !uploadAllow);
		if(uninit)mTableLayout.setChild(new TableChild(this,mTableLayout,mTableRows,colorBlack,colorWhite));
		else mTableLayout.getChild().Refresh();
		tableLoading=false;
	}
    
   
    /**
     * The first click while the guide is showing only hides it and enables Start. After that, the
     * main button leaves the history view or starts a test, and the upload button asks before
     * uploading record uploadIndex.
     */
    private View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mImgGuide.getVisibility() == View.INVISIBLE){
				if(v.getId() == R.id.bgm_BtnS2){
				  if(historyView){
					   historyView = false;
					   updateView();
				  }else{
				  // A test starts only when the link is connected, the attached device is a BGM
				  // and the step is READY, SELECTCONDITION, WORKCOMPLETE or ERROR; in any other
				  // step the click is ignored.
				  switch(mConnectService.getState())
					{
				        case ConnectService.STATE_NONE:
				        case ConnectService.STATE_DISENABLE:
				        case ConnectService.STATE_CONNECTFAILED:
				        case ConnectService.STATE_DISCONNECTED:
				        	new CustomDialog.Builder(BGMActivity.this)
						.setTitle(R.string.app_Error)
						.setMessage(R.string.app_notfound)
						.setPositiveButton(getString(R.string.app_ok), null).create().show();
				            break;
				            
				        case ConnectService.STATE_CONNECTED:
				        	
				        	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)
				        	{
				        		switch(mHandleStep)
				        		{
				        		case STATUS_READY:
				        		case STATUS_SELECTCONDITION:
				        		case STATUS_WORKCOMPLETE:
				        		case STATUS_ERROR:
				        			
				        			// bgValue is cleared before GETBOXCODE, and start begins the
				        			// exchange whose replies arrive in mCallback.
				        			bgValue=0;
				        			mHandleStep = STATUS_GETBOXCODE;
				        			mUartHandleService.start();
				        			
				        			break;
			        			
				        		default:
				        			
				        			return;
				        		}
				        	}
				        	else
				        	{
				        		new CustomDialog.Builder(BGMActivity.this)
								.setTitle(R.string.app_Error)
								.setMessage(R.string.app_notfound)
								.setPositiveButton(getString(R.string.app_ok), null).create().show();
				        		
				        	}
				        	break;
						
					}
				  }
				}else if(v.getId() == R.id.uploadBtn){
					// The confirm text depends on the record: RECORD_UPLOADED 0 asks for a first
					// upload, and any other value asks to upload again.
					int uploadConfirm=R.string.pt_uploadAgainConfirm;
		    		byte[] recordBytes = new byte[DataManager.RECORD_STANDARD_LEN];
		    		mDataManager.readRecord(DataManager.MEDICARE_DATA_TYPE_BGM, uploadIndex, recordBytes,0);
		    		if(mDataManager.getValue(DataManager.RECORD_UPLOADED, recordBytes)==0) uploadConfirm=R.string.pt_uploadConfirm;
		    		CurrentRecordUploadNotice(uploadConfirm, R.string.app_ok, R.string.app_cancel);
				}
			}else{
					guideShow(false);
                    mBtnS2.setText(R.string.app_start);
                    mBtnS2.setClickable(true);
				}
		}
	};
	
	private void startConfirm(){
		// Uses the same start rules as the main button; STATE_NONE has no case here, so nothing is
		// shown then.
		switch(mConnectService.getState())
		{

	        case ConnectService.STATE_CONNECTED:
	        	
	        	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM)
	        	{
	        		switch(mHandleStep)
	        		{
	        		case STATUS_READY:
	        		case STATUS_SELECTCONDITION:
	        		case STATUS_WORKCOMPLETE:
	        		case STATUS_ERROR:
	        			bgValue=0;
	        			mHandleStep = STATUS_GETBOXCODE;
	        			mUartHandleService.start();
	        			return;
        			
	        		default:
	        			
	        			return;
	        		}
	        	}
	        	// another device type: falls through to the error dialog
	        
	        case ConnectService.STATE_DISENABLE:
	        case ConnectService.STATE_CONNECTFAILED:
	        case ConnectService.STATE_DISCONNECTED:
	        	
        		new CustomDialog.Builder(BGMActivity.this)
				.setTitle(R.string.app_Error)
				.setMessage(R.string.app_notfound)
				.setPositiveButton(getString(R.string.app_ok), null).create().show();
				
	            break;
			
		}
	}
	
	/**
	 * Asks for the condition before a test, stores it as position plus one, then tries to start
	 * through startConfirm.
	 */
	private void SelectTestConditionBeforeStart(){
		if(dialog!=null)dialog.dismiss();
		dialog=ConfirmDialog.getInstance()
				.ShowTestConditionSelectDialog(BGMActivity.this, 
				R.string.app_selectTestCondition,
				TestCondistion.getInstance(BGMActivity.this, UartHandleService.MEDICARE_DEVICE_TYPE_BGM).getConditions(),
				new android.widget.AdapterView.OnItemClickListener(){
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						 testCondition = position + 1;
						 dialog.dismiss();
						 startConfirm();
						 }
						}
				);
	}
	
	private void SelectTestConditionAfterResult(){
		if(dialog!=null)dialog.dismiss();
		dialog=ConfirmDialog.getInstance()
				.ShowTestConditionSelectDialog(BGMActivity.this, 
				R.string.app_selectTestCondition,
				TestCondistion.getInstance(BGMActivity.this, UartHandleService.MEDICARE_DEVICE_TYPE_BGM).getConditions(),
				new android.widget.AdapterView.OnItemClickListener(){
					 @Override
					 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						 // List position 0 is stored as condition 1.
						 testCondition = position + 1;
						 dialog.dismiss();
						 mHandleStep = STATUS_WORKCOMPLETE;
						 // The condition goes into the record before it is saved; without storage
						 // nothing is saved, but MESSAGE_TESTCONDITION_SELECTED still redraws the
						 // screen and checks the alarms.
						 mDataManager.pushTestCondition(testCondition, recordGot);
		    			 if(mDataManager.getStorageStatus()){
		    				mDataManager.saveRecord(DataManager.MEDICARE_DATA_TYPE_BGM, recordGot,0);
		    				mDataManager.saveTrend(DataManager.MEDICARE_DATA_TYPE_BGM, recordGot,0);
		    				}
							mHandler.obtainMessage(MainActivity.MESSAGE_TESTCONDITION_SELECTED).sendToTarget();

						 }
						},
				new DialogInterface.OnCancelListener(){
					 @Override
					public void onCancel(DialogInterface dialog) {
							// Cancelling drops the result unsaved; the step returns to READY only
							// if the device is still connected as MEDICARE_DEVICE_TYPE_BGM.
							if((mConnectService.getState() == ConnectService.STATE_CONNECTED)
				        			&&(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BGM))
							mHandleStep = STATUS_READY;
							else mHandleStep = STATUS_IDLE;
							updateView();
							}
						}
				);
	}
	
	/**
	 * Looks up the string resource and shows it through the String overload.
	 */
	private void showToast(int strId){
		showToast(getString(strId));
	}
	
	/**
	 * One Toast is reused: it is created and positioned on first use, and after that only its text
	 * changes; nothing is shown while the activity is paused.
	 */
	private void showToast(String str){
		if(!isPause){
			if(mToast==null){
				mToast= Toast.makeText(this,str,Toast.LENGTH_SHORT);
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The offset from the top is half of the screen height minus the toast view
				// height; a 1920 px screen and a 100 px view give 910.
				int y = (dm.heightPixels - mToast.getView().getHeight())/2;
				mToast.setGravity(Gravity.TOP, 0, y);
			}else{
				mToast.setText(str);
			}
			mToast.show();
		}
	}
	
	private void cancelToast(){
		if(mToast!=null){
			mToast.cancel();
		}
	}
        
    /**
     * Row numbers count the header, so data row r reads record r-1; clicks during a table rebuild
     * are ignored.
     */
    private OnTableCellClickListener mOnTableCellClickListener = new OnTableCellClickListener() {
		@Override
		public void onClick(View v, int row, int col) {
			if(!tableLoading){
				int uploadConfirm=R.string.pt_uploadAgainConfirm;
	    		byte[] recordBytes = new byte[DataManager.RECORD_STANDARD_LEN];
	    		mDataManager.readRecord(DataManager.MEDICARE_DATA_TYPE_BGM, row-1, recordBytes,0);
	    		if(mDataManager.getValue(DataManager.RECORD_UPLOADED, recordBytes)==0) uploadConfirm=R.string.pt_uploadConfirm;
	    		CurrentRecordUploadNotice(uploadConfirm, R.string.app_ok, R.string.app_cancel, row-1);
			}
		}
    };
    
    /**
     * Only BGM changes are forwarded, as a message, so the table is rebuilt from the handler.
     */
    private OnRecordChanged onRecordChanged=new OnRecordChanged(){
		@Override
		public synchronized void onChanged(int changeType,int recordType,String path,int index){
			
			if(recordType==DataManager.MEDICARE_DATA_TYPE_BGM){
				mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG).sendToTarget();
				}
			}
		};
	
    /**
     * Only success is acted on, by refreshing the table through RECORD_UPLOAD_SUCC_HANDLE;
     * failure, exception and timeout have empty bodies.
     */
    private OnDataUploadResponse onResponse=new OnDataUploadResponse(){
		@Override
		public synchronized void onSuccessed(String responseContent,int type,int index,String path){
			if(type==DataManager.MEDICARE_DATA_TYPE_BGM){
				Message msg=mHandler.obtainMessage();
				msg.what=MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
				msg.arg1=index;
				msg.sendToTarget();
				}
			}

		@Override
		public synchronized void onFailed(int type,int index,String path){
			}

		@Override
		public synchronized void onException(Exception e,int type,int index,String path){
			}

		@Override
		public synchronized void onTimeOut(int type,int index,String path){
			}
		};
	
		//Item click callback
		private BroadcastReceiver onReceive = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A history item chosen in HistoryBrowser is shown only when no test is running. It
			// switches to the history view, offers that record's upload button and, for a
			// registered user whose record is not yet uploaded, asks to upload it.
			if(intent.getAction().equals(HistoryBrowser.ACTION_SELECTED)){
				switch(mHandleStep)
				{
		        case STATUS_READY:
		        case STATUS_WORKCOMPLETE:
		        case STATUS_ERROR:
		        case STATUS_IDLE:
		        	// The item index defaults to -1 when the extra is missing.
		        	int itemIndex=intent.getIntExtra(HistoryBrowser.EXTRA_ITEMINDEX, -1);
		        	historyView = true;
		        	byte[] recordBytes = new byte[DataManager.RECORD_STANDARD_LEN];
					mDataManager.readRecord(DataManager.MEDICARE_DATA_TYPE_BGM, itemIndex, recordBytes,0);
					mTxtDetail.setText(getDetailString(recordBytes));
		        	showUploadBtn(true, itemIndex);
		        	guideShow(false);
		        	mBtnS2.setText(R.string.app_back);
		            mBtnS2.setClickable(true);
		            if((mDataManager.getActivieUserRegisted())&&(mDataManager.getValue(DataManager.RECORD_UPLOADED, recordBytes)==0))CurrentRecordUploadNotice(R.string.pt_needUploadNotice, R.string.pt_yes, R.string.pt_no);
		            break;
		            
				}
			}
		}
	};
}

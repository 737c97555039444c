/*
 * Runs a temperature measurement screen on Android: it drives a device through UartHandleService
 * commands, shows the current step and result, and keeps a trend chart, a table of the latest
 * records and upload prompts in step. Two bound services report to mHandler. ConnectService
 * reports link state, and UartHandleService reports device events; mHandler is where the views are
 * redrawn. Once pushed into UartHandleService, TMPCallback reads incoming commands, moves
 * mHandleStep from STATUS_IDLE through STATUS_READY, STATUS_STARTING and STATUS_WORKING to
 * STATUS_SELECTCONDITION or STATUS_ERROR, and posts messages that make updateView draw the new
 * step. After a result, the condition dialog writes the condition into recordGot, saves it if
 * storage is on, and posts MESSAGE_TESTCONDITION_SELECTED, which reloads the trend and may show a
 * high or low warning. Record changes and upload successes come back as handler messages that
 * rebuild the table through updateLastRecord.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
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
 * Screen for measurement type myDataType. State is kept in plain fields shared by the handler, the
 * UART callback, the listeners and the dialogs, and mHandleStep decides which of them may act.
 */
public class TMPActivity extends Activity {

    private static final String TAG = " TMPActivity";
    private TextView mTxtStatus;
    private TextView mTxtDetail;
    /**
     * Current step of the measuring flow, one of the STATUS_* constants. TMPCallback, the Start
     * button, startConfirm, the condition dialog and the handler write it, and updateView draws
     * the screen from it.
     */
    private int mHandleStep = STATUS_IDLE;
    private ImageView mImgGuide;
    private Button mBtnS2;

    /**
     * initTrendView passes TREND_CNT_TMP, TREND_MAX_TMP, TREND_MIN_TMP and TREND_SPAN_TMP, in that
     * order, as the first four arguments to mTMPTrend.setParameters.
     */
    private final static int TREND_MIN_TMP = 34;
    private final static int TREND_MAX_TMP = 43;
    private final static int TREND_CNT_TMP = 1;
    private final static int TREND_TMP_INDEX = 0;
    private final static int TREND_SPAN_TMP = 1;
    private final static int TREND_PER_PAGE = 5;
    private TrendWidget mTMPTrend;
    private Spinner mTMPSpinner;

    private int HR_MIN;
    private int HR_MAX;
    /**
     * Both service references stay null until their ServiceConnection reports the binding, and
     * they return to null on disconnect or in onDestroy.
     */
    private UartHandleService mUartHandleService = null;
    private ConnectService mConnectService = null;
    /**
     * Data type key passed to every DataManager, TrendLoader and RecordUploaded call here and to
     * HistoryBrowser. onResponse and onRecordChanged use it to ignore events for other types.
     */
    private static final int myDataType = 6;

    private DataManager mDataManager = null;
    private boolean mOutStorageStatus = false;
    private boolean exitAfterStop = false;

    /**
     * Set to the current time when a RESULT is taken, and printed with the result when
     * STATUS_WORKCOMPLETE is drawn.
     */
    private Time measureTime = new Time();
    /**
     * Reading of the latest result. It is zeroed whenever a run starts and compared with the
     * user's earTempMax and earTempMin once a condition is chosen.
     */
    private float tempValue;
    /**
     * onPause sets this and onResume clears it. Both showToast overloads show nothing while it is
     * set.
     */
    private boolean isPause=false;

    private Button uploadBtn;
    private RecordUploaded mRecordUploaded;
    /**
     * Record index the upload button acts on. showUploadBtn sets it, and -1 means no record is
     * shown.
     */
    private int uploadIndex;
    /**
     * True only while updateLastRecord runs. Table cell clicks are ignored during that time.
     */
    private boolean tableLoading = false;
    /**
     * The table has a header row followed by LAST_RECORD_NUM record rows. The three column
     * constants give the cell index inside each row.
     */
    private static final int LAST_RECORD_NUM = 5;
    private static final int LAST_RECORD_TESTTIME_COL = 0;
    private static final int LAST_RECORD_TMP_COL = 1;
    private static final int LAST_RECORD_TABLE_BTN_COL = 2; 
    private CusTableLayout mTableLayout;
    /**
     * Null until the first updateLastRecord builds the header and the five record rows. Later
     * calls reuse the same row objects and only change their contents.
     */
    private List<TableRowCells> mTableRows;
    /**
     * Saves one record and one trend entry for each hour of a 365-day year (February has 28 days),
     * which is 8760 entries. The value climbs from 360 by one per hour to 380, then falls back to
     * 360, so the pattern repeats every 40 hours.
     */
    protected void dummyTrend()
    {
    	byte[] monthDay = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    	int year = 2013;
    	int tmp = 360;
    	boolean inc = true;
   
    	byte[] dummy = new byte[19];
    	dummy[0] = 7;
		dummy[1] = (byte) year;
		dummy[5] = 0;
		dummy[6] = 0;
		// Running count for the log line, from 1 up to 8760.
		int count = 1;
    	for (byte month = 0; month < 12; month ++)
		{
			dummy[2] = month;
			for (byte day = 1; day <= monthDay[month]; day ++)
			{
				dummy[3] = day;
				for (byte hour = 0; hour < 24; hour ++)
				{
					CysaRenLog.d("dummyTrend", "count=" + count ++);
					dummy[4] = hour;
					// The value is split low byte first. For example, 370 (0x172) stores 0x72 in
					// byte 8 and 0x01 in byte 9.
					dummy[8] = (byte)tmp;
					dummy[9] = (byte) (tmp >> 8);
					mDataManager.saveRecord(myDataType, dummy, 0);      
					mDataManager.saveTrend(myDataType, dummy, 0);      	
					
					// Direction flips at the edges. Reaching 380 switches to counting down, and
					// reaching 360 switches back to counting up.
					if (inc)
					{
						if (++ tmp >= 380)
							inc = false;
					}
					else
						if (-- tmp <= 360)
							inc = true;
				}
			}
		}
    }
    /**
     * Reuses one Toast so that a new message replaces the text of the one already shown instead of
     * queuing another. Each toast is pinned to the top of the screen, 220 pixels down.
     */
    public void showToast(int msg)
    {
	    if(!isPause){
	        if(mToast == null)
	        	mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
	        else
	        	mToast.setText(msg);
	        mToast.setGravity(Gravity.TOP, 0, 220);
	        mToast.show();
	    }
    }
    /**
     * Same as the resource overload, but takes the text directly.
     */
    public void showToast(String msg)
    {		
		if(!isPause){
	        if(mToast == null)
	        	mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
	        else
	        	mToast.setText(msg);
	        mToast.setGravity(Gravity.TOP, 0, 220);
	        mToast.show();
		}
    }
    public void cancelToast()
    {
    	if (mToast != null)
    		mToast.cancel();
    }
    private Toast mToast;
    private Dialog dialog=null;
    /**
     * On success, builds the label, the value and the unit, then a blank line, then the time as
     * hh:mm:ss and the date as yyyy/mm/dd. Time.month is zero-based, so month index 0 prints as
     * 01. On failure, t is never read, which is why updateView can pass null.
     */
    public String getDetailString(float tmp, boolean success, Time t){
    	String str;
    	if(success){
            str = this.getString(R.string.app_Templabel) + ":\r\n" + tmp + " " + this.getString(R.string.app_TempUnit) + "\r\n";
            str = str + String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d", 
                    t.hour, t.minute, t.second, 
                    t.year, t.month+1, t.monthDay);      
        }
        else{
        	str = this.getString(R.string.err_ConsiderL1) + "\r\n" + this.getString(R.string.err_ConsiderL2);
        	
        }
        return str;
    }
    /**
     * Placeholder text with the value shown as "--.-", used whenever no valid reading belongs on
     * screen.
     */
    public String getInvalidDetailString(){
        String str = this.getString(R.string.app_Templabel) + ":\r\n" + "--.- " + this.getString(R.string.app_TempUnit);
        return str;
    }
    /**
     * Prints TMP_TMP as the temperature, TIME_H, TIME_M and TIME_S as hh:mm:ss, and DATE_Y, DATE_M and
     * DATE_D as yyyy/mm/dd.
     */
    public String getDetailString(byte[] record){
        String str = this.getString(R.string.app_Templabel) + ":\r\n" 
        		+ mDataManager.getValue(DataManager.TMP_TMP, record) 
        		+ " " + this.getString(R.string.app_TempUnit) + "\r\n";
            // DATE_M is printed as stored, without the +1 that the Time overload adds.
            str = str
            		+ String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d", 
                    (int)mDataManager.getValue(DataManager.TIME_H, record), 
                    (int)mDataManager.getValue(DataManager.TIME_M, record), 
                    (int)mDataManager.getValue(DataManager.TIME_S, record),
                    (int)mDataManager.getValue(DataManager.DATE_Y, record),
                    (int)mDataManager.getValue(DataManager.DATE_M, record),
                    (int)mDataManager.getValue(DataManager.DATE_D, record)
                    );
        return str;
    }
    /**
     * mTrendDurat is the time window used in every mode except TREND_MODE_1HOUR. mTrendIndex is
     * the record index range used in TREND_MODE_1HOUR. Panning and the spinner move them, and
     * getStartAndEndIndex resets them.
     */
    private DataManager.TimeDuration mTrendDurat;
    private DataManager.Index mTrendIndex;
    /**
     * Resets both windows to the full range stored for myDataType. onSelected reads the fields of
     * mTrendDurat, so this must run before any spinner selection.
     */
    private void getStartAndEndIndex()
    {
    	mTrendDurat = TrendLoader.getStartAndEndDurat(mDataManager, myDataType);  
        mTrendIndex = TrendLoader.getStartAndEndIndex(mDataManager, myDataType);
    }
	/**
	 * Sets up the single-series chart and the mode spinner. Spinner position pos is later turned
	 * into trend mode pos + 1 by onSelected.
	 */
	private void initTrendView(){ //初始化 Trend view
		
    	mTMPTrend = (TrendWidget)findViewById(R.id.tmp_TMPTrend);
    	mTMPTrend.setParameters(TREND_CNT_TMP,TREND_MAX_TMP, TREND_MIN_TMP,
				                      TREND_SPAN_TMP, 3);    	
        
    	mTMPTrend.setResColors(new int[]{R.color.SteelBlue});
    	mTMPTrend.setDescriptor(new String[]{this.getString(R.string.trend_TMP)});
    	mTMPTrend.setDotResColor(R.color.bantouming3);
    	mTMPTrend.setValueType(true);
    	mTMPTrend.setTouchCallback(onTrendTouchCallback);
    	    	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
    			R.array.trendspinnerarray, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mTMPSpinner = (Spinner) findViewById(R.id.temp_spinnerTempTrend);
    	mTMPSpinner.setAdapter(adapter);
    	mTMPSpinner.setOnItemSelectedListener(onSelected);
    	
    }
    /**
     * Starts from the full stored range, clears the chart and loads TMP_TMP. TREND_MODE_1HOUR
     * loads by index range. Every other mode first fits mTrendDurat to the current mode and frame
     * count, then loads by time.
     */
    private void trendReload()
    {
    	getStartAndEndIndex();
    	
    	mTMPTrend.clearTrend();
	    byte[] dataItems = new byte[]{DataManager.TMP_TMP};
    	if (mTMPTrend.getMode() == TrendWidget.TREND_MODE_1HOUR)
    		TrendLoader.trendLoadBy1Hour(mTMPTrend, mDataManager, myDataType, dataItems, mTrendIndex);
    	else
    	{
    		mTrendDurat = TrendLoader.adjustDurat2CurrMode(mDataManager, myDataType, mTMPTrend.getMode(), 
    				mTMPTrend.getMaxFrames(), mTrendDurat);
    		TrendLoader.trendLoad(mTMPTrend, mDataManager, myDataType, dataItems, mTrendDurat);
    	}

    }
    /**
     * Exactly one of the guide image and the scroll view is visible. While the guide shows,
     * onClick only hides it.
     */
    private void guideShow(boolean show)
    {
    	if (show)
    	{
    		mImgGuide.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		mImgGuide.setVisibility(View.INVISIBLE);
            mScrollView.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Record 0 is the one shown here, the same index onCreate and the first table row use. The
     * upload button is tied to it, or hidden with index -1 when nothing is stored.
     */
    private void showNewestRecord()
    {
    	byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
        if(mDataManager.readRecord(myDataType, 0, record, 0)){
            mTxtDetail.setText(getDetailString(record));
            showUploadBtn(true, 0);
        }
        else{
        	mTxtDetail.setText(this.getString(R.string.app_noRecord));
        	showUploadBtn(false, -1);
        }
    }
    private void showInvalidDetail()
    {
        mTxtDetail.setText(getInvalidDetailString());
        showUploadBtn(false, -1);
    }
    /**
     * Returns at once while historyView is set, so a history record or a finished result stays on
     * screen until the Back button clears the flag.
     */
    private void updateView(){
    	if(historyView)
    		return;
        switch(mHandleStep){
        case STATUS_IDLE: //没有设备
        	// The Start label is only restored when the guide is hidden. While the guide shows,
        	// the onClick guide branch sets the label instead.
        	if (mImgGuide.getVisibility() == View.INVISIBLE)
        	{
	            mBtnS2.setText(R.string.app_start);
	            mBtnS2.setClickable(true);
        	}
            showInvalidDetail();
            // This branch reads mConnectService, so it relies on ConnectService being bound.
            switch(mConnectService.getState())
            {
            case ConnectService.STATE_NONE:
            	 mTxtStatus.setText(this.getString(R.string.app_nodevice));
            	 break;
            case ConnectService.STATE_DISENABLE:
            	mTxtStatus.setText(this.getString(R.string.app_btDisable));
            	break;
            case ConnectService.STATE_CONNECTED:
            	mTxtStatus.setText(this.getString(R.string.app_deviceIdle));
            	break;
            case ConnectService.STATE_CONNECTFAILED:
            	mTxtStatus.setText(
            			mConnectService.getCurDevName() + " " + this.getString(R.string.app_connectfailed));
            	break;
            case ConnectService.STATE_DISCONNECTED:
            	mTxtStatus.setText(
            			mConnectService.getCurDevName() + " " + this.getString(R.string.app_disconnected));
            	break;
            default:
            	break;
            }
            break;
        case STATUS_READY: //设备准备好，可以开始测试
        	if (mImgGuide.getVisibility() == View.INVISIBLE)
        	{
	            mBtnS2.setText(R.string.app_start);
	            mBtnS2.setClickable(true);
        	}
	        showInvalidDetail();
        	mTxtStatus.setText(R.string.app_deviceReady);
            break;
        case STATUS_STARTING: //等待测试结果
            // STATUS_STARTING only resets the button and leaves the status text and the detail
            // text as they were.
            mBtnS2.setText(R.string.app_start);
        	mBtnS2.setClickable(true);
            break;
        case STATUS_WORKING: //检测中
            mBtnS2.setText(R.string.btn_working);
        	mBtnS2.setClickable(false);
        	mTxtDetail.setText(R.string.app_TempWork);
        	showUploadBtn(false, -1);
        	guideShow(false);
        	break;
        case STATUS_SELECTCONDITION: //结果初出来，等待选择测试条件
        	mBtnS2.setText(R.string.btn_working);
        	mBtnS2.setClickable(false);
        	showUploadBtn(false, -1);
        	mTxtDetail.setText(R.string.app_selectTestCondition);
            guideShow(false);
        	break;
        // STATUS_WORKCOMPLETE is drawn once. historyView freezes the result on screen and the step drops to
        // STATUS_READY. The Back button then clears historyView, and the next redraw shows the
        // ready screen.
        case STATUS_WORKCOMPLETE://结果记录已保存
            // Here the button becomes Back. Because historyView is set below, the next click goes
            // to the historyView branch of onClick.
            mBtnS2.setText(R.string.app_back);
            mBtnS2.setClickable(true);
        	mTxtStatus.setText(R.string.app_viewRecord);
        	mTxtDetail.setText(getDetailString(tempValue, true, measureTime));
        	guideShow(false);
        	showUploadBtn(true, 0);
        	historyView = true;
        	mHandleStep = STATUS_READY;
        	break;
        case STATUS_ERROR:// err, 最后一次检测无效
        	mTxtStatus.setText(R.string.app_Failed);
        	mBtnS2.setText(R.string.app_start);
        	mBtnS2.setClickable(true);
            showUploadBtn(false, -1);
        	mTxtDetail.setText(getDetailString(0, false, null));
        	guideShow(false);
        	break;
        default:
        	break;
        }
    }   
    
    /**
     * left false pans toward older data, and only if the shown start is after the stored start.
     * left true pans toward newer data, and only if the shown end is before the stored end. At
     * either edge nothing reloads.
     */
    private TrendWidget.OnTouchCallback onTrendTouchCallback = new TrendWidget.OnTouchCallback(){
    	// In TREND_MODE_1HOUR the index window moves through getIndexBy10Mins. mTrendIndex is
    	// replaced even when its new end is past the stored end and nothing is drawn.
    	@Override
    	public void onMove(View v,boolean left){
    		if(v.getId() == R.id.tmp_TMPTrend){
    			if(mTMPTrend.getMode() != TrendWidget.TREND_MODE_1HOUR)
    			{
	    			DataManager.TimeDuration alldurat = TrendLoader.getStartAndEndDurat(mDataManager, myDataType);		    			
	    			if((mTrendDurat.startTime.after(alldurat.startTime) && !left)
	    				|| (mTrendDurat.endTime.before(alldurat.endTime) && left))
	    			{
			    		mTrendDurat = TrendLoader.moveDurat(mDataManager, myDataType, mTMPTrend.getMode(), mTrendDurat, left);
			    		// A move that leaves either bound null draws nothing, but mTrendDurat
			    		// still holds the moved value.
			    		if(mTrendDurat.startTime != null && mTrendDurat.endTime != null)
			    			TrendLoader.trendLoad(mTMPTrend, mDataManager, myDataType, 
			    			                         new byte[]{DataManager.TMP_TMP}, mTrendDurat);	
	    			}
	    		}
    			else
    			{
    				DataManager.Index allIndex = TrendLoader.getStartAndEndIndex(mDataManager, myDataType);
    				mTrendIndex = TrendLoader.getIndexBy10Mins(mDataManager, myDataType, mTrendIndex, mTMPTrend.getMaxFrames(), left);
    				if (mTrendIndex.end <= allIndex.end)
    					TrendLoader.trendLoadBy1Hour(mTMPTrend, mDataManager, myDataType, 
    							new byte[]{DataManager.TMP_TMP}, mTrendIndex);
    			}
    		}
    	}
		@Override
		public void onCursorGrab(View mTargetWidget) {
			// Posted as MESSAG_UPDATE_TRENDWIDGET so that update() runs through mHandler.
			mHandler.obtainMessage(MainActivity.MESSAG_UPDATE_TRENDWIDGET, mTargetWidget).sendToTarget();
			
		}
    };
    
    private AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener(){
    	@Override
    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {		
    		// Accepts only this spinner, positions 0 to 8, a known time window and a ready widget.
    		// Position pos selects mode pos + 1, so position 4 selects mode 5.
    		if(parent.getId() == R.id.temp_spinnerTempTrend			    		
    				&& pos >= 0 && pos <= 8
    				&& mTrendDurat.startTime != null && mTrendDurat.endTime != null
    			     && mTMPTrend.isReady()){
    			// Time-based modes refit mTrendDurat to the new mode before loading.
    			// TREND_MODE_1HOUR reuses mTrendIndex unchanged.
    			if (pos + 1 != TrendWidget.TREND_MODE_1HOUR)
    			{
    				mTMPTrend.setMode(pos + 1);
				    mTrendDurat = TrendLoader.adjustDurat2CurrMode(mDataManager, myDataType, 
				    		pos + 1, mTMPTrend.getMaxFrames(), mTrendDurat);
	    			TrendLoader.trendLoad(mTMPTrend, mDataManager, myDataType, 
	    			                      new byte[]{DataManager.TMP_TMP}, mTrendDurat);
    			}
    			else
    			{
    				mTMPTrend.setMode(TrendWidget.TREND_MODE_1HOUR);
	    			TrendLoader.trendLoadBy1Hour(mTMPTrend, mDataManager, myDataType, 
	    			                      new byte[]{DataManager.TMP_TMP}, mTrendIndex);
    			}
		    		
    		}
    	}
    	@Override
    	public void onNothingSelected(AdapterView<?> parent) {
    	}    	
    };
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_temp, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(mHandleStep == STATUS_IDLE || mHandleStep == STATUS_READY || mHandleStep == STATUS_WORKCOMPLETE || mHandleStep == STATUS_ERROR){//Menu selection is only accepted while not measuring
        	switch (item.getItemId()) {
        	case R.id.menu_TMPhistory:
        		// History opens only while storage is on. HistoryBrowser gets myDataType as the
        		// DataType extra.
        		if(mDataManager.getStorageStatus())/*开启历史纪录*/
        		{
        			Intent startintent = new Intent(this, HistoryBrowser.class);
        			startintent.putExtra("DataType", myDataType);
        			startActivity(startintent);
        		}
        		break;
        	default:
        		break;
        	}
        }    	
    	// The menu event counts as consumed even when the step or the item caused nothing to
    	// happen.
    	return true;
    }
    
    private void updateTrend(){
    }
    /**
     * These are the values of mHandleStep. The case labels in updateView use these names.
     */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_READY = 1;
    /**
     * STATUS_STARTING is set by the Start button, startConfirm, a START_REQUEST command and the
     * StartWork intent extra. Only START_CONFIRM moves it on.
     */
    public static final int STATUS_STARTING = 2;
    public static final int STATUS_WORKING = 3;
    public static final int STATUS_SELECTCONDITION = 4;
    public static final int STATUS_WORKCOMPLETE = 5;
    public static final int STATUS_ERROR = 6;
	
	private void updateConfig(){
	}

    @Override
    public void onResume() {
        super.onResume();
        // Toasts are allowed again once the screen is back in front.
        isPause = false;
    }

    @Override
    public void onPause() {
        // Set before super.onPause so that toasts are already blocked while pausing.
        isPause = true;
        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For MEDICARE_DEVICE_TYPE_TEMP the timeout check is disarmed and the run is forced to quit before
            // the screen closes.
            if (mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP) {
                mUartHandleService.disableMeasuringTimeoutCheck();
                mUartHandleService.forceQuit();
            }
            finish();
            return true;
        }
        return false;
    }
	
	/**
	 * All redraws arrive here as messages, from both services, TMPCallback, the upload and record
	 * listeners and the trend touch callback. Every message is logged with what, arg1 and arg2.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		
		public void handleMessage(Message msg) {
		    CysaRenLog.d("CysaRen TMPActivity", "Received Message " + msg.what
		    		 + "\narg1 " + msg.arg1 
		    		 + "\narg2 " + msg.arg2);
			
	        switch (msg.what) {

	        case MainActivity.MESSAGE_CONNECT_STATE: // connection state changed
	        	// Only a disabled or a disconnected link drops to STATUS_IDLE. Other states change
	        	// nothing here.
	        	switch(mConnectService.getState())
	        	{
	        	case ConnectService.STATE_DISENABLE:
	        		mHandleStep = STATUS_IDLE;
		            updateView();
				    break;
	        	case ConnectService.STATE_DISCONNECTED:
	        		/*连接断开*/
	        		mHandleStep = STATUS_IDLE;
		            updateView();
				    break;
				default:
					break;
	        	}
	        	break;		
		            
		    // arg1 EXTRA_STATE_CHANGE is posted by the callback on each step change,
		    // EXTRA_MEASURE_RESULT after a result and EXTRA_MEASURE_TESTFAIL after a failure.
		    case MainActivity.MESSAGE_WORK_STATE: // device state reported by the UART side
		    	switch(msg.arg1){
		    	case UartHandleService.EXTRA_STATE_CHANGE:
		    		// When the step is STATUS_STARTING, historyView is cleared so that updateView
		    		// is not skipped, and any open dialog is closed.
		    		if(mHandleStep == STATUS_STARTING){
		    			historyView = false;
		    			if(dialog != null)
		    				dialog.dismiss();
		    		}
		    		updateView();
		    		break;
		    	case UartHandleService.EXTRA_ACTIVITY_EXIT:
		    		finish();
		    		break;
		    	case UartHandleService.EXTRA_MEASURE_RESULT:
		    		updateView();
		    		// updateView first shows the select-condition text for STATUS_SELECTCONDITION,
		    		// then the dialog asks for the condition.
		    		SelectTestConditionAfterResult();
		    		break;
		    	case UartHandleService.EXTRA_DEVICE_FOUND:
		    		// The callback is pushed here only for MEDICARE_DEVICE_TYPE_TEMP, the same check
		    		// EXTRA_DEVICE_LOST uses for popping it.
		    		if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
		    			mUartHandleService.pushCallback(mCallback);
		    		break;
		    	case UartHandleService.EXTRA_DEVICE_LOST:
		    		// EXTRA_DEVICE_LOST always drops to STATUS_IDLE, whatever arg2 is.
		    		if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
		    			mUartHandleService.popCallback();
		    		mHandleStep = STATUS_IDLE;
		    		updateView();
		    		break;
		    	case UartHandleService.EXTRA_MEASURE_INSTANTANEOUS:
		    	case UartHandleService.EXTRA_MEASURE_TESTFAIL:
		    		updateView();
		    		break;
		    	default:
		    		break;
		    	}
		    	break;
		    	
		    case MainActivity.MESSAGE_TRENDWIDGET_READY:
		    	((Spinner)msg.obj).setSelection(4);
		    	break;   	
		    	
	        case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
	        	// Redraws the table so that the upload marker of the record that finished
	        	// uploading changes.
	        	updateLastRecord();
	        	break;
		    	
	        case MainActivity.RECORD_CHANGE_HANDLE_MSG:
	        	CysaRenLog.d(TAG, "RECORD_CHANGE_HANDLE_MSG");
	        	updateLastRecord();
	        	break;
	            
		    case MainActivity.MESSAG_UPDATE_TRENDWIDGET:
		    	((TrendWidget)msg.obj).update();
		    	break;
		    	
        	// Posted after a result has been handled. updateView here reaches STATUS_WORKCOMPLETE and shows the
        	// result. The high warning wins: its break skips the low check, so at most one warning
        	// shows.
        	case MainActivity.MESSAGE_TESTCONDITION_SELECTED: {
        		// If the chart is ready, the new record is loaded now. Otherwise only the ranges
        		// are refreshed, for the spinner's first load.
        		if(mTMPTrend.isReady()){
        			trendReload();
        		}else{
        			getStartAndEndIndex();
        		}
        		updateView();
        		// For example, with earTempMax at 37.5 a reading of 38.0 shows only the high
        		// warning.
        		if(tempValue > mDataManager.getActiveUserInfo().earTempMax) {
         		   WarningDialog.showWarning(TMPActivity.this,getString(R.string.alarm_earTempH),false);
        		   break;
        		}
            	if(tempValue < mDataManager.getActiveUserInfo().earTempMin) {
            		   WarningDialog.showWarning(TMPActivity.this,getString(R.string.alarm_earTempL),false);
            	}
        		break;  
        		}
	        default:
	            break;
	        }
	        
	        
	    }
	};
	  
    /**
     * Once bound, ConnectService delivers link changes to mHandler, and the first updateView draws
     * the state at that moment.
     */
    private ServiceConnection mBTConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CysaRenLog.d("CysaRen TMPActivity", "ECG Bond to ConnectService");
            mConnectService = ((ConnectService.ConnectBinder)service).
            		                 getService();
            mConnectService.addHandler(mHandler);
            updateView();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
        	        // Clears the reference when the service goes away. Handler removal and
        	        // unbinding stay with onDestroy.
        	        mConnectService = null;
			
		}
   	
    };
	/**
	 * Binding UartHandleService registers mHandler, pushes the callback and enables the Start
	 * button. For MEDICARE_DEVICE_TYPE_TEMP it also marks the step STATUS_READY. It then calls
	 * resume, and starts a run at once when the StartWork extra is set.
	 */
	private ServiceConnection mUartConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CysaRenLog.d("CysaRen TMPActivity", "BPM Bond to UartHandlerService");
			// The callback is pushed only for MEDICARE_DEVICE_TYPE_TEMP. onDestroy pops it under the same
			// check, so the two stay paired.
			mUartHandleService =((UartHandleService.uartHandleBinder)service).getService();
			mUartHandleService.registerHandler(mHandler);

			if(mUartHandleService.getDeviceType()==UartHandleService.MEDICARE_DEVICE_TYPE_TEMP){
				 mUartHandleService.pushCallback(mCallback);
			}
			
			// onCreate left the button disabled, because the click path calls into this service.
			mBtnS2.setClickable(true);	
			
			if(mUartHandleService.getDeviceType()==UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
		    {
        	    mHandleStep = STATUS_READY;
        	    // The step and status text change here without an updateView call, so the detail
        	    // text stays as onCreate set it.
        	    mTxtStatus.setText(TMPActivity.this.getString(R.string.app_deviceReady));
		    }
			mUartHandleService.resume();

        	// The StartWork extra defaults to false, so a run starts here only when the launching
        	// intent asks for one.
        	boolean startwork = TMPActivity.this.getIntent().getBooleanExtra("StartWork", false);
        	if(startwork)
        	{
		        mHandleStep = STATUS_STARTING;
		        mUartHandleService.start();	    
		        updateView();
        	}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference when the service goes away. Unregistering and unbinding stay
			// with onDestroy.
			mUartHandleService= null;
		}	
	
	};
    
    @Override
    protected void onDestroy() {
        CysaRenLog.d("CysaRen TMPActivity", "---on Destroy---");
        
        // Removes the record listener registered in onCreate, so DataManager no longer posts
        // record changes for this screen.
        mDataManager.UnregisteRecordChangedHandler(onRecordChanged);

        if (mUartHandleService != null) {
        	mUartHandleService.unregisterHandler(mHandler);
        	if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
        	   mUartHandleService.popCallback();
            unbindService(mUartConnection);
            mUartHandleService = null;
        }
        if (mConnectService != null) {
        	mConnectService.deleteHandler(mHandler);
            unbindService(mBTConnection);
            mConnectService = null;
        }

        // Removes the receiver registered in onCreate for HistoryBrowser.ACTION_SELECTED.
        unregisterReceiver(onReceive);
        
        super.onDestroy();
    }
	/**
	 * Reads the queued inbound commands of a CommandHandle. sending_cmd is the outgoing command
	 * waiting for an acknowledgement, and setAckRcvd marks it as answered. It changes views only
	 * by posting messages to mHandler.
	 */
	public class TMPCallback extends uartCallback{
		
		@Override
		protected boolean uarCmdHandler(CommandHandle CmdHandle) {
			int rcvd_cmd_cnt = CmdHandle.getInCmdCnt();
			byte sending_cmd = CmdHandle.getSendingCmd();
			byte rcvd_cmd;
			// Scratch record of 19 bytes, the same size as recordGot.
			byte[] record = new byte[19];
			
			// Queued commands are handled in arrival order, so one batch can move more than one
			// step. For example, START_CONFIRM then RESULT takes STATUS_STARTING through STATUS_WORKING to
			// STATUS_SELECTCONDITION.
			for (int index = 0; index < rcvd_cmd_cnt; index++) {
				UartCmd cur_cmd = CmdHandle.getInCmd(index);
				rcvd_cmd = cur_cmd.cmd;
				
		    	// Any command from 96 to 105 inclusive resets the device attention tick, before
		    	// the switch below handles it.
		    	if ((rcvd_cmd >= 96) && (rcvd_cmd <= 105)) {
		    		mUartHandleService.resetDeviceAttentionTick();
		    	}


				/* 循环查找命令 */
				switch (rcvd_cmd) {
				case OutCmdE.MH_CMD_TEMP2HS_START_CONFIRM: {

					// START_WORK is the request sent on START_REQUEST. An acknowledgement for either
					// pending command can arrive as START_CONFIRM.
					if (sending_cmd == OutCmdE.MH_CMD_HS2TEMP_START_WORK || sending_cmd == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						CmdHandle.setAckRcvd(true);
					}
					
					// Only a START_CONFIRM seen in STATUS_STARTING moves to STATUS_WORKING. tempValue is
					// zeroed so an earlier reading does not linger. The measuring timeout armed
					// here is disarmed by RESULT, TEST_FAIL or the back key.
					if(mHandleStep== STATUS_STARTING)
					{
					    tempValue = 0;
						mHandleStep = STATUS_WORKING;
						mUartHandleService.enableMeasuringTimeoutCheck();
		        		mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
					}
					
					break;
				}
				case OutCmdE.MH_CMD_TEMP2HS_READY:{
					if (sending_cmd == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						CmdHandle.setAckRcvd(true);
					}
					// READY only lifts STATUS_IDLE to STATUS_READY. In any other step it just
					// acknowledges.
					if(mHandleStep == STATUS_IDLE)
					{
						mHandleStep = STATUS_READY;
        		        mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
					}
					break;
				}
				case OutCmdE.MH_CMD_TEMP2HS_START_REQUEST:{
					if (sending_cmd == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						CmdHandle.setAckRcvd(true);
					}
					// START_REQUEST starts a new run from a resting step and answers with START_WORK. It is ignored
					// in STATUS_IDLE, STATUS_STARTING and STATUS_WORKING, so a repeated request cannot
					// restart a run in progress.
					if(mHandleStep == STATUS_READY || mHandleStep == STATUS_ERROR || mHandleStep == STATUS_SELECTCONDITION || mHandleStep == STATUS_WORKCOMPLETE){
					    mHandleStep = STATUS_STARTING;
					    CmdHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2TEMP_START_WORK, null, 0);
        		        mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
					}

					break;
				}
				// The acknowledgement check below is the same one every other case uses, even
				// though there are no braces here.
				case OutCmdE.MH_CMD_TEMP2HS_RESULT: if (sending_cmd == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						CmdHandle.setAckRcvd(true);
					}
					// A result is taken only in STATUS_WORKING. The record gets the current time
					// first, then the payload, and tempValue is read from its TMP_TMP field.
					// recordGot keeps the result until the condition dialog saves it.
					if(mHandleStep == STATUS_WORKING)
					{
						mUartHandleService.disableMeasuringTimeoutCheck();
						measureTime.setToNow();
						mDataManager.pushDTBytes(measureTime, record);
						mDataManager.pushRecordBytes(record, cur_cmd.data, 0, cur_cmd.data.length);
						tempValue = mDataManager.getValue(DataManager.TMP_TMP, record);
						// RECORD_STANDARD_LEN bytes are copied, the same size as every readRecord buffer here.
						System.arraycopy(record, 0, recordGot, 0, DataManager.RECORD_STANDARD_LEN);
						mHandleStep = STATUS_SELECTCONDITION;
	            		mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_RESULT, -1).sendToTarget();
					}
					break;
                case OutCmdE.MH_CMD_TEMP2HS_TEST_FAIL: 
                	if (sending_cmd == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						CmdHandle.setAckRcvd(true);
					}
					
                	// A failure ends the run only in STATUS_WORKING. EXTRA_MEASURE_TESTFAIL then makes
                	// updateView show the error.
                	if(mHandleStep == STATUS_WORKING)
					{
						mUartHandleService.disableMeasuringTimeoutCheck();
						mHandleStep = STATUS_ERROR;
	            		mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_TESTFAIL, -1).sendToTarget();
					}
					break;									
				default:
					break;
				}
			}
			// Empties the inbound queue after the loop so that the same commands are not handled
			// again.
			CmdHandle.ClearInCmd();
			return true;
		}			
	}
    /**
     * One callback instance, so that pushCallback and popCallback act on the same object.
     */
    private TMPCallback mCallback = new TMPCallback();
	/**
	 * True while a history record or a finished result is frozen on screen, and in that time
	 * updateView does nothing. The Back button clears it, and so does EXTRA_STATE_CHANGE in
	 * STATUS_STARTING.
	 */
	private boolean historyView = false;
	/**
	 * One-based condition chosen in a dialog: position arg2 is stored as arg2 + 1, so the first
	 * item gives 1.
	 */
	private int testCondition;
	/**
	 * Holds the result taken from RESULT until the condition dialog writes the condition into it
	 * and saves it.
	 */
	private byte[] recordGot = new byte[19];
    /**
     * Shows a record picked in HistoryBrowser, but only in STATUS_IDLE, STATUS_READY,
     * STATUS_WORKCOMPLETE or STATUS_ERROR, so a pick made during a run is ignored. A missing index
     * extra becomes -1.
     */
    private BroadcastReceiver onReceive = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals(HistoryBrowser.ACTION_SELECTED)){
                 switch(mHandleStep){
        	     case STATUS_IDLE: //没有设备
        		 case STATUS_READY: //准备好 正处于待机状态
        		 case STATUS_WORKCOMPLETE: 
	    		 case STATUS_ERROR: {
			        	// Set first so that updateView leaves the history record on screen until
			        	// Back is pressed.
			        	historyView = true;
			        	int itemIndex = intent.getIntExtra(HistoryBrowser.EXTRA_ITEMINDEX, -1);
			        	byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
			        	mDataManager.readRecord(myDataType, itemIndex, record, 0);
			        	mTxtDetail.setText(getDetailString(record));
			        	guideShow(false);
			            mBtnS2.setText(R.string.app_back);
			            mBtnS2.setClickable(true);
			            showUploadBtn(true, itemIndex);
			            // A RECORD_UPLOADED of 0 marks a record not yet uploaded, so a registered user is
			            // offered an upload.
			            if(mDataManager.getActivieUserRegisted() && mDataManager.getValue(
			            		DataManager.RECORD_UPLOADED, record) == 0.0F) 
			            	   CurrentRecordUploadNotice(R.string.pt_needUploadNotice, R.string.pt_yes, R.string.pt_no);
			        	break;	
	    		 }
	    		 default:
                 break;
        	    }
        	}
        }
    };

	/**
	 * While the guide shows, any click only hides it and enables Start. After that, the Start
	 * button either leaves history view or tries to start a run, and the upload button asks about
	 * the record at uploadIndex.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mImgGuide.getVisibility() == View.INVISIBLE)
			{
				if(v.getId() == R.id.tmp_BtnS2)
				{		
					if(historyView){
						CysaRenLog.d("Blueray", "historyView=" + historyView);
						historyView = false;
						updateView();
					}
					else{
						// This reads mConnectService, so it relies on ConnectService being bound.
						switch(mConnectService.getState()){
						case ConnectService.STATE_NONE:
							new CustomDialog.Builder(TMPActivity.this)
				    			.setTitle(R.string.app_Error)
				    			.setMessage(R.string.app_notfound)
				    			.setPositiveButton(TMPActivity.this.getString(R.string.app_ok), null).create().show();
							break;
						case ConnectService.STATE_DISENABLE:
						case ConnectService.STATE_CONNECTFAILED:
						case ConnectService.STATE_DISCONNECTED:{
							new CustomDialog.Builder(TMPActivity.this)
			    			.setTitle(R.string.app_Error)
			    			.setMessage(R.string.app_notfound)
			    			.setPositiveButton(TMPActivity.this.getString(R.string.app_ok), null).create().show();
			    		    break;
						}
						case ConnectService.STATE_CONNECTED:{
							// A run starts only when the connection state is STATE_CONNECTED, the device type is
							// MEDICARE_DEVICE_TYPE_TEMP and the step is a resting one.
							if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
							{					
						        switch(mHandleStep){
						    	case STATUS_READY:
						    	case STATUS_SELECTCONDITION:
						    	case STATUS_WORKCOMPLETE:
						    	case STATUS_ERROR:
						    		// No redraw happens here. The screen changes when
						    		// START_CONFIRM moves the step to STATUS_WORKING and posts
						    		// EXTRA_STATE_CHANGE.
						    		tempValue = 0;
							        mUartHandleService.start();
						    		mHandleStep = STATUS_STARTING;
						    		break;
						    	default:
						    		break;
						        }
						    }
						    else{
						    	new CustomDialog.Builder(TMPActivity.this)
				    			.setTitle(R.string.app_Error)
				    			.setMessage(R.string.app_notfound)
				    			.setPositiveButton(TMPActivity.this.getString(R.string.app_ok), null).create().show();
						    }
							break;
						}
						default:
							break;
						}
					}
				}
				else if(v.getId()== R.id.uploadBtn)
				{
	            	// The prompt depends on RECORD_UPLOADED: 0 asks for a first upload, any other value
	            	// asks to upload again.
	            	int uploadConfirm = R.string.pt_uploadAgainConfirm;
	            	byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
	            	mDataManager.readRecord(myDataType, uploadIndex, record, 0);
	                if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0.0F) 
	                	uploadConfirm = R.string.pt_uploadConfirm;
	            	CurrentRecordUploadNotice(uploadConfirm, R.string.app_ok, R.string.app_cancel);
				}
			}
		    else{
		    	guideShow(false);
			    mBtnS2.setText(R.string.app_start);
		        mBtnS2.setClickable(true);
		    }

		}
	};

	/**
	 * Only a success for myDataType posts RECORD_UPLOAD_SUCC_HANDLE, with the record index in
	 * arg1. Failures, exceptions and timeouts post nothing, so the table stays as it is.
	 */
	private OnDataUploadResponse onResponse = new OnDataUploadResponse(){
		@Override
		public synchronized void onSuccessed(String response, int type, int index, String path){
			if(type == myDataType){
			   Message msg = mHandler.obtainMessage();
			   msg.what = MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
			   msg.arg1 = index;
			   msg.sendToTarget();    
			}
		}
		@Override
		public synchronized void onFailed(int type, int index, String path){
		}
		@Override
		public synchronized void onException(Exception e, int type, int index, String path){
		}
		@Override
		public synchronized void onTimeOut(int type, int index, String path){
		}
	};
	/**
	 * Row 0 is the header, so table row r maps to record r - 1. Row 1, for example, asks about
	 * record 0.
	 */
	private OnTableCellClickListener mOnTableCellClickListener = new OnTableCellClickListener(){

		@Override
		public void onClick(View v, int row, int col) {				
			if(!tableLoading)
			{
				int uploadConfirm = R.string.pt_uploadAgainConfirm;
				byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
	            mDataManager.readRecord(myDataType, row - 1, record, 0);
	            if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0.0F){ 
	               uploadConfirm = R.string.pt_uploadConfirm;
	            }
            	CurrentRecordUploadNotice(uploadConfirm, R.string.app_ok, R.string.app_cancel, row - 1);
			}
		}			
	};
	
    /**
     * May be called by DataManager for any type. Only myDataType changes reach the table.
     */
    private OnRecordChanged onRecordChanged = new OnRecordChanged(){
    	
    	@Override
    	public synchronized void onChanged(int changeType, int recordType, String path, int index) {
    		if(recordType == myDataType){
    			 // Posts RECORD_CHANGE_HANDLE_MSG so the table refresh runs through mHandler.
    			 mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG).sendToTarget();
    		}
    	}
    };
    private ScrollView mScrollView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    historyView = false;
	    mDataManager = DataManager.getInstance(TMPActivity.this);
	    
	    // Creates the storage directory for myDataType before any record is read or saved.
	    mDataManager.createDir(myDataType);
	    
	    if(mDataManager.getStorageStatus()){
		   mOutStorageStatus = true;
		}           
	    mRecordUploaded = RecordUploaded.getInstance(TMPActivity.this);
		setContentView(R.layout.activity_temp);
		setTitle(R.string.app_deviceTypeTEMP);
		mTxtStatus = (TextView) findViewById(R.id.tmp_txtStatus);
		mTxtDetail = (TextView) findViewById(R.id.tmp_txtDetail);
		mImgGuide = (ImageView)findViewById(R.id.temp_ImgGuide);
		mScrollView = (ScrollView)findViewById(R.id.TMPScrollView1);
		uploadBtn = (Button)findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(onClick);			
		
		// The guide shows first, so the first tap only hides it.
		guideShow(true);
		byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
        if(mDataManager.readRecord(myDataType, 0, record, 0)){
            mTxtDetail.setText(getDetailString(record));
            showUploadBtn(true, 0);
        }
        else
        	showUploadBtn(false, -1);
        
        mTableLayout = (CusTableLayout)findViewById(R.id.tabLastRecords);
        mTableRows = null;
        // The table is filled once here, before the record listener below is registered.
        updateLastRecord();
        	   	
    	mDataManager.RegisteRecordChangedHandler(onRecordChanged);  	
		mBtnS2 = (Button) findViewById(R.id.tmp_BtnS2);
		mBtnS2.setOnClickListener(onClick);
		mBtnS2.setClickable(false);
		// The windows must exist before initTrendView attaches onSelected, because that listener
		// reads the fields of mTrendDurat.
		getStartAndEndIndex();
		initTrendView();
        // The thread gets the widget, the spinner and mHandler. The MESSAGE_TRENDWIDGET_READY case
        // then selects spinner item 4.
        TrendLoader.WaitForTrendWidgetReadyThread wftwr = (new TrendLoader()).new WaitForTrendWidgetReadyThread(mTMPTrend, mTMPSpinner, mHandler);
        wftwr.start();

		IntentFilter ifilter=new IntentFilter();
		ifilter.addAction(HistoryBrowser.ACTION_SELECTED);
        registerReceiver(onReceive, ifilter);		
		
		// Binding is asynchronous. Both services arrive later through mBTConnection and
		// mUartConnection.
		Intent bindintent = new Intent(this, ConnectService.class);
		bindService(bindintent, mBTConnection, Context.BIND_AUTO_CREATE);
		Intent bindintent1 = new Intent(this, UartHandleService.class);
        bindService(bindintent1, mUartConnection, Context.BIND_AUTO_CREATE);
        
		updateConfig();
	}
	/**
	 * The first call builds the header and five empty rows and attaches a TableChild. Later calls
	 * only rewrite the cells and call Refresh. Records 0 to 4 fill rows 1 to 5 while they exist,
	 * and the remaining rows are cleared. For example, a total of 2 fills rows 1 and 2 and clears
	 * rows 3 to 5.
	 */
	protected void updateLastRecord()
	{		
		tableLoading = true;
		boolean uninit = false;
		
		int colorWhite = getResources().getColor(R.color.White);
		int colorBlack = getResources().getColor(R.color.Black);
		int colorBlue = getResources().getColor(R.color.Blue);
		int colorRed = getResources().getColor(R.color.Red);
		if(mTableRows == null)
		{
			uninit = true;
			mTableRows = new ArrayList<TableRowCells>();
			List<TableCell> mCells = new ArrayList<TableCell>();
			mCells.add(new TableCell(TableCell.STRING, R.string.app_testTime, null, colorBlack, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.app_temp, null, colorBlack, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.pt_upload, null, colorBlack, null));
			mTableRows.add(new TableRowCells(mCells));
	    		 
		    for(int i = 0; i < LAST_RECORD_NUM ; i ++)
		    {
		    	List<TableCell> mCells1 = new ArrayList<TableCell>();
		    	mCells1.add(new TableCell(TableCell.STRING));
		    	mCells1.add(new TableCell(TableCell.STRING));
		    	mCells1.add(new TableCell(TableCell.BUTTON));
		    	
		    	mTableRows.add(new TableRowCells(mCells1));
		    }	    
		}

		
        int total = mDataManager.getRecordTotal(myDataType);
        for (int i = 0;i < LAST_RECORD_NUM; i++) {
        	// Stops at the stored total, so fewer than five records leave the later rows to the
        	// clearing loop below.
        	if(i >= total)
        		break;
        	byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];	   		 
    		    
    	    mDataManager.readRecord(myDataType, i, record, 0);
    	    // Prints the date as yyyy-mm-dd and the time as hh:mm:ss, with DATE_M as stored.
    	    String testTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
    		    	 (int)mDataManager.getValue(DataManager.DATE_Y, record),
    		    	 (int)mDataManager.getValue(DataManager.DATE_M, record),
    		    	 (int)mDataManager.getValue(DataManager.DATE_D, record),
    		    	 (int)mDataManager.getValue(DataManager.TIME_H, record),
    		    	 (int)mDataManager.getValue(DataManager.TIME_M, record),
    		    	 (int)mDataManager.getValue(DataManager.TIME_S, record)	    
    		    	 );
    	        // String concatenation of the float, so 36.5 shows as "36.5".
    	        String tmp = "" + mDataManager.getValue(DataManager.TMP_TMP, record);
    	        boolean isUploaded;
    	        // A RECORD_UPLOADED above 0 marks an uploaded record.
    	        if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) > 0)
    	        {
    	        	isUploaded = true;
    	        }
    	        else
    	        {
    	        	isUploaded = false;
    	        }
			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0, testTime, colorBlack, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TMP_COL).setContent(0, tmp, colorBlack, null);
			// Uploaded rows get a blue marker and the others a red one. Both markers respond to
			// clicks through mOnTableCellClickListener.
			if(isUploaded)
				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_uploadedInd, null, colorBlue, mOnTableCellClickListener);
			else
				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_unUploadedInd, null, colorRed, mOnTableCellClickListener);
		}
		// Clears rows from index total onward. With five or more records this loop does not run.
		for(int i = total; i < LAST_RECORD_NUM; i ++ )
		{
			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0, null, colorBlack, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TMP_COL).setContent(0, null, colorBlack, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(0, null, colorBlue, null);
		}
		mTableLayout.setStretchAllColumns(true);
		boolean uploadAllow = false;
		if(mDataManager.getActivieUserRegisted())
		{
		    uploadAllow = true;  
		}
		// The upload column is collapsed unless the active user is registered.
		mTableLayout.setColumnCollapsed(LAST_RECORD_TABLE_BTN_COL, !uploadAllow);
        if(uninit)
        	mTableLayout.setChild(new TableChild(this, mTableLayout, mTableRows, colorBlack, colorWhite));
        else
        	mTableLayout.getChild().Refresh();
        
        tableLoading = false;
    }
	/**
	 * Record index captured when the prompt opens, so that OK uploads that record even if
	 * uploadIndex changes while the dialog is open.
	 */
	private int confirmIndex;
	/**
	 * Only one dialog is tracked in dialog, so any earlier one is dismissed first. OK dismisses
	 * the prompt and uploads confirmIndex, and cancel only dismisses.
	 */
	private void CurrentRecordUploadNotice(int msgId, int okID, int cancelID, int index)
	{
		if (dialog != null)
			dialog.dismiss();
		confirmIndex = index;
		dialog=ConfirmDialog.getInstance().ShowDialog(TMPActivity.this, 
        		msgId, 
        		okID,
        		new View.OnClickListener() {
	    	  
		          @Override
		          public void onClick(View v) {
		        	  
		              if(dialog!=null){
		                 dialog.dismiss();
		                 CurrentRecordUpload(confirmIndex);
		              }
		          }
		      }
        , cancelID
        , new View.OnClickListener() {
	    	  
	          @Override
	          public void onClick(View v) {
	        	  
	              if(dialog!=null){
	                 dialog.dismiss();
	              }
	          }
	      });
	}
	
	/**
	 * Asks about the record the upload button currently points to.
	 */
	private void CurrentRecordUploadNotice(int msgId, int okID, int cancelID)
	{
		
		CurrentRecordUploadNotice(msgId, okID, cancelID, uploadIndex);

	}
	/**
	 * RecordPost reports whether the upload was accepted, and the toast says so. The outcome
	 * arrives later through onResponse.
	 */
	private void CurrentRecordUpload(int opIndex)
	{
		if(
		       mRecordUploaded.RecordPost(myDataType, opIndex, 
        	   mDataManager.getActiveUserAccount(), mDataManager.getRecordPath(myDataType), onResponse)){
			showToast(R.string.pt_uploadStart); 
		}
		 else
			showToast(R.string.pt_uploadReject);  
	}
	/**
	 * The button shows only for a registered user and when show is true. uploadIndex is updated
	 * either way, so a hidden button still carries the index passed, often -1.
	 */
	private void showUploadBtn(boolean show, int index)
	{
	   if(mDataManager.getActivieUserRegisted() && show)
	   {
		   uploadBtn.setVisibility(View.VISIBLE);
        
	   }
	   else
		   uploadBtn.setVisibility(View.GONE);
	   uploadIndex = index;
    }
	/**
	 * Applies the same start rules as the Start button, except that STATE_NONE shows
	 * nothing here.
	 */
	private void startConfirm()
    {
		// This reads mConnectService, so it relies on ConnectService being bound.
		switch(mConnectService.getState()){

		case ConnectService.STATE_DISENABLE:
		case ConnectService.STATE_CONNECTFAILED:
		case ConnectService.STATE_DISCONNECTED:
			new CustomDialog.Builder(TMPActivity.this)
    			.setTitle(R.string.app_Error)
    			.setMessage(R.string.app_notfound)
    			.setPositiveButton(TMPActivity.this.getString(R.string.app_ok), null).create().show();	
			break;
		case ConnectService.STATE_CONNECTED:{
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
			{					
		        switch(mHandleStep){
		    	case STATUS_READY:
		    	case STATUS_SELECTCONDITION:
		    	case STATUS_WORKCOMPLETE:
		    	case STATUS_ERROR:
		    		// As in onClick, nothing is redrawn here until START_CONFIRM posts
		    		// EXTRA_STATE_CHANGE.
		    		tempValue = 0;
			        mUartHandleService.start();
		    		mHandleStep = STATUS_STARTING;
		    		break;
		    	default:
		    		break;
		        }
		    }
		    else{
		    	new CustomDialog.Builder(TMPActivity.this)
    			.setTitle(R.string.app_Error)
    			.setMessage(R.string.app_notfound)
    			.setPositiveButton(TMPActivity.this.getString(R.string.app_ok), null).create().show();
		    }
			break;
		}
		default:
			break;
		}
	
    }
	/**
	 * Stores the condition picked from the list, then applies the start rules through
	 * startConfirm.
	 */
	private void SelectTestConditionBeforeStart()
    {
	    if (dialog != null)
	    	dialog.dismiss();
	    dialog=ConfirmDialog.getInstance().ShowTestConditionSelectDialog(TMPActivity.this, 
	    		R.string.app_selectTestCondition, 
	    		TestCondistion.getInstance(TMPActivity.this, UartHandleService.MEDICARE_DEVICE_TYPE_TEMP).getConditions(),
		        new AdapterView.OnItemClickListener() {
		
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		        	
		            testCondition = arg2 + 1;
		
		            dialog.dismiss();
		            startConfirm();
		       
		           }
		          });
    }
	/**
	 * Asks for the test condition of the result in recordGot. Cancelling returns to STATUS_READY
	 * if the connection state is STATE_CONNECTED and the device type is MEDICARE_DEVICE_TYPE_TEMP, otherwise to STATUS_IDLE.
	 */
	private void SelectTestConditionAfterResult()
    {
	    // Any dialog still open is closed first, so that dialog refers only to this one.
	    if (dialog != null)
	    	dialog.dismiss();
	    dialog=ConfirmDialog.getInstance().ShowTestConditionSelectDialog(TMPActivity.this, 
	    		R.string.app_selectTestCondition, 
	    		TestCondistion.getInstance(TMPActivity.this, UartHandleService.MEDICARE_DEVICE_TYPE_TEMP).getConditions(),
		        new AdapterView.OnItemClickListener() {
		
		            @Override
		            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
		        	
		            testCondition = arg2 + 1;
		
		            dialog.dismiss();
		            // The step is set to STATUS_WORKCOMPLETE before the message is posted, so the
		            // handler's updateView draws the finished result.
		            mHandleStep = STATUS_WORKCOMPLETE;
		            // The condition must be written into recordGot before it is saved. MESSAGE_TESTCONDITION_SELECTED
		            // is posted even when storage is off and nothing is saved.
		            mDataManager.pushTestCondition(testCondition, recordGot);
    	        	if(mDataManager.getStorageStatus()){/*开启历史纪录*/
    	        		CysaRenLog.d(TAG, "save record");
    	 	            mDataManager.saveRecord(myDataType, recordGot, 0);
    	            	mDataManager.saveTrend(myDataType, recordGot, 0);	            	   
    	            }
    	            mHandler.obtainMessage(MainActivity.MESSAGE_TESTCONDITION_SELECTED).sendToTarget();
		       
		           }
		          },
		          new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {		
						if(mConnectService.getState() == ConnectService.STATE_CONNECTED && 
				    		mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_TEMP)
				    		mHandleStep = STATUS_READY;
				    	else
				    		mHandleStep = STATUS_IDLE;
						// Redraws for the step chosen above. The result in recordGot is not saved
						// on this path.
						updateView();
					}       	    	 
	    	     }
		);
    }

}

/*
 * Runs blood pressure measurements on a device reached through a bound UART service and a bound
 * connection service, and shows their status, results, a table of recent records and two trend
 * charts. Device commands arrive in BPMCallback, which moves mHandleStep through the STATUS_*
 * steps, stores the measured values and posts MESSAGE_WORK_STATE messages to mHandler. mHandler
 * then redraws with updateView and saves results. Continuous records are saved at once, while spot
 * records are saved only after a test condition is picked. Continuous mode, its interval and its
 * alarm limits live in the AUTO_TEST_CONFIG preferences and are announced with the
 * BPM_AUTO_TEST_CHANGED broadcast, which this activity's own receiver turns into a mode switch and
 * a measurement start. Both services are bound in onCreate, and the start button stays unclickable
 * until the UART service connects.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BPMActivity extends Activity{
	/**
	 * Steps of the measurement state machine held in mHandleStep. The values also travel as arg2
	 * of EXTRA_STATE_CHANGE messages, where the handler compares the step that was left against
	 * STATUS_STARTING.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_READY = 1;
	public static final int STATUS_STARTING = 2;
	public static final int STATUS_WORKING = 3;
	public static final int STATUS_SELECTCONDITION = 4;
	public static final int STATUS_WORKCOMPLETE = 5;
	public static final int STATUS_STOPPING = 6;
	public static final int STATUS_ERROR = 7;
	/**
	 * Written by BPMCallback, mHandler, the button and dialog listeners, the broadcast receiver
	 * and the UART service connection. updateView chooses what to draw from it.
	 */
	private int mHandleStep = STATUS_IDLE;
	private final static String TAG = " BPMActivity";
	private UartHandleService mUartHandleService = null;
	private ConnectService mConnectService = null;
	private DataManager mDataManager = null;
	private RecordUploaded mRecordUploaded = null;
	private TextView mTxtStatus, mTxtDetail;
	private Button uploadBtn, mBtnS2, mBtnSpot, mBtnContinue;
	private ImageView mImgGuide;
	private boolean exitAfterStop = false;
	/**
	 * Latest results and instantaneous cuff pressure. cur_p is reset to 0 on each start so the
	 * working view shows 0 until the first instantaneous reading; getDetailString is given -1
	 * instead when a full result must be shown.
	 */
	private int SBP, DBP, pulse, cur_p;
	private int errCode;
	private Time measureTime = new Time();
	private TrendWidget mBPTrend, mPlsTrend;
	private boolean moved = false;
	/**
	 * True while continuous testing is on. Set by the interval dialog's OK button and cleared by
	 * clearBPMAutoTest; it switches button labels, the alert menu item, the warning limits and
	 * what the back key does.
	 */
	private boolean durativeTest = false;
	/**
	 * While true, updateView only refreshes the title, so a history record or finished result
	 * stays in the detail text until the start button or back key clears it.
	 */
	private boolean historyView = false;
	/**
	 * Set for the duration of updateLastRecord so table cell clicks are ignored while the rows are
	 * being rewritten.
	 */
	private boolean tableLoading = false;
	/**
	 * Holds the last result record from the device until it is tagged with a test condition and
	 * saved, which for spot tests happens only after the user answers the condition dialog.
	 */
	private byte[] recordGot = new byte[19];
	
	/**
	 * Action sent by BPMAUtoTestSet and clearBPMAutoTest and received by this activity's own
	 * receiver, which switches the data type and starts or stops continuous testing.
	 */
	public static final String BPM_AUTO_TEST_CHANGED = "BPM_AUTO_TEST_CHANGED";
	
	/**
	 * Preference file name followed by its keys. AUTO_TEST_ENABLE is stored as int 1 or 0 in
	 * preferences but sent as a boolean extra in the broadcast.
	 */
	public static final String AUTO_TEST_CONFIG = "AUTO_TEST_CONFIG";
	public static final String AUTO_TEST_ENABLE = "BPM_AUTO_TEST_ENABLE";
	public static final String AUTO_TEST_TIME = "BPM_AUTO_TEST_TIME";
	public static final String AUTO_SBPALERT_ENABLE = "AUTO_SBPALERT_ENABLE";
	public static final String AUTO_SBPALERT_MIN = "AUTO_SBPALERT_MIN";
	public static final String AUTO_SBPALERT_MAX = "AUTO_SBPALERT_MAX";
	public static final String AUTO_DBPALERT_ENABLE = "AUTO_DBPALERT_ENABLE";
	public static final String AUTO_DBPALERT_MIN = "AUTO_DBPALERT_MIN";
	public static final String AUTO_DBPALERT_MAX = "AUTO_DBPALERT_MAX";
	public static final String AUTO_PLSALERT_ENABLE = "AUTO_PLSALERT_ENABLE";
	public static final String AUTO_PLSALERT_MIN = "AUTO_PLSALERT_MIN";
	public static final String AUTO_PLSALERT_MAX = "AUTO_PLSALERT_MAX";
	
	
	private EditText autoTestEdit;
	private EditText sbpMinEdit;
	private EditText sbpMaxEdit;
	private EditText dbpMinEdit;
	private EditText dbpMaxEdit;
	private EditText plsMinEdit;
	private EditText plsMaxEdit;
	private CheckBox sbpWCheck;
	private CheckBox dbpWCheck;
	private CheckBox plsWCheck;
	
	/**
	 * Trend chart settings: the BP chart draws two series (SBP at item 0, DBP at item 1) over 0 to
	 * 300, and the pulse chart one series over 0 to 200; span and per-page values go to
	 * TrendWidget.setParameters as they are.
	 */
	private final static int TREND_CNT_PLS = 1;
	private final static int TREND_SBP_INDEX = 0;
	private final static int TREND_DBP_INDEX = 1;
	private final static int TREND_PLS_INDEX = 0;
	private final static int TREND_SPAN_PLS = 10;
	private final static int TREND_SPAN_BP = 20;
	private final static int TREND_MAX_PLS = 200;
	private final static int TREND_MIN_PLS = 0;
	private final static int TREND_MIN_BP = 0;
	private final static int TREND_MAX_BP = 300;
	private final static int TREND_CNT_BP = 2;
	private final static int TREND_PER_PAGE = 5;
	/**
	 * Each chart has its own index (used in 1-hour mode) and time window (used in other modes), so
	 * paging one chart does not move the other.
	 */
	private DataManager.Index mTrendBpIndex;
	private DataManager.Index mTrendPlsIndex;
	private DataManager.TimeDuration mTrendBpDurat, mTrendPlsDurat;
	private Spinner mBpSpinner , mPlsSpinner;
	/**
	 * Selects which record set is read, saved and charted: spot by default and after the spot
	 * button, continuous after BPM_AUTO_TEST_CHANGED with durativeTest set.
	 */
	private int myDataType = DataManager.MEDICARE_DATA_TYPE_BPMSPOT;
	
	/**
	 * Set in onPause and cleared in onResume; both showToast overloads do nothing while it is
	 * true.
	 */
	private boolean isPause = false;
	private Toast mToast;
	/**
	 * Reuses one Toast object, creating it on first use and afterwards only replacing its text,
	 * and places it at the top with a 220 pixel vertical offset.
	 */
	public void showToast(int msg){
		if(isPause == false){
			if(mToast == null){
				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(msg);
			}
			mToast.setGravity(Gravity.TOP, 0, 220);
			mToast.show();	
		}
	}
	
	/**
	 * Same as the resource-id overload but takes literal text; both share mToast, so a later call
	 * replaces the text of an earlier one.
	 */
	public void showToast(String msg){
		if(isPause == false){
			if(mToast == null){
				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			}else{
				mToast.setText(msg);
			}
			mToast.setGravity(Gravity.TOP, 0, 220);
			mToast.show();	
		}
	}
	
	public void cancelToast(){
		if(mToast != null){
			mToast.cancel();
		}
	}
	
	/**
	 * Placeholder text with dashes for SBP, DBP and pulse; showInvalidDetail uses it while the
	 * device is idle or ready.
	 */
	public String getInvalidDetailString(){
		String str = "";
		str += getString(R.string.app_resultSBP) + "--- " + getString(R.string.app_PresUnit) + "\r\n";
		str += getString(R.string.app_resultDBP) + "--- " + getString(R.string.app_PresUnit) + "\r\n";
		str += getString(R.string.app_resultPulse) + "--- " + getString(R.string.app_PulseUnit);
		return str;
	}
	
	/**
	 * Picks one of three layouts: an error message when succ is false, the instantaneous pressure
	 * when cur_p is 0 or more, otherwise the full result with its time. Example: succ false with
	 * errCode 3 gives err_noPulse; succ true with cur_p 85 gives the current-pressure text with
	 * 85; cur_p -1 gives the three values and the time from t, which must then be non-null.
	 */
	public String getDetailString(int SBP, int DBP, int pulse, int cur_p, boolean succ, int errCode, Time t){
		String str = "";
		if(succ == false)
		{
			Integer[] errShowTextId = {
				R.string.err_unkown,
				R.string.err_chargeFailed,
				R.string.err_chargeOver,
				R.string.err_noPulse,
				R.string.err_Noise,
				R.string.err_ResultWrong,
			};
			// Any code outside the six table entries falls back to entry 0, err_unkown; for
			// example errCode 9 or -1 both show the unknown error.
			if((errCode < 0) || (errCode >= errShowTextId.length)){
				errCode = 0;
			}
			str = getString(errShowTextId[errCode]);
		}
		else if(cur_p >= 0)
		{
			str = getString(R.string.app_Cur_p) + "\r\n" + cur_p + " " + getString(R.string.app_PresUnit) + "\r\n";
		}else{
			str += getString(R.string.app_resultSBP) + SBP + " " + getString(R.string.app_PresUnit) + "\r\n";
			str += getString(R.string.app_resultDBP) + DBP + " " + getString(R.string.app_PresUnit) + "\r\n";
			str += getString(R.string.app_resultPulse) + pulse + " " + getString(R.string.app_PulseUnit) + "\r\n";
			// Time.month counts from 0, so 1 is added to print a calendar month, e.g. month 0
			// prints 01.
			str += String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d",
					t.hour, t.minute, t.second,t.year,t.month+1,t.monthDay);
		}
		
		return str;
	}
	
	/**
	 * Items DATE_Y to TIME_S are year, month, day, hour, minute and second. Items BPM_SBP, BPM_DBP
	 * and BPM_PULSE are SBP, DBP and pulse.
	 */
	public String getDetailString(byte[] record){
		String str = "";
		str += getString(R.string.app_resultSBP) + (int)mDataManager.getValue(DataManager.BPM_SBP,record) + " " + getString(R.string.app_PresUnit) + "\r\n";
		str += getString(R.string.app_resultDBP) + (int)mDataManager.getValue(DataManager.BPM_DBP,record) + " " + getString(R.string.app_PresUnit) + "\r\n";
		str += getString(R.string.app_resultPulse) + (int)mDataManager.getValue(DataManager.BPM_PULSE,record) + " " + getString(R.string.app_PulseUnit) + "\r\n";
		// Unlike the Time overload, the stored month is printed exactly as getValue returns it,
		// with no offset added.
		str += String.format("\r\n%02d:%02d:%02d  %04d/%02d/%02d",
				(int)mDataManager.getValue(DataManager.TIME_H,record),
				(int)mDataManager.getValue(DataManager.TIME_M,record),
				(int)mDataManager.getValue(DataManager.TIME_S,record),
				(int)mDataManager.getValue(DataManager.DATE_Y,record),
				(int)mDataManager.getValue(DataManager.DATE_M,record),
				(int)mDataManager.getValue(DataManager.DATE_D,record));
		return str;
	}
	
	/**
	 * Writes synthetic records for the current data type into both the record store and the trend
	 * store. Byte 0 is set to 7, byte 1 to the low 8 bits of the year, bytes 2 to 4 to month, day
	 * and hour, bytes 8-9 and 10-11 to SBP and DBP high byte first, and byte 12 to pulse. Values
	 * rise by 1 per record until SBP reaches 145, then fall until 120. The total counter stops the
	 * nested loops after 10 records, so the run covers hours 0 to 9 of month 0 day 1, with SBP 120
	 * to 129.
	 */
	protected void dummyTrend(){
		int year = 2013;
		int sbp = 120;
		int dbp = 80;
		byte pls = 60;
		boolean inc = true;
		byte month, day, hour;
		byte[] monthDay = {31,28,31,30,31,30,31,31,30,31,30,31};
		byte[] dummy = new byte[19];
		dummy[1] = (byte) (year);
		dummy[5] = 0;
		dummy[6] = 0;
		dummy[0] = 7;
		int count = 1;
		int total = 0;
		for(month = 0;month < 12;month ++){
			dummy[2] = month;
			for(day = 1;day <= monthDay[month];day ++){
				dummy[3] = day;
				// One record per hour; count is only logged.
				for(hour = 0;hour < 24;hour ++){
					CysaRenLog.d("dummyTrend","count="+count);
					count++;
					dummy[4] = hour;
					
					dummy[8] = (byte) (sbp >> 8);
					dummy[9] = (byte) sbp;
							
					dummy[10] = (byte) (dbp >> 8);
					dummy[11] = (byte) dbp;
					
					dummy[12] = pls;
					mDataManager.saveRecord(myDataType, dummy, 0);
					mDataManager.saveTrend(myDataType,dummy, 0);
					// Up/down ramp: inc flips at SBP 145 going up and at 120 going down, moving
					// DBP and pulse in step with SBP.
					if(inc){
						sbp++;
						dbp++;
						pls++;
						if(sbp >= 145){
							inc = false;
						}
					}else{
						sbp--;
						dbp--;
						pls--;
						if(sbp <= 120){
							inc = true;
						}
					}	
					total++;
					if(total >= 10){
						break;
					}
				}
				// Setting day to 31 ends the day loop in every month, since the following
				// increment makes it 32, which exceeds every entry of monthDay.
				if(total >= 10){
					day  = 31;
				}
			}
			if(total >= 10){
				break;
			}
		}
	}
	
	/**
	 * Posts one fixed record to mHandler with a 10000 ms delay, so it runs on the handler's
	 * thread. The bytes follow the dummyTrend layout with SBP 135, DBP 89 and pulse 72, and the
	 * record is saved to both the record store and the trend store.
	 */
	public void dummyNewRecord(){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				CysaRenLog.d("CysaRen","dTimerTask");
				byte[] dummy = new byte[19];
				dummy[0] = 7;
				dummy[1] = (byte) (2013);
				dummy[2] = 1;
				dummy[3] = 1;
				dummy[4] = 10;
				dummy[5] = 0;
				dummy[6] = 0;
				dummy[8] = 0;
				dummy[9] = (byte) 135;
				dummy[10] = 0;
				dummy[11] = (byte) 89;
				dummy[12] = 72;
				mDataManager.saveRecord(myDataType, dummy, 0);
				mDataManager.saveTrend(myDataType,dummy, 0);	
			}
		}, 10000);
	}
	/**
	 * Asks TrendLoader for the full index range and time span of the current data type and builds
	 * separate Index and TimeDuration objects for the BP and pulse charts from them. Calling this
	 * throws away any paging done on either chart.
	 */
	private void getStartAndEndIndex(){
		DataManager.Index idx = TrendLoader.getStartAndEndIndex(mDataManager, myDataType);
		DataManager.TimeDuration durat = TrendLoader.getStartAndEndDurat(mDataManager, myDataType);

		mTrendBpDurat = mDataManager.new TimeDuration(durat);
		mTrendPlsDurat = mDataManager.new TimeDuration(durat);
		
		mTrendBpIndex = mDataManager.new Index(idx);
		mTrendPlsIndex = mDataManager.new Index(idx);
	}
	
	/**
	 * Configures both trend widgets and their mode spinners. The spinners share one adapter and
	 * the onSelected listener, and both widgets share onTrendTouchCallback; those listeners tell
	 * the charts apart by view id.
	 */
	private void initTrendView(){
		mBPTrend = (TrendWidget) findViewById(R.id.bpm_BPTrend);
		mBPTrend.setParameters(TREND_CNT_BP, TREND_MAX_BP, TREND_MIN_BP,
				TREND_SPAN_BP, TREND_PER_PAGE);
		mBPTrend.setResColors(new int[] { R.color.SteelBlue,
				R.color.LightSkyBlue });
		mBPTrend.setDescriptor(new String[] { getString(R.string.trend_SBP),
				getString(R.string.trend_DBP) });
		mBPTrend.setDotResColor(R.color.bantouming3);
		mBPTrend.setTouchCallback(onTrendTouchCallback);
		
		mPlsTrend = (TrendWidget) findViewById(R.id.bpm_PlsTrend);
		mPlsTrend.setParameters(TREND_CNT_PLS, TREND_MAX_PLS, TREND_MIN_PLS,
				TREND_SPAN_PLS, TREND_PER_PAGE);
		mPlsTrend.setResColors(new int[] { R.color.SteelBlue });
		mPlsTrend.setDescriptor(new String[] { getString(R.string.trend_PLS)});
		mPlsTrend.setDotResColor(R.color.bantouming3);
		mPlsTrend.setTouchCallback(onTrendTouchCallback);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.trendspinnerarray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mBpSpinner = (Spinner) findViewById(R.id.bpm_spinnerBpTrend);
		mBpSpinner.setAdapter(adapter);
		mBpSpinner.setOnItemSelectedListener(onSelected);
		
		mPlsSpinner = (Spinner) findViewById(R.id.bpm_spinnerPlsTrend);
		mPlsSpinner.setAdapter(adapter);
		mPlsSpinner.setOnItemSelectedListener(onSelected);
	}
	
	/**
	 * Reloads both charts from the full data range in each chart's current mode. 1-hour mode loads
	 * by record index; other modes first fit the time span to the mode and the widget's frame
	 * count with adjustDurat2CurrMode and keep the fitted span for later paging.
	 */
	private void trendReload(){
		getStartAndEndIndex();
		byte[] dataItems = new byte[TREND_CNT_BP];

		mBPTrend.clearTrend();
		// SBP and DBP value items
		dataItems[TREND_SBP_INDEX] = DataManager.BPM_SBP;
		dataItems[TREND_DBP_INDEX] = DataManager.BPM_DBP;
		// TREND_MODE_1HOUR pages by record index instead of by time
		if (mBPTrend.getMode() == TrendWidget.TREND_MODE_1HOUR) {
			TrendLoader.trendLoadBy1Hour(mBPTrend, mDataManager, myDataType,
					dataItems, mTrendBpIndex);
		} else {
			mTrendBpDurat = TrendLoader.adjustDurat2CurrMode(mDataManager,
					myDataType, mBPTrend.getMode(), mBPTrend.getMaxFrames(),
					mTrendBpDurat);
			TrendLoader.trendLoad(mBPTrend, mDataManager, myDataType,
					dataItems, mTrendBpDurat);
		}

		mPlsTrend.clearTrend();
		dataItems = new byte[TREND_CNT_PLS];
		dataItems[TREND_PLS_INDEX] = DataManager.BPM_PULSE;
		if (mPlsTrend.getMode() == TrendWidget.TREND_MODE_1HOUR) {
			TrendLoader.trendLoadBy1Hour(mPlsTrend, mDataManager, myDataType,
					dataItems, mTrendPlsIndex);
		} else {
			mTrendPlsDurat = TrendLoader.adjustDurat2CurrMode(mDataManager,
					myDataType, mPlsTrend.getMode(),
					mPlsTrend.getMaxFrames(), mTrendPlsDurat);
			TrendLoader.trendLoad(mPlsTrend, mDataManager, myDataType,
					dataItems, mTrendPlsDurat);
		}
	}
	
	/**
	 * Switches between the guide screen (guide image and guide buttons) and the measurement screen
	 * (scroll view and start buttons). isGuideShow reads this back from the guide image's
	 * visibility.
	 */
	private void guideShow(boolean show){
		if(show){
			mImgGuide.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.INVISIBLE);
			findViewById(R.id.bpm_startBtnLayout).setVisibility(View.INVISIBLE);
			findViewById(R.id.bpm_guideBtnLayout).setVisibility(View.VISIBLE);
		}else{
			mImgGuide.setVisibility(View.INVISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
			findViewById(R.id.bpm_startBtnLayout).setVisibility(View.VISIBLE);
			// The guide button layout is GONE rather than INVISIBLE, so it takes no space on the
			// measurement screen.
			findViewById(R.id.bpm_guideBtnLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows record 0 of the current type with the upload button pointed at index 0, or the
	 * no-record text with the button hidden and the index set to -1 when the read fails.
	 */
	private void showNewestRecord(){
		byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
		if(mDataManager.readRecord(myDataType,0, record, 0)){
			mTxtDetail.setText(getDetailString(record));
			showUploadBtn(true,0);
		}else{
			mTxtDetail.setText(getString(R.string.app_noRecord));
			showUploadBtn(false,-1);
		}
	}
	
	private void showInvalidDetail(){
		mTxtDetail.setText(getInvalidDetailString());
		showUploadBtn(false,-1);
	}
	
	/**
	 * Redraws the start button label, status, detail text and upload button from mHandleStep. In
	 * continuous mode the button reads cancel in every step, because it then opens the stop
	 * dialog.
	 */
	private void updateView(){
		if(historyView){
			updateTitle(false);
			return;
		}
		switch(mHandleStep){
		case STATUS_IDLE:
			if(durativeTest){
				mBtnS2.setText(R.string.app_cancel);
			}else{
				mBtnS2.setText(R.string.app_start);
			}
			showInvalidDetail();
			// In the idle step the status line reflects the connection state; connection states
			// not listed here leave the previous text.
			switch(mConnectService.getState()){
			case ConnectService.STATE_DISENABLE:
				mTxtStatus.setText(getString(R.string.app_btDisable));
				break;
			case ConnectService.STATE_CONNECTED:
				mTxtStatus.setText(getString(R.string.app_deviceIdle));
				break;
			case ConnectService.STATE_CONNECTFAILED:
				mTxtStatus.setText(mConnectService.getCurDevName() + " " + getString(R.string.app_connectfailed));
				break;
			case ConnectService.STATE_NONE:
				mTxtStatus.setText(getString(R.string.app_nodevice));
				break;
			case ConnectService.STATE_DISCONNECTED:
				mTxtStatus.setText(mConnectService.getCurDevName() + " " + getString(R.string.app_disconnected));
				break;
			}
			break;
		case STATUS_READY:
			if(durativeTest){
				mBtnS2.setText(R.string.app_cancel);
			}else{
				mBtnS2.setText(R.string.app_start);
			}
			showInvalidDetail();
			mTxtStatus.setText(R.string.app_deviceReady);
			break;
		case STATUS_STARTING:
			if(durativeTest){
				mBtnS2.setText(R.string.app_cancel);
			}else{
				mBtnS2.setText(R.string.app_start);
			}
			showUploadBtn(false,-1);
			mTxtStatus.setText(R.string.app_starting);
			break;
		case STATUS_WORKING:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_working);
			showUploadBtn(false,-1);
			// cur_p is 0 or more here, so getDetailString takes its instantaneous-pressure branch.
			mTxtDetail.setText(getDetailString(0,0,0,cur_p,true,0,null));
			break;
		case STATUS_SELECTCONDITION:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_working);
			showUploadBtn(false,-1);
			mTxtDetail.setText(R.string.app_selectTestCondition);
			break;
		// In spot mode this branch also moves the step to STATUS_READY and turns on historyView,
		// so the result stays on screen and the next updateView call only refreshes the title
		// until the start button or back key clears historyView.
		case STATUS_WORKCOMPLETE:
			updateTitle(false);
			if(durativeTest){
				mBtnS2.setText(R.string.app_cancel);
			}else{
				mBtnS2.setText(R.string.app_back);
				mHandleStep = STATUS_READY;
				historyView = true;
			}
			mTxtStatus.setText(R.string.app_viewRecord);
			// -1 selects the full-result layout, timed by measureTime, which BPMCallback set when
			// the result arrived.
			mTxtDetail.setText(getDetailString(SBP,DBP,pulse,-1,true,0,measureTime));
			// Only spot records (MEDICARE_DATA_TYPE_BPMSPOT) can be uploaded from here.
			if(myDataType == DataManager.MEDICARE_DATA_TYPE_BPMSPOT){
				showUploadBtn(true,0);
			}else{
				showUploadBtn(false,-1);
			}
			break;
		case STATUS_STOPPING:
			updateTitle(false);
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_stopping_ex);
			showUploadBtn(false,-1);
			break;
		case STATUS_ERROR:
			updateTitle(false);
			mTxtStatus.setText(R.string.app_Failed);
			if(durativeTest){
				mBtnS2.setText(R.string.app_cancel);
			}else{
				mBtnS2.setText(R.string.app_start);
			}
			mTxtDetail.setText(getDetailString(0,0,0,-1,false,errCode,null));
			showUploadBtn(false,-1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages are
	 * handled on that thread's looper. BPMCallback, the service connections, the record listener
	 * and the upload listener send messages here instead of touching views themselves.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			CysaRenLog.d("CysaRen" + TAG, "Received Message " + msg.what + "\narg1 " + msg.arg1 + "\narg2 " + msg.arg2);
			switch(msg.what){
			case MainActivity.MESSAGE_CONNECT_STATE:
				// Only a disconnect or a disabled adapter forces the idle step; other connection
				// changes are left to the work-state messages.
				switch(mConnectService.getState()){
				case ConnectService.STATE_DISCONNECTED:
				case ConnectService.STATE_DISENABLE:
					mHandleStep = STATUS_IDLE;
					updateView();
					break;
				}
				break;
			// Of the MESSAGE_WORK_STATE sub-codes, BPMCallback sends EXTRA_STATE_CHANGE for state changes,
			// EXTRA_MEASURE_RESULT for a result, EXTRA_MEASURE_INSTANTANEOUS for instantaneous pressure, EXTRA_MEASURE_TESTFAIL for a failure.
			case MainActivity.MESSAGE_WORK_STATE:
				switch(msg.arg1){
				// The callback is pushed or popped only when the found or lost device (arg2) is
				// MEDICARE_DEVICE_TYPE_BPM, while a lost device of any type resets the step to
				// idle.
				case UartHandleService.EXTRA_DEVICE_FOUND:
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BPM){
						mUartHandleService.pushCallback(mCallback);
					}
					break;
				case UartHandleService.EXTRA_DEVICE_LOST:
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BPM){
						mUartHandleService.popCallback();
					}
					mHandleStep = STATUS_IDLE;
					updateView();
					updateTitle(false);
					break;
				case UartHandleService.EXTRA_STATE_CHANGE:
					// The device confirmed a start that was asked for (arg2 is the step it left),
					// so any pending dialog is dismissed and history display ends.
					if(msg.arg2 == STATUS_STARTING){
						historyView = false;
						if(dialog != null){
							dialog.dismiss();
						}						
					}
					updateView();
					break;
				case UartHandleService.EXTRA_ACTIVITY_EXIT:
					finish();
					break;
				case UartHandleService.EXTRA_MEASURE_RESULT:
					// spot measurements ask for the test condition before saving
					if(myDataType != DataManager.MEDICARE_DATA_TYPE_BPM){
						mHandleStep = STATUS_SELECTCONDITION;
						updateView();
						SelectTestConditionAfterResult();
					}else{
						// Continuous results are tagged with whatever testCondition holds (0 until
						// a condition dialog has been answered) and saved at once, without asking.
						mHandleStep = STATUS_WORKCOMPLETE;
						mDataManager.pushTestCondition(testCondition,recordGot);
						if(mDataManager.getStorageStatus()){
							mDataManager.saveRecord(myDataType, recordGot, 0);	
							mDataManager.saveTrend(myDataType,recordGot, 0);
							// The per-time trend file gets four bytes: SBP, DBP and pulse each cut
							// to their low 8 bits (SBP 135 is stored as 0x87), then a 0.
							String customerTrendFilePath = mDataManager.getCustomerTrendBinFile(myDataType,measureTime);
							if(customerTrendFilePath != null){
								byte[] custrenddat = new byte[4];
								custrenddat[0] = (byte) SBP;
								custrenddat[1] = (byte) DBP;
								custrenddat[2] = (byte) pulse;
								custrenddat[3] = 0;
								mDataManager.saveCustomerTrendBinFile(customerTrendFilePath, custrenddat);
							}
							
						}
						// Charts are reloaded only once both widgets are ready; otherwise only the
						// ranges are refreshed so the first spinner-driven load sees the new
						// record.
						if(mBPTrend.isReady() && mPlsTrend.isReady()){
							trendReload();
						}else{
							getStartAndEndIndex();
						}
						updateView();
						showUploadBtn(false,-1);
						checkWarning();
					}
					break;
				case UartHandleService.EXTRA_MEASURE_INSTANTANEOUS:
					updateView();
					break;
				case UartHandleService.EXTRA_MEASURE_TESTFAIL:
					updateView();
					break;
				}
				// After each work-state message, autoTestRuning is cleared unless a measurement is
				// starting, running or stopping.
				if(mHandleStep != STATUS_STARTING &&
						mHandleStep != STATUS_WORKING &&
								mHandleStep != STATUS_STOPPING){
					autoTestRuning = false;
				}
				break;
			// MESSAGE_TESTCONDITION_SELECTED follows a spot result that was saved after the user picked a condition.
			case MainActivity.MESSAGE_TESTCONDITION_SELECTED:
				mHandleStep = STATUS_WORKCOMPLETE;
				if(mBPTrend.isReady() && mPlsTrend.isReady())
					trendReload();
				else
					getStartAndEndIndex();
				updateView();
				if(myDataType == DataManager.MEDICARE_DATA_TYPE_BPMSPOT){
					showUploadBtn(true,0);
				}else{
					showUploadBtn(false,-1);
				}
				checkWarning();
				break;
			// Redraw request posted by onCursorGrab with the widget as msg.obj.
			case MainActivity.MESSAG_UPDATE_TRENDWIDGET:
				((TrendWidget)msg.obj).update();
				break;
			// Sent by the wait-for-ready threads started in onCreate with the spinner as msg.obj;
			// selecting position 4 makes onSelected load that chart in mode 5.
			case MainActivity.MESSAGE_TRENDWIDGET_READY:
				Spinner spinner = (Spinner) msg.obj;
				spinner.setSelection(4);
				break;
			case MainActivity.RECORD_CHANGE_HANDLE_MSG:
				updateLastRecord();
				break;
			case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
				updateLastRecord();
				break;
			}
		}
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.clear();		
		getMenuInflater().inflate(R.menu.activity_bpm, menu);
		if(durativeTest == false){
			menu.removeItem(R.id.menu_BPMAlert);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.menu_BPMhistory:
			if(mDataManager.getStorageStatus()){
				SelectDataTypeBeforeHistoryView();
			}
			break;
		case R.id.menu_BPMAlert:
			BPMDurativeTestAlarmSet();
			break;
		}
		return true;
	}
	
	
	private Dialog dialogDurativeTestAlarmSet = null;
	/**
	 * Opens the continuous-mode alarm dialog, filled from preferences with defaults of SBP 100 to
	 * 140, DBP 60 to 90 and pulse 60 to 100, each check disabled. OK writes all nine values back;
	 * checkWarning reads them only while durativeTest is set.
	 */
	private void BPMDurativeTestAlarmSet(){
		boolean sbpWEnable, dbpWEnable, plsWEnable;
		int sbpMin, sbpMax, dbpMin, dbpMax, plsMin, plsMax;
		SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG,0);
		sbpWEnable = shps.getBoolean(AUTO_SBPALERT_ENABLE, false);
		dbpWEnable = shps.getBoolean(AUTO_DBPALERT_ENABLE, false);
		plsWEnable = shps.getBoolean(AUTO_PLSALERT_ENABLE, false);
		sbpMin = shps.getInt(AUTO_SBPALERT_MIN, 100);
		sbpMax = shps.getInt(AUTO_SBPALERT_MAX, 140);
		dbpMin = shps.getInt(AUTO_DBPALERT_MIN, 60);
		dbpMax = shps.getInt(AUTO_DBPALERT_MAX, 90);
		plsMin = shps.getInt(AUTO_PLSALERT_MIN, 60);
		plsMax = shps.getInt(AUTO_PLSALERT_MAX, 100);

		LayoutInflater inflater = LayoutInflater.from(BPMActivity.this);
		View view = inflater.inflate(R.layout.bpm_durativetest_alarm_set, null);
		
		sbpWCheck = (CheckBox) view.findViewById(R.id.sbpAlertEnable);
		sbpMinEdit = (EditText) view.findViewById(R.id.eTxtPressureSBPMin);
		sbpMaxEdit = (EditText) view.findViewById(R.id.eTxtPressureSBPMax);
		
		dbpWCheck = (CheckBox) view.findViewById(R.id.dbpAlertEnable);
		dbpMinEdit = (EditText) view.findViewById(R.id.eTxtPressureDBPMin);
		dbpMaxEdit = (EditText) view.findViewById(R.id.eTxtPressureDBPMax);
		
		plsWCheck = (CheckBox) view.findViewById(R.id.plsAlertEnable);
		plsMinEdit = (EditText) view.findViewById(R.id.eTxtPulseMin);
		plsMaxEdit = (EditText) view.findViewById(R.id.eTxtPulseMax);
		
		sbpWCheck.setChecked(sbpWEnable);
		sbpMinEdit.setText(""+sbpMin);
		// Puts the cursor after the filled-in number so typing continues from the end; the same
		// step follows every field.
		Editable etext = sbpMinEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
		sbpMaxEdit.setText(""+sbpMax);
		etext = sbpMaxEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
        
        
        dbpWCheck.setChecked(dbpWEnable);
		dbpMinEdit.setText(""+dbpMin);
		etext = dbpMinEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
		dbpMaxEdit.setText(""+dbpMax);
		etext = dbpMaxEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
        
        plsWCheck.setChecked(plsWEnable);
		plsMinEdit.setText(""+plsMin);
		etext = plsMinEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
		plsMaxEdit.setText(""+plsMax);
		etext = plsMaxEdit.getText();   
        if (etext instanceof Spannable) {   
            Spannable spanText = (Spannable)etext;   
            Selection.setSelection(spanText, etext.length());   
        }   
		Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						boolean sbpWEnable, dbpWEnable, plsWEnable;
						int sbpMin, sbpMax, dbpMin, dbpMax, plsMin, plsMax;
						
						sbpWEnable = sbpWCheck.isChecked();
						dbpWEnable = dbpWCheck.isChecked();
						plsWEnable = plsWCheck.isChecked();
						
						// Parsed values are stored as they come from TypeCast; checkWarning
						// compares results against them directly.
						sbpMin = TypeCast.CharSequence2Int(sbpMinEdit.getText());
						sbpMax = TypeCast.CharSequence2Int(sbpMaxEdit.getText());
						dbpMin = TypeCast.CharSequence2Int(dbpMinEdit.getText());
						dbpMax = TypeCast.CharSequence2Int(dbpMaxEdit.getText());
						plsMin = TypeCast.CharSequence2Int(plsMinEdit.getText());
						plsMax = TypeCast.CharSequence2Int(plsMaxEdit.getText());
						
						SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG,0);
						SharedPreferences.Editor e = shps.edit();
						e.putBoolean(AUTO_SBPALERT_ENABLE, sbpWEnable);
						e.putBoolean(AUTO_DBPALERT_ENABLE, dbpWEnable);
						e.putBoolean(AUTO_PLSALERT_ENABLE, plsWEnable);
						e.putInt(AUTO_SBPALERT_MIN, sbpMin);
						e.putInt(AUTO_SBPALERT_MAX, sbpMax);
						e.putInt(AUTO_DBPALERT_MIN, dbpMin);
						e.putInt(AUTO_DBPALERT_MAX, dbpMax);
						e.putInt(AUTO_PLSALERT_MIN, plsMin);
						e.putInt(AUTO_PLSALERT_MAX, plsMax);
						// commit writes synchronously, so a checkWarning that runs after the
						// dialog closes sees the new limits.
						e.commit();
						
						dialogDurativeTestAlarmSet.dismiss();
					}
				});
		Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialogDurativeTestAlarmSet.dismiss();
					}
				});
		dialogDurativeTestAlarmSet = new Dialog(BPMActivity.this, R.style.Dialog);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogDurativeTestAlarmSet.setCanceledOnTouchOutside(false);
		
		dialogDurativeTestAlarmSet.show();
		dialogDurativeTestAlarmSet.addContentView(view, params);
	}
	
	private Dialog dialogSetAutoTest = null;
	/**
	 * Opens the continuous-test interval dialog, prefilled with the stored interval or 1. A valid
	 * OK turns on durativeTest, stores enable 1 and the interval, broadcasts BPM_AUTO_TEST_CHANGED
	 * and shows the measurement screen; the receiver then switches to continuous records and
	 * starts a measurement.
	 */
	private void BPMAUtoTestSet() {
		int time = 1;
		SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG, 0);
		time = shps.getInt(AUTO_TEST_TIME, 1);
		LayoutInflater inflater = LayoutInflater.from(BPMActivity.this);
		View view = inflater.inflate(R.layout.bpmautotestset, null);
		autoTestEdit = (EditText) view.findViewById(R.id.autoTimeSpacEditText);
		autoTestEdit.setText("" + time);
		Editable etext = autoTestEdit.getText();
		if (etext instanceof Spannable) {
			Spannable spanText = (Spannable) etext;
			Selection.setSelection(spanText, etext.length());
		}
		Button positiveButton = (Button) view
				.findViewById(R.id.positiveButton);
		positiveButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						int time;
						try {
							time = Integer.parseInt(autoTestEdit.getText()
									.toString());
						} catch (NumberFormatException e) {
							// empty or unparsable input counts as invalid
							time = 0;
						}
						// Zero, negative, empty or non-numeric input keeps the dialog open with a
						// toast; for example "abc" becomes 0 and "-5" stays -5, both rejected,
						// while "15" is saved.
						if (time <= 0) {
							showToast(R.string.app_bpmautotimeinvalid);
						} else {
							durativeTest = true;
							SharedPreferences shps = getSharedPreferences(
									AUTO_TEST_CONFIG, 0);
							SharedPreferences.Editor editor = shps.edit();
							editor.putInt(AUTO_TEST_ENABLE, 1);
							editor.putInt(AUTO_TEST_TIME, time);
							editor.commit();
							// The extras carry the new state; clearBPMAutoTest sends the same
							// action without extras, and the receiver acts on durativeTest rather
							// than on the extras.
							Intent intent = new Intent(BPM_AUTO_TEST_CHANGED);
							intent.putExtra(AUTO_TEST_ENABLE, true);
							intent.putExtra(AUTO_TEST_TIME, time);
							sendBroadcast(intent);
							
							dialogSetAutoTest.dismiss();
							guideShow(false);
						}
					}
				});
		Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		negativeButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialogSetAutoTest.dismiss();
					}
				});
		dialogSetAutoTest = new Dialog(BPMActivity.this, R.style.Dialog);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogSetAutoTest.setCanceledOnTouchOutside(false);

		dialogSetAutoTest.show();
		dialogSetAutoTest.addContentView(view, params);
	}
	
	/**
	 * Builds one warning line per value that lies strictly outside its limits and shows them
	 * together. Limits come from the active user with all checks on; in continuous mode they are
	 * replaced by the preference values, where each check is off unless enabled. Example with the
	 * continuous defaults and every check enabled: SBP 150, DBP 85 and pulse 55 give the SBP-high
	 * line, then a line break and the heart-rate-low line, while SBP exactly 140 raises nothing.
	 */
	private void checkWarning(){
		String warning = "";
		boolean EnterKey = false;
		
		boolean sbpWEnable=true, dbpWEnable=true, plsWEnable=true;
		float sbpMin = mDataManager.getActiveUserInfo().SBPMin;
		float sbpMax = mDataManager.getActiveUserInfo().SBPMax;
		float dbpMin = mDataManager.getActiveUserInfo().DBPMin;
		float dbpMax = mDataManager.getActiveUserInfo().DBPMax;
		int plsMin = mDataManager.getActiveUserInfo().pulseMin;
		int plsMax = mDataManager.getActiveUserInfo().pulseMax;
		
		if(durativeTest){
			SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG,0);
			sbpWEnable = shps.getBoolean(AUTO_SBPALERT_ENABLE, false);
			dbpWEnable = shps.getBoolean(AUTO_DBPALERT_ENABLE, false);
			plsWEnable = shps.getBoolean(AUTO_PLSALERT_ENABLE, false);
			sbpMin = shps.getInt(AUTO_SBPALERT_MIN, 100);
			sbpMax = shps.getInt(AUTO_SBPALERT_MAX, 140);
			dbpMin = shps.getInt(AUTO_DBPALERT_MIN, 60);
			dbpMax = shps.getInt(AUTO_DBPALERT_MAX, 90);
			plsMin = shps.getInt(AUTO_PLSALERT_MIN, 60);
			plsMax = shps.getInt(AUTO_PLSALERT_MAX, 100);
		}
		if(sbpWEnable){
			if(SBP > sbpMax){
				warning += getString(R.string.alarm_SBPH);
				EnterKey = true;
			}else if(SBP < sbpMin){
				warning += getString(R.string.alarm_SBPL);
				EnterKey = true;
			}
		}
		if(dbpWEnable){
			if(DBP > dbpMax){
				// EnterKey records that a line is already present, so a line break is added only
				// between warnings and never before the first.
				warning += (EnterKey?"\r\n":"") + getString(R.string.alarm_DBPH);
				EnterKey = true;
			}else if(DBP < dbpMin){
				warning += (EnterKey?"\r\n":"") + getString(R.string.alarm_DBPL);
				EnterKey = true;
			}
		}
		if(plsWEnable){
			if(pulse > plsMax){
				warning += (EnterKey?"\r\n":"") + getString(R.string.alarm_heartRateH);
			}else if(pulse < plsMin){
				warning += (EnterKey?"\r\n":"") + getString(R.string.alarm_heartRateL);
			}
		}
		if(!warning.equals("")){
			WarningDialog.showWarning(BPMActivity.this, warning,false);
		}
	}
	
	/**
	 * Turns continuous mode off in preferences and in durativeTest, then broadcasts the change;
	 * the receiver then switches back to spot records and shows the guide. onDestroy also calls
	 * this, so leaving the activity ends continuous testing.
	 */
	private void clearBPMAutoTest(){
		SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG,0);
		SharedPreferences.Editor editor = shps.edit();
		editor.putInt(AUTO_TEST_ENABLE, 0);
		durativeTest = false;
		editor.commit();
		Intent intent = new Intent(BPM_AUTO_TEST_CHANGED);
		sendBroadcast(intent);
	}
	
	/**
	 * Confirmation shown by the start button in continuous mode. OK sends a stop only while a
	 * measurement is starting or working, but always ends continuous mode and returns to the
	 * guide.
	 */
	private void stopConfirmDialogShow(){
		CustomDialog.Builder builder = new CustomDialog.Builder(BPMActivity.this);
		builder.setMessage(getString(R.string.app_boxExitConfirm));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(mHandleStep == STATUS_STARTING || mHandleStep == STATUS_WORKING){
							mUartHandleService.stop();
							mHandleStep = STATUS_STOPPING;
						}
						dialog.dismiss();
						clearBPMAutoTest();
						guideShow(true);
					}
				});
		builder.setNegativeButton(getString(R.string.app_cancel),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (historyView) {
				historyView = false;
				updateView();
			} else {
				if (durativeTest) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							BPMActivity.this);
					builder.setMessage(getString(R.string.app_boxExitConfirm));
					builder.setTitle(getString(R.string.app_notify));
					builder.setPositiveButton(getString(R.string.app_ok),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Only a MEDICARE_DEVICE_TYPE_BPM device is told to quit, with the timeout check
									// disabled first so quitting is not reported as a timeout.
									if (mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM) {
										mUartHandleService
												.disableMeasuringTimeoutCheck();
										mUartHandleService.forceQuit();
									}
									dialog.dismiss();
									clearBPMAutoTest();
								}
							});
					builder.setNegativeButton(getString(R.string.app_cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					if (mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM) {
						// The timeout check is turned off before the forced quit, as in the
						// continuous branch, so quitting is not reported as a measuring timeout.
						mUartHandleService.disableMeasuringTimeoutCheck();
						mUartHandleService.forceQuit();
					}
					if(isGuideShow()){
						finish();
					}
					else{
						guideShow(true);
					}
				}
			}
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
	
	/**
	 * The title depends only on durativeTest and the stored interval: with continuous mode on and
	 * an interval of 15, it reads the continuous title, then app_every, 15 and app_mineverytime;
	 * an interval of 0 or spot mode gives the spot title.
	 */
	private void updateTitle(boolean working){
		SharedPreferences shps = getSharedPreferences(AUTO_TEST_CONFIG,0);
		int second_set = shps.getInt(AUTO_TEST_TIME, 0);
		String title;
		if(durativeTest && second_set > 0){
			title = getString(R.string.app_BloodPressureContinuous);
			title += ", "+getString(R.string.app_every)+" "+second_set+" "+getString(R.string.app_mineverytime);
		}else{
			title = getString(R.string.app_BloodPressureSpot);
		}
		this.setTitle(title);
	}
	
	private ScrollView mScrollView;
	/**
	 * 1-based index of the chosen test condition (list position + 1); 0 until a condition dialog
	 * has been answered.
	 */
	private int testCondition;
	private CusTableLayout mTableLayout;
	private List<TableRowCells> mTableRows;
	/**
	 * The recent-records table has a header row and LAST_RECORD_NUM data rows of five columns:
	 * time, SBP, DBP, pulse and upload status.
	 */
	private final static int LAST_RECORD_NUM = 5;
	private final static int LAST_RECORD_TESTTIME_COL = 0;
	private final static int LAST_RECORD_SBP_COL = 1;
	private final static int LAST_RECORD_DBP_COL = 2;
	private final static int LAST_RECORD_PLS_COL = 3;
	private final static int LAST_RECORD_TABLE_BTN_COL  = 4;
    /**
     * Setup order matters: data directories first, since the TrendBin folders are made with mkdir
     * inside them; then views and the table; then the trend ranges, which must exist before the
     * ready threads cause spinner selections; then the receiver and the two service bindings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataManager = DataManager.getInstance(this);
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_BPM);
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_BPMSPOT);
		File bindir = new File(mDataManager.getTypeDir(DataManager.MEDICARE_DATA_TYPE_BPM)+"/TrendBin/");
		if(!(bindir.exists() && bindir.isDirectory())){
			bindir.mkdir();
		}
		bindir = new File(mDataManager.getTypeDir(DataManager.MEDICARE_DATA_TYPE_BPMSPOT)+"/TrendBin/");
		if(!(bindir.exists() && bindir.isDirectory())){
			bindir.mkdir();
		}
        mRecordUploaded = RecordUploaded.getInstance(this);
        
        setContentView(R.layout.activity_bpm);

        mTxtStatus = (TextView)findViewById(R.id.bpm_txtStatus);
        mTxtDetail = (TextView)findViewById(R.id.bpm_txtDetail);
        mImgGuide = (ImageView)findViewById(R.id.bpm_ImgGuide);
        mScrollView = (ScrollView)findViewById(R.id.BPMScrollView1);
        
        uploadBtn = (Button) findViewById(R.id.uploadBtn);
        uploadBtn.setOnClickListener(onClick);
        mBtnS2 = (Button)findViewById(R.id.bpm_BtnS2);
        mBtnS2.setOnClickListener(onClick);
        // The start button stays unclickable until mUartConnection has the UART service.
        mBtnS2.setClickable(false);
        mBtnSpot = (Button)findViewById(R.id.bpm_BtnSpot);
        mBtnSpot.setOnClickListener(onClick);
        mBtnContinue = (Button)findViewById(R.id.bpm_BtnContinue);
        mBtnContinue.setOnClickListener(onClick);
        
        mTableLayout = (CusTableLayout)findViewById(R.id.tabLastRecords);
        mTableRows = null;
        updateLastRecord();
        
        mDataManager.RegisteRecordChangedHandler(onRecordChanged);
        
        updateTitle(false);
        
        guideShow(true);
        
        getStartAndEndIndex();
		initTrendView();
		
		// These threads wait for each widget to be ready and then post MESSAGE_TRENDWIDGET_READY with the spinner,
		// which triggers the first load.
		TrendLoader.WaitForTrendWidgetReadyThread wftwrBP  = (new TrendLoader()).new WaitForTrendWidgetReadyThread(mBPTrend,mBpSpinner,mHandler);
		wftwrBP.start();
		TrendLoader.WaitForTrendWidgetReadyThread wftwrPls = (new TrendLoader()).new WaitForTrendWidgetReadyThread(mPlsTrend,mPlsSpinner,mHandler);
		wftwrPls.start();
		
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(HistoryBrowser.ACTION_SELECTED);
		ifilter.addAction(BPM_AUTO_TEST_CHANGED);
		ifilter.addAction(BehindService.START_BPM_AUTO_TEST);
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// this app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(onReceive, ifilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(onReceive, ifilter);
		}
		
		
		Intent bindintent = new Intent(BPMActivity.this,ConnectService.class);
		bindService(bindintent, mBTConnection, Context.BIND_AUTO_CREATE);
		
		Intent bindintent1 = new Intent(BPMActivity.this,UartHandleService.class);
		bindService(bindintent1, mUartConnection, Context.BIND_AUTO_CREATE);
		
    }
     
    private boolean isGuideShow(){
    	return mImgGuide.getVisibility() == View.VISIBLE;
    }
    @Override
	protected void onPause() {
    	isPause = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isPause = false;		
	}

	/**
	 * Builds the table rows on the first call (a header plus LAST_RECORD_NUM rows), then fills row
	 * i+1 from record i of the current type and blanks the rest. Example: with 3 records, rows 1
	 * to 3 show data and rows 4 and 5 are empty with no click listener. The first call attaches a
	 * new TableChild; later calls only refresh it.
	 */
	protected void updateLastRecord(){
    	tableLoading = true;
    	boolean uninit = false;
    	int colorWhite = getResources().getColor(R.color.White);
    	int colorBlack = getResources().getColor(R.color.Black);
    	int colorBlue  = getResources().getColor(R.color.Blue);
    	int colorRed  = getResources().getColor(R.color.Red);
    	if(mTableRows == null){
    		uninit = true;
    		mTableRows = new ArrayList<TableRowCells>();
    		List<TableCell> mCells = new ArrayList<TableCell>();
    		mCells.add(new TableCell(0, R.string.app_testTime, null, colorBlack, null));
			mCells.add(new TableCell(0, R.string.app_pressureSBP, null, colorBlack, null));
			mCells.add(new TableCell(0, R.string.app_pressureDBP, null, colorBlack, null));
			mCells.add(new TableCell(0, R.string.app_pulse, null, colorBlack, null));
			mCells.add(new TableCell(0, R.string.pt_upload, null, colorBlack, null));
			mTableRows.add(new TableRowCells(mCells));
    		for(int i = 0;i < LAST_RECORD_NUM;i ++){
    			mCells = new ArrayList<TableCell>();
    			mCells.add(new TableCell(0));
    			mCells.add(new TableCell(0));
    			mCells.add(new TableCell(0));
    			mCells.add(new TableCell(0));
    			mCells.add(new TableCell(1));
    			mTableRows.add(new TableRowCells(mCells));
    		}
    	}
    	// Only records below the stored total are read, so a type with fewer than five records
    	// never reads past its end.
    	int total = mDataManager.getRecordTotal(myDataType);
    	for(int i = 0;i < LAST_RECORD_NUM;i ++){
    		if(i < total){
    			byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
    			mDataManager.readRecord(myDataType, i, record, 0);
    			String testTime = String.format("%04d-%02d-%02d %02d:%02d:%02d",
    	    			(int)mDataManager.getValue(DataManager.DATE_Y,record),
    	    			(int)mDataManager.getValue(DataManager.DATE_M,record),
    	    			(int)mDataManager.getValue(DataManager.DATE_D,record),
    	    			(int)mDataManager.getValue(DataManager.TIME_H,record),
    	    			(int)mDataManager.getValue(DataManager.TIME_M,record),
    	    			(int)mDataManager.getValue(DataManager.TIME_S,record));
    			String sbp = "" + (int)mDataManager.getValue(DataManager.BPM_SBP,record);
    			String dbp = "" + (int)mDataManager.getValue(DataManager.BPM_DBP,record);
    			String pls = "" + (int)mDataManager.getValue(DataManager.BPM_PULSE,record);
    			// RECORD_UPLOADED nonzero is treated as already uploaded. It picks the indicator text and
    			// colour.
    			boolean uploaded = mDataManager.getValue(DataManager.RECORD_UPLOADED,record)>0;
    			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(
    					0, testTime, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_SBP_COL).setContent(
    					0, sbp, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_DBP_COL).setContent(
    					0, dbp, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_PLS_COL).setContent(
    					0, pls, colorBlack, null);
    			if(uploaded){
    				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(
    						R.string.pt_uploadedInd, null, colorBlue, mOnTableCellClickListener);
    			}
    			else{
    				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(
    						R.string.pt_unUploadedInd, null, colorRed, mOnTableCellClickListener);
    			}
    		}
    		else{
    			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(
    					0, null, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_SBP_COL).setContent(
    					0, null, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_DBP_COL).setContent(
    					0, null, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_PLS_COL).setContent(
    					0, null, colorBlack, null);
    			mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(
    					0, null, colorBlue,null);
    		}
    	}
    	// The upload column is collapsed unless the current type is spot and the active user is
    	// registered.
    	mTableLayout.setStretchAllColumns(true);
    	boolean uploadAllow = false;
    	if(myDataType == DataManager.MEDICARE_DATA_TYPE_BPMSPOT && mDataManager.getActivieUserRegisted()){
    		uploadAllow = true;
    	}
    	// The upload column shows only for spot records (MEDICARE_DATA_TYPE_BPMSPOT) with a registered active user.
    	mTableLayout.setColumnCollapsed(LAST_RECORD_TABLE_BTN_COL, !uploadAllow);
    	if(uninit){
    		mTableLayout.setChild(new TableChild(this, mTableLayout, mTableRows, colorBlack, colorWhite));
        }else{
        	mTableLayout.getChild().Refresh();
        }
    	
    	tableLoading = false;
    }
    
    /**
     * Releases in reverse order of setup: the record listener, then the UART handler and callback
     * (popped only for a BPM device, matching the push), then both bindings. Continuous mode is
     * cleared before the receiver is unregistered.
     */
    @Override
    protected void onDestroy() {
    	CysaRenLog.d("CysaRen" + TAG,"---on Destroy---");
    	
    	mDataManager.UnregisteRecordChangedHandler(onRecordChanged);
    	
    	if(mUartHandleService != null){
    		mUartHandleService.unregisterHandler(mHandler);
    		if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM)
    			mUartHandleService.popCallback();
    		unbindService(mUartConnection);		
    		mUartHandleService = null;
    	}
    	
    	if(mConnectService != null){
    		mConnectService.deleteHandler(mHandler);
    		unbindService(mBTConnection);
    		mConnectService = null;
    	}
    	clearBPMAutoTest();
    	unregisterReceiver(onReceive);
        super.onDestroy();
    }
    
    /**
     * RecordPost's return value picks a started or rejected toast; completion is reported later to
     * onResponse.
     */
    private void CurrentRecordUpload(int opIndex){
    	// Upload always uses MEDICARE_DATA_TYPE_BPMSPOT, the spot path, whatever myDataType is.
    	if(mRecordUploaded.RecordPost(DataManager.MEDICARE_DATA_TYPE_BPMSPOT, opIndex,
    			mDataManager.getActiveUserAccount(), mDataManager.getRecordPath(DataManager.MEDICARE_DATA_TYPE_BPMSPOT),onResponse)){
    		showToast(R.string.pt_uploadStart);
    	}else{
    		showToast(R.string.pt_uploadReject);
    	}
    }
    
    /**
     * confirmIndex is fixed when a confirm dialog opens, so OK uploads the record the dialog asked
     * about even if uploadIndex changes meanwhile. uploadIndex is whatever showUploadBtn last
     * stored.
     */
    private int confirmIndex;
    private int uploadIndex;
	/**
	 * Shared by the upload, history-type and test-condition dialogs; each dismisses the previous
	 * one before opening its own.
	 */
	private Dialog dialog = null;
    private void CurrentRecordUploadNotice(int msgId,int okID,int cancelID,int index){
    	if(dialog != null)dialog.dismiss();
		confirmIndex = index;
    	dialog = ConfirmDialog.getInstance().ShowDialog(this, 
				msgId,
				okID, new android.view.View.OnClickListener() {
					public void onClick(View v) {
						if(dialog != null){
							dialog.dismiss();
							CurrentRecordUpload(confirmIndex);
						}
					}
				},
				cancelID, new android.view.View.OnClickListener() {
					public void onClick(View v) {
						if(dialog != null){
							dialog.dismiss();			
						}
					}
				});
    }
    
    /**
     * Confirms an upload of the record the upload button currently points at.
     */
    private void CurrentRecordUploadNotice(int msgId,int okID,int cancelID){
		CurrentRecordUploadNotice(msgId, okID, cancelID, uploadIndex);
    }
    
    /**
     * Row 0 is the header, so row - 1 is the record index; the prompt changes to the first-time
     * wording when the record's RECORD_UPLOADED item is 0.
     */
    private OnTableCellClickListener mOnTableCellClickListener = new OnTableCellClickListener() {
		@Override
		public void onClick(View v,int row,int col) {
			if(!tableLoading){
				int uploadConfirm = R.string.pt_uploadAgainConfirm;
				byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
				mDataManager.readRecord(myDataType, row - 1, record, 0);
				if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0){
					uploadConfirm = R.string.pt_uploadConfirm;
				}
				CurrentRecordUploadNotice(uploadConfirm,R.string.app_ok,R.string.app_cancel,row - 1);
			}
		}
	};
    
    /**
     * A start is sent only in STATE_CONNECTED with MEDICARE_DEVICE_TYPE_BPM, and only from ready, complete or
     * error. Other states are ignored, and other connect states show an error.
     */
    private void startConfirm(){
    	switch(mConnectService.getState()){
		case ConnectService.STATE_CONNECTED:
			switch(mUartHandleService.getDeviceType()){
			case UartHandleService.MEDICARE_DEVICE_TYPE_BPM:
				switch(mHandleStep){
				case STATUS_READY:
				case STATUS_WORKCOMPLETE:
				case STATUS_ERROR:
					// These three steps fall through into default, which only breaks; any other
					// step does nothing.
					SBP = 0;
					DBP = 0;
					pulse = 0;
					cur_p = 0;
					mUartHandleService.start();
					autoTestRuning = false;
					mHandleStep = STATUS_STARTING;
				default:
					break;
				}
				break;
			default:
				new CustomDialog.Builder(BPMActivity.this)
				.setTitle(R.string.app_Error).setMessage(R.string.app_notfound).setPositiveButton(getString(R.string.app_ok), null).create().show();
				break;
			}
			break;
		case ConnectService.STATE_DISENABLE:
		case ConnectService.STATE_CONNECTFAILED:
		case ConnectService.STATE_DISCONNECTED:
			new CustomDialog.Builder(BPMActivity.this)
			.setTitle(R.string.app_Error).setMessage(R.string.app_notfound).setPositiveButton(getString(R.string.app_ok), null).create().show();
			break;
		}
    }
    
    /**
     * Start and stop go through the start button: it leaves history display, opens the stop dialog
     * in continuous mode, or starts or stops a spot measurement. The view is not redrawn on start;
     * it changes when the device's start confirmation reaches the handler.
     */
    private View.OnClickListener onClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.uploadBtn:
				int uploadConfirm = R.string.pt_uploadAgainConfirm;
				byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
				mDataManager.readRecord(myDataType, uploadIndex, record, 0);
				if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0){
					uploadConfirm = R.string.pt_uploadConfirm;
				}
				CurrentRecordUploadNotice(uploadConfirm,R.string.app_ok,R.string.app_cancel);
				break;
			case R.id.bpm_BtnS2:
				if(historyView){
					historyView = false;
					updateView();
				}else if(durativeTest == true){
					stopConfirmDialogShow();
				}else{
					switch(mConnectService.getState()){
					case ConnectService.STATE_CONNECTED:
						switch(mUartHandleService.getDeviceType()){
						case UartHandleService.MEDICARE_DEVICE_TYPE_BPM:
							switch(mHandleStep){
							case STATUS_READY:
							// Unlike startConfirm, a start is also allowed while a result is
							// waiting for its test condition.
							case STATUS_SELECTCONDITION:
							case STATUS_WORKCOMPLETE:
							case STATUS_ERROR:
								SBP = 0;
								DBP = 0;
								pulse = 0;
								cur_p = 0;
								mUartHandleService.start();
								autoTestRuning = false;
								mHandleStep = STATUS_STARTING;
								break;
							// Only a running measurement can be stopped here; starting, stopping
							// and idle steps ignore the press.
							case STATUS_WORKING:
								mUartHandleService.stop();
								mHandleStep = STATUS_STOPPING;
								break;
							}
							break;
						default:
							new CustomDialog.Builder(BPMActivity.this)
							.setTitle(R.string.app_Error).setMessage(R.string.app_notfound).setPositiveButton(getString(R.string.app_ok), null).create().show();
							break;
						}
						break;
					case ConnectService.STATE_NONE:
					case ConnectService.STATE_DISENABLE:
					case ConnectService.STATE_CONNECTFAILED:
					case ConnectService.STATE_DISCONNECTED:
						new CustomDialog.Builder(BPMActivity.this)
						.setTitle(R.string.app_Error).setMessage(R.string.app_notfound).setPositiveButton(getString(R.string.app_ok), null).create().show();
						break;
					}
				}
				break;
			case R.id.bpm_BtnContinue:
				BPMAUtoTestSet();
				break;
			case R.id.bpm_BtnSpot:
				myDataType = DataManager.MEDICARE_DATA_TYPE_BPMSPOT;
				guideShow(false);
				break;
			}
		}
    };
    
    /**
     * Set when a measurement is started by continuous testing or by the AutoTest intent extra,
     * cleared by manual starts and by the handler once no measurement is active.
     */
    private boolean autoTestRuning = false;

    private BPMCallback mCallback = new BPMCallback();
	/**
	 * Handles every command queued in CmdHandle, then clears the queue and returns true. A command
	 * acknowledges the one being sent when it is that command's reply or when ATTENTION is being
	 * sent. The 19-byte record is scratch space shared by the commands of one batch; results are
	 * copied out before the next use.
	 */
	public class BPMCallback extends uartCallback{
		@Override
		protected boolean uarCmdHandler(CommandHandle CmdHandle) {	
			int rcvd_cmd_cnt = CmdHandle.getInCmdCnt();
			byte sending_cmd = CmdHandle.getSendingCmd();
			byte[] record = new byte[19];
			for(int index = 0;index < rcvd_cmd_cnt;index ++){
				UartCmd cur_cmd = CmdHandle.getInCmd(index);
				byte rcvd_cmd = cur_cmd.cmd;
				// Received codes from 0x50 to 0x58 reset the service's device attention tick.
				if(rcvd_cmd >= 0x50 && rcvd_cmd <= 0x58){
					mUartHandleService.resetDeviceAttentionTick();
				}
				switch(rcvd_cmd){
				case OutCmdE.MH_CMD_BPM2HS_START_CONFIRM:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_START_REQUEST");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_START_WORK || sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// Recorded before the step changes so the handler can tell whether this
					// confirmation ended a requested start.
					int leftStep = mHandleStep;
					if(mHandleStep == STATUS_STARTING){
						SBP = 0;
						DBP = 0;
						pulse = 0;
						cur_p = 0;
						mHandleStep = STATUS_WORKING;
						mUartHandleService.enableMeasuringTimeoutCheck();
					}
					mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, leftStep).sendToTarget();
					break;
				case OutCmdE.MH_CMD_BPM2HS_READY:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_READY");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// A ready report moves only the idle step to ready; it changes nothing during
					// or after a measurement.
					if(mHandleStep == STATUS_IDLE){
						mHandleStep = STATUS_READY;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
					}
					break;
				case OutCmdE.MH_CMD_BPM2HS_START_REQUEST:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_START_REQUEST");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					break;
				case OutCmdE.MH_CMD_BPM2HS_STOP_CONFIRM:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_STOP_CONFIRM");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_STOP_WORK ||  sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// A stop confirmation brings a stopping or running measurement back to ready
					// and ends the timeout check; the redraw message is sent in every step.
					if(mHandleStep == STATUS_STOPPING || mHandleStep == STATUS_WORKING){
						mHandleStep = STATUS_READY;
						mUartHandleService.disableMeasuringTimeoutCheck();
					}
					mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1).sendToTarget();
					break;
				case OutCmdE.MH_CMD_BPM2HS_INSTANTANEOUS:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_INSTANTANEOUS");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// Instantaneous pressure is used only while working. Item BPM_CUR_P of the decoded
					// bytes becomes cur_p, and the WORKING view shows it.
					if(mHandleStep == STATUS_WORKING){
						mDataManager.pushRecordBytes(record, cur_cmd.data,0,cur_cmd.data.length);
						cur_p = (int)mDataManager.getValue(DataManager.BPM_CUR_P, record);
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_INSTANTANEOUS, -1).sendToTarget();
					}
					break;
				case OutCmdE.MH_CMD_BPM2HS_RESULT:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_RESULT");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// Results count only while working or stopping. The local time is written into
					// the record before the device bytes; the step is left for the handler to move
					// to test-condition selection or completion.
					if(mHandleStep == STATUS_WORKING || mHandleStep == STATUS_STOPPING){
						mUartHandleService.disableMeasuringTimeoutCheck();
						measureTime.setToNow();
						mDataManager.pushDTBytes(measureTime, record);
						mDataManager.pushRecordBytes(record, cur_cmd.data,0,cur_cmd.data.length);
						// Only the first RECORD_STANDARD_LEN bytes are copied. recordGot must keep them until a
						// test condition is chosen and the record is saved, which may happen after
						// the next measurement has begun filling record.
						System.arraycopy(record, 0, recordGot, 0, DataManager.RECORD_STANDARD_LEN);
						SBP = (int)mDataManager.getValue(DataManager.BPM_SBP, record);
						DBP = (int)mDataManager.getValue(DataManager.BPM_DBP, record);
						pulse = (int)mDataManager.getValue(DataManager.BPM_PULSE, record);
						
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_RESULT, -1).sendToTarget();
					}
					break;
				case OutCmdE.MH_CMD_BPM2HS_TEST_FAIL:
					CysaRenLog.d("CysaRen" + TAG,"MH_CMD_BPM2HS_TEST_FAIL");
					if(sending_cmd == OutCmdE.MH_CMD_HS2BPM_ATTENTION)
						CmdHandle.setAckRcvd(true);
					// A failure moves a working or stopping measurement to the error step, whose
					// view shows the message for errCode.
					if(mHandleStep == STATUS_WORKING || mHandleStep == STATUS_STOPPING){
						mUartHandleService.disableMeasuringTimeoutCheck();
						mDataManager.pushRecordBytes(record, cur_cmd.data,0,cur_cmd.data.length);
						// Item BPM_ERR_CODE is the device error code. getDetailString maps it to a message
						// and treats any out-of-range value as unknown.
						errCode = (int)mDataManager.getValue(DataManager.BPM_ERR_CODE, record);
						mHandleStep = STATUS_ERROR;
						mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_TESTFAIL, -1).sendToTarget();
					}
					break;
				default:
					break;
				}
			}
			CmdHandle.ClearInCmd();
			return true;
		}
		
	}
	
	/**
	 * Handles three actions: a record picked in the history browser, a change of continuous mode,
	 * and an auto-start request.
	 */
	private BroadcastReceiver onReceive = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
        	if(action.equals(HistoryBrowser.ACTION_SELECTED)){
        		historyView = true;
        		// dataType -1 (no extra) ignores the broadcast apart from turning on historyView.
        		// Indexes of 1000 or more are read as 999, e.g. 1500 shows record 999.
        		int itemIndex = intent.getIntExtra(HistoryBrowser.EXTRA_ITEMINDEX, -1);
    			int dataType = intent.getIntExtra(HistoryBrowser.EXTRA_DATATYPE, -1);
    			if(dataType >= 0){
	    			if(itemIndex >= 1000){
	    				itemIndex = 999;
	    			}
	    			byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
	    			mDataManager.readRecord(dataType,itemIndex, record, 0);
	    			mTxtDetail.setText(getDetailString(record));
	        		String name = intent.getStringExtra(HistoryBrowser.EXTRA_ITEMNAME);
	        		if(name != null && !name.equals("")){
	        			mTxtStatus.setText(name);
	        		}else{
	        			mTxtStatus.setText(getString(R.string.app_historyView));
	        		}
		        	mBtnS2.setText(R.string.app_back);
		        	guideShow(false);
		        	
		        	// The upload button points at the viewed record only for spot data.
		        	if(dataType == DataManager.MEDICARE_DATA_TYPE_BPMSPOT){
		        		showUploadBtn(true, itemIndex);
		        		// A registered user viewing a spot record that is not yet uploaded (item
		        		// RECORD_UPLOADED zero) is offered an upload.
		        		if(mDataManager.getActivieUserRegisted() 
		        			&& mDataManager.getValue(DataManager.RECORD_UPLOADED,record) == 0){
		        			CurrentRecordUploadNotice(R.string.pt_needUploadNotice,R.string.pt_yes,R.string.pt_no);
		        		}
		        	}else{
		        		showUploadBtn(false, -1);
		        	}
    			}
        	}else if(action.equals(BPM_AUTO_TEST_CHANGED)){
        		updateTitle(false);
        		// Switching on continuous mode uses continuous records and starts a measurement at
        		// once if the step allows it; switching off returns to spot records and the guide.
        		if(durativeTest){
        			myDataType = DataManager.MEDICARE_DATA_TYPE_BPM;
					if(mHandleStep == STATUS_READY || mHandleStep == STATUS_WORKCOMPLETE || 
		    				   mHandleStep == STATUS_ERROR || mHandleStep == STATUS_SELECTCONDITION){
		    					SBP = 0;
		    					DBP = 0;
		    					pulse = 0;
		    					cur_p = 0;
		    					mUartHandleService.start();
		    					autoTestRuning = true;
		    					mHandleStep = STATUS_STARTING;
		    					updateView();
		    		}
        			mBtnS2.setText(R.string.app_cancel);
        		}else{
        			myDataType = DataManager.MEDICARE_DATA_TYPE_BPMSPOT;
        			mBtnS2.setText(R.string.app_start);
        			guideShow(true);
        		}
        		// The data type may have changed, so the table and, once both charts are ready,
        		// the trends are rebuilt from the new record set.
        		updateLastRecord();
        		if(mBPTrend.isReady() && mPlsTrend.isReady()){
					trendReload();
				}
        		
        	}else if(action.equals(BehindService.START_BPM_AUTO_TEST)){
        		CysaRenLog.d("BehindService","start BPM at BPMActivity");
        		// The auto-start trigger is ignored until the UART service is bound and a MEDICARE_DEVICE_TYPE_BPM
        		// device is present. It never restarts a measurement already in progress.
        		if(mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM){
	        		if(mHandleStep == STATUS_READY || mHandleStep == STATUS_WORKCOMPLETE || 
	 				   mHandleStep == STATUS_ERROR || mHandleStep == STATUS_SELECTCONDITION){
	 					SBP = 0;
	 					DBP = 0;
	 					pulse = 0;
	 					cur_p = 0;
	 					mUartHandleService.start();
	 					autoTestRuning = true;
	 					// No redraw here; the view changes when the device confirms the start.
	 					mHandleStep = STATUS_STARTING;
	        		}
        		}
        	}
		}
	};
	
	/**
	 * Opens the history browser for one data type, only while storage is available. A record
	 * picked there is handled by the ACTION_SELECTED branch of onReceive.
	 */
	private void gotoHistoryBrowser(int dataType){
		if(mDataManager.getStorageStatus()){
			Intent startintent = new Intent(this,HistoryBrowser.class);
			startintent.putExtra("DataType", dataType);
			startActivity(startintent);
		}
	}
	
	private void SelectDataTypeBeforeHistoryView(){
		if(dialog != null)dialog.dismiss();
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.app_boxLong));
		list.add(getString(R.string.app_boxSpot));
		dialog = ConfirmDialog.getInstance().ShowTestConditionSelectDialog(this, R.string.menu_history, list, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(dialog != null)dialog.dismiss();
				// The first entry opens MEDICARE_DATA_TYPE_BPM history and any other entry opens MEDICARE_DATA_TYPE_BPMSPOT.
				int type = DataManager.MEDICARE_DATA_TYPE_BPM;
				if(position > 0){
					type = DataManager.MEDICARE_DATA_TYPE_BPMSPOT;
				}
				gotoHistoryBrowser(type);
			}
		});
	}
	
	/**
	 * Asks for a test condition and then runs startConfirm; the first list entry becomes condition
	 * 1.
	 */
	private void SelectTestConditionBeforeStart(){
		if(dialog != null)dialog.dismiss();
		dialog = ConfirmDialog.getInstance().ShowTestConditionSelectDialog(this, R.string.app_selectTestCondition, 
				TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_BPM).getConditions(),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						testCondition = position+1;
						dialog.dismiss();
						startConfirm();
					}
				});
	}
	
	/**
	 * Asks which condition the just-finished spot result was taken under. A pick tags recordGot,
	 * saves it when storage is available and posts MESSAGE_TESTCONDITION_SELECTED so the handler
	 * completes the measurement. Cancelling saves nothing and returns to ready if a BPM device is
	 * still connected, otherwise to idle.
	 */
	private void SelectTestConditionAfterResult(){
		if(dialog != null)dialog.dismiss();
		dialog = ConfirmDialog.getInstance().ShowTestConditionSelectDialog(this, R.string.app_selectTestCondition, 
				TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_BPM).getConditions(),
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						testCondition = position+1;
						dialog.dismiss();
						mDataManager.pushTestCondition(testCondition,recordGot);
						if(mDataManager.getStorageStatus()){
							mDataManager.saveRecord(myDataType, recordGot, 0);	
							mDataManager.saveTrend(myDataType,recordGot, 0);
							String customerTrendFilePath = mDataManager.getCustomerTrendBinFile(myDataType,measureTime);
							if(customerTrendFilePath != null){
								byte[] custrenddat = new byte[4];
								custrenddat[0] = (byte) SBP;
								custrenddat[1] = (byte) DBP;
								custrenddat[2] = (byte) pulse;
								custrenddat[3] = 0;
								mDataManager.saveCustomerTrendBinFile(customerTrendFilePath, custrenddat);
							}
							
						}
						mHandler.obtainMessage(MainActivity.MESSAGE_TESTCONDITION_SELECTED).sendToTarget();
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(mConnectService.getState() == ConnectService.STATE_CONNECTED && 
								mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM){
							mHandleStep = STATUS_READY;
						}else{
							mHandleStep = STATUS_IDLE;
						}
						updateView();
					}
				});
	}
	
	/**
	 * The callback is pushed only for MEDICARE_DEVICE_TYPE_BPM, and onDestroy pops it under the same
	 * condition.
	 */
	private ServiceConnection mUartConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CysaRenLog.d("CysaRen" + TAG,"BPM Bond to UartHandlerService");
			mUartHandleService = ((UartHandleService.uartHandleBinder)service).getService();
			mUartHandleService.registerHandler(mHandler);
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM)
				mUartHandleService.pushCallback(mCallback);
			// The start button becomes usable only now that mUartHandleService is set.
			mBtnS2.setClickable(true);
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BPM){
				mHandleStep = STATUS_READY;
				if(!historyView){
					mTxtStatus.setText(getString(R.string.app_deviceReady));
				}
			}
			
			// resume is called whatever the device type.
			mUartHandleService.resume();
			
			Intent intent = getIntent();
			// An intent with StartWork starts a measurement as soon as the service connects, and
			// AutoTest marks it as automatic.
			boolean startwork = intent.getBooleanExtra("StartWork", false);
			if(startwork){
				mHandleStep = STATUS_STARTING;
				mUartHandleService.start();
				boolean auto = intent.getBooleanExtra("AutoTest", false);
				if(auto){
					autoTestRuning = true;
					updateTitle(true);
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Later uses guard against the null in some places (back key, auto-start, onDestroy)
			// but not in the start button path.
			mUartHandleService = null;
		}        
	};
    
	/**
	 * Only changes to the current data type cause a table refresh, which runs on mHandler.
	 */
	private OnRecordChanged onRecordChanged = new OnRecordChanged() {
		@Override
		public synchronized void onChanged(int changeType, int recordType,String path,
				int index) {
			if(recordType == myDataType){
				mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG).sendToTarget();
			}
		}
	};
	
	/**
	 * A successful upload of the current type refreshes the table so its uploaded indicator
	 * changes; failures, exceptions and timeouts do nothing.
	 */
	private OnDataUploadResponse onResponse = new OnDataUploadResponse() {
		@Override
		public synchronized void onSuccessed(String responseContent, int type, int index,
				String path) {
			if(type == myDataType){
				Message msg = mHandler.obtainMessage();
				msg.what = MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
				msg.arg1 = index;
				msg.sendToTarget();
			}
		}
		@Override
		public synchronized void onFailed(int type, int index, String path) {
		}
		@Override
		public synchronized void onException(Exception e, int type, int index, String path) {
		}
		@Override
		public synchronized void onTimeOut(int type, int index, String path) {
		}
	};
	
	/**
	 * updateView reads mConnectService in the idle step, so the first full redraw happens here
	 * once the service is bound.
	 */
	private ServiceConnection mBTConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CysaRenLog.d("CysaRen" + TAG,"ECG Bond to ConnectService");
			mConnectService = ((ConnectService.ConnectBinder)service).getService();
			mConnectService.addHandler(mHandler);
			updateView();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnectService = null;
		}
	};
	
	/**
	 * Changes a chart's mode when its spinner changes: spinner position + 1 is the mode, so
	 * position 4 gives mode 5. Nothing happens until the widget is ready, outside positions 0 to
	 * 8, or when the chart's stored window lacks a start or end. 1-hour mode loads by the stored
	 * record index; other modes fit the window to the mode, load it and store it back for paging.
	 */
	private AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			TrendWidget trendWidget = null;
			byte[] dataItems = null;
			DataManager.TimeDuration durat = null;
			switch(parent.getId()){
			case R.id.bpm_spinnerBpTrend:
				trendWidget = mBPTrend;
				dataItems = new byte[TREND_CNT_BP];
				dataItems[TREND_SBP_INDEX] = DataManager.BPM_SBP;
				dataItems[TREND_DBP_INDEX] = DataManager.BPM_DBP;
				
				durat = mDataManager.new TimeDuration(mTrendBpDurat);
				break;
			case R.id.bpm_spinnerPlsTrend:
				trendWidget = mPlsTrend;
				dataItems = new byte[TREND_CNT_PLS];
				dataItems[TREND_PLS_INDEX] = DataManager.BPM_PULSE;
				
				durat = mDataManager.new TimeDuration(mTrendPlsDurat);
				break;
			}
			if(!trendWidget.isReady()){
				return;
			}
			if(trendWidget == null 
					|| position < 0 
					|| position > 8
					|| durat.startTime == null || durat.endTime == null){
				return;
			}
			
			// spinner position + 1 is the trend mode
			if(position + 1 == TrendWidget.TREND_MODE_1HOUR){
				trendWidget.setMode(TrendWidget.TREND_MODE_1HOUR);
				switch(parent.getId()){
				case R.id.bpm_spinnerBpTrend:
					TrendLoader.trendLoadBy1Hour(mBPTrend, mDataManager, myDataType,
							dataItems, mTrendBpIndex);
					break;
				case R.id.bpm_spinnerPlsTrend:
					TrendLoader.trendLoadBy1Hour(mPlsTrend, mDataManager, myDataType,
							dataItems, mTrendPlsIndex);
					break;
				}
	    	}else{
	    		trendWidget.setMode(position + 1);
		    	durat = TrendLoader.adjustDurat2CurrMode(mDataManager, myDataType, 
		    			position + 1, trendWidget.getMaxFrames(), durat);
	    		TrendLoader.trendLoad(trendWidget, mDataManager, myDataType, dataItems, durat);
	    		switch(parent.getId()){
				case R.id.bpm_spinnerBpTrend:
					mTrendBpDurat = durat;
					break;
				case R.id.bpm_spinnerPlsTrend:
					mTrendPlsDurat = durat;
					break;
				}
	    	}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	};
	
	private TrendWidget.OnTouchCallback onTrendTouchCallback = new TrendWidget.OnTouchCallback(){
		@Override
		public void onMove(View v, boolean left) {
			TrendWidget trendWidget = null;
			byte[] dataitems = new byte[1];
			DataManager.TimeDuration durat = null;
			switch(v.getId()){
			case R.id.bpm_BPTrend:
				trendWidget = mBPTrend;
				dataitems = new byte[TREND_CNT_BP];
				dataitems[TREND_SBP_INDEX] = DataManager.BPM_SBP;
				dataitems[TREND_DBP_INDEX] = DataManager.BPM_DBP;
				
				durat = mDataManager.new TimeDuration(mTrendBpDurat);
				break;
			case R.id.bpm_PlsTrend:
				trendWidget = mPlsTrend;
				dataitems = new byte[TREND_CNT_PLS];
				dataitems[TREND_PLS_INDEX] = DataManager.BPM_PULSE;

				durat = mDataManager.new TimeDuration(mTrendPlsDurat);
				break;
			}
			// Outside 1-hour mode, a move happens only when data lies beyond the window in that
			// direction: not-left needs the window to start after the overall start, and left
			// needs it to end before the overall end.
			if(trendWidget.getMode() != TrendWidget.TREND_MODE_1HOUR){
				DataManager.TimeDuration alldurat = TrendLoader.getStartAndEndDurat(
						mDataManager, myDataType);
				
				if((durat.startTime.after(alldurat.startTime) && !left)
						|| (durat.endTime.before(alldurat.endTime) && left)){
					durat = TrendLoader.moveDurat(mDataManager,myDataType,
			    			trendWidget.getMode(),durat,left);
					
					// A moved window without both ends is neither loaded nor stored, so the chart
					// keeps its old window.
					if(trendWidget != null && durat.startTime != null && durat.endTime != null){	    	    
				    	TrendLoader.trendLoad(trendWidget, mDataManager, myDataType, dataitems, durat);
					}else{
						return;
					}
					switch(v.getId()){
					case R.id.bpm_BPTrend:
						mTrendBpDurat = durat;
						break;
					case R.id.bpm_PlsTrend:
						mTrendPlsDurat = durat;
						break;
					}
				}
			}else{
				// In 1-hour mode the index is shifted by getIndexBy10Mins and stored even when it
				// is not loaded; it is loaded only while its end does not pass the last stored
				// index.
				DataManager.Index allIndex = TrendLoader.getStartAndEndIndex(
						mDataManager, myDataType);
				switch(v.getId()){
				case R.id.bpm_BPTrend:
					mTrendBpIndex = TrendLoader.getIndexBy10Mins(mDataManager, myDataType, 
							mTrendBpIndex, trendWidget.getMaxFrames(), left);
					if(mTrendBpIndex.end <= allIndex.end){
						TrendLoader.trendLoadBy1Hour(mBPTrend, mDataManager, myDataType, 
								dataitems, mTrendBpIndex);
					}
					break;
				case R.id.bpm_PlsTrend:
					mTrendPlsIndex = TrendLoader.getIndexBy10Mins(mDataManager, myDataType, 
							mTrendPlsIndex, trendWidget.getMaxFrames(), left);
					if(mTrendPlsIndex.end <= allIndex.end){
						TrendLoader.trendLoadBy1Hour(mPlsTrend, mDataManager, myDataType, 
								dataitems, mTrendPlsIndex);
					}
					break;
				}
			}
		}
		
		@Override
		public void onCursorGrab(View view) {
			mHandler.obtainMessage(MainActivity.MESSAG_UPDATE_TRENDWIDGET, view)
				.sendToTarget();
		}
		
	};
	
	/**
	 * The upload button shows only for a registered active user when asked. The index is stored in
	 * every case; callers pass -1 when hiding it, and the upload button and the three-argument
	 * CurrentRecordUploadNotice read it.
	 */
	private void showUploadBtn(boolean show,int index){
		if(mDataManager.getActivieUserRegisted() && show){
			uploadBtn.setVisibility(View.VISIBLE);
		}else{
			uploadBtn.setVisibility(View.GONE);
		}
		uploadIndex = index;
	}
}

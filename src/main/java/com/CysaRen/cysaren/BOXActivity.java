/*
 * Runs the screen for a device that reports blood-oxygen saturation, pulse rate and temperature,
 * either as a fixed-length spot record or as a continuous record kept until stopped. Frames from
 * UartHandleService reach BOXCallback, which decodes and averages the values, stores the latest
 * ones in the "BOXData1" preferences, queues waveform and pulse-bar samples, writes samples and
 * trend points to files, and posts messages to mHandler. A 20 ms Timer posts a tick that mHandler
 * uses to draw one wave sample, show one bar value, pace the pulse sound and end spot records.
 * History records picked in HistoryBrowser arrive by broadcast and switch the screen into a view
 * mode where the stored waveform can be scrolled and zoomed. The UART service must bind before
 * recording, and startRecord must write the header and set the path before sampleFlag turns true.
 */
package com.CysaRen.cysaren;

import android.annotation.SuppressLint;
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
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.CysaRen.cysaren.DataManager.Index;
import com.CysaRen.cysaren.DataManager.TimeDuration;
import com.CysaRen.cysaren.WarningDialog.OnConfirmCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen updates from the services, the UART callback and the timer all go through mHandler, which
 * is built while the activity is constructed on the main thread and so handles its messages there.
 */
@SuppressLint("HandlerLeak")
public class BOXActivity extends Activity {

	/**
	 * Joined after the "CysaRen" prefix in the handler's log call; the leading space keeps the two
	 * words apart in the tag.
	 */
	private static final String TAG = " BOXActivity";
	/**
	 * Tag for the alarm and alert-setting logs, kept apart from the per-message log in the
	 * handler.
	 */
	private static final String TAG_EX = "BOX_DEBUG";
	// For Handler message 
	private static final int EXTRA_BOX_NEWDATA1 = 144;
	/**
	 * Codes 144, 145 and 147 travel as arg2 of MESSAGE_WORK_STATE with arg1 EXTRA_MEASURE_RESULT.
	 * This one is posted by each draw-timer tick; NEWDATA1 follows each decoded result frame;
	 * NOSENSOR follows a frame with the sensor-off bit set.
	 */
	private static final int EXTRA_BOX_NEWDATA2 = 145;
	private static final int EXTRA_BOX_NOSENSOR = 147;
	/**
	 * Draw-timer period in milliseconds; every tick count in this class scales with it. Example:
	 * the spot limit of 1500 ticks lasts about 30 s, and the 6000-tick alarm pause about 120 s.
	 */
	private static final int BOX_WAVE_DRAW_TIMER_VALUE = 20;
	
	// Complex object
	private ConnectService mConnectService = null;
    // For Warning Dialog
    private int WaningDialogDisableTimer = 0;
    /**
     * Flipped by the volume button; pulseSoundPlay stays silent while it is true.
     */
    private boolean muteflag = false;
    // Sample flag
	private boolean sampleFlag = false;
	/**
	 * Path of the record being written; set by startRecord and cleared when the record is finished
	 * or cancelled. BOXCallback writes samples only while it is non-null and sampleFlag is set.
	 */
	private String mCurOutputFilePath = null;
	/**
	 * Per-record trend file that BOXCallback fills with four-byte points; deleted together with
	 * the record when a spot record is cancelled.
	 */
	private String mCustomerTrendFilePath = null;
	// Waveform variable
	private LinkedList<Byte> mWaveBuff = new LinkedList<Byte>();
	/**
	 * Pulse-bar values from 0 to 15, queued by BOXCallback and drained one per tick by the
	 * handler; like mWaveBuff, it is guarded by locking the list itself.
	 */
	private LinkedList<Byte> mPulseBuff = new LinkedList<Byte>();
    /**
     * Running count of waveform samples written to the current record file; startRecord and
     * cancelRecord set it back to 0.
     */
    private int mSampleCnt; 		// for next sample packet header
    /**
     * Counts draw-timer ticks while recording; the tick handler ends the record when it matches
     * mMaxSampleCnt.
     */
    private int mSampleTimerCnt = 0;
    /**
     * True while a history record is shown: live values and the live waveform stop updating the
     * screen, and the save button acts as Back.
     */
    private boolean mViewMode = false;
    // For value display 
    private boolean Pulse7BitFlag = false;
    /**
     * Display averages over a four-frame window; trendValueReset zeroes them after each saved
     * trend point, after a sensor-off or searching frame and after a bad-length frame. Zero means
     * no valid reading yet.
     */
    private int Oximeter4s = 0;
    private int PulseRate4s = 0;
    private float Temp4s = 0;
    /**
     * Averages kept over the whole record and written as the spot result when the record ends;
     * startRecord and the end-of-record step zero them.
     */
    private int Oximeter = 0;
    private int PulseRate = 0;
    private float Temp = 0;
    // For view history waveform
    private String SpO2WaveFilePath = null;
    /**
     * Index of the first stored sample shown in view mode; kept within the file by the touch
     * callbacks.
     */
    private int mViewWaveOffset = 0;   
    // For time stamp
    private Time mMeasureTime = new Time();
    /**
     * Tick limit for a record: 1500 in spot mode, Integer.MAX_VALUE in continuous mode.
     * cancelRecord also reads Integer.MAX_VALUE as the mark of continuous mode.
     */
    private int mMaxSampleCnt = 1500;
    // For partial updating
    private boolean mDeviceReadyFlag;
    /**
     * Counts result frames toward 4 before mDeviceReadyFlag flips; devicelostprocess zeroes both.
     */
    private int mDeviceReadyDebounceCnt;
    // For Drawing trend
    private int mTrendRefreshTimer = 0;
    /**
     * Valid result frames seen since the last saved trend point; a point is saved when it reaches
     * 4.
     */
    private int mTrendCnt = 0;
    /**
     * Either BOXSPOT or BOX; it picks the record directory, the trend data, the title, the menu
     * items and which alarm rules apply.
     */
    private int mTrendType = DataManager.MEDICARE_DATA_TYPE_BOXSPOT;
    /**
     * Set when a spot record reaches its tick limit and shown only as a title suffix; cleared when
     * a spot record starts or spot mode is chosen.
     */
    private boolean spotDone = false;
    // For pulse sound
    private int pulseSoundPlayCnt;
    /**
     * Ticks between pulse beeps, derived from the last valid pulse rate; Integer.MAX_VALUE keeps
     * the sound off.
     */
    private int pulseSoundTimer;
	/**
	 * Two streams on the notification stream; onCreate loads the pulse sound under key 1 of
	 * mSPMap.
	 */
	private final SoundPool mSP = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
	private final HashMap<Integer, Integer> mSPMap = new HashMap<Integer, Integer>();
	/**
	 * Set by the load-complete listener; pulseSoundPlay does nothing until then.
	 */
	private boolean mSPLoadFlag = false;
	private AudioManager mAudioManager;
	// For test condition
	private int testCondition;
	// Timer
	private Timer mWaveDrawTimer;
	// For Continuous collection alarm
    public static final String CONTINUOUS_COLLECTION_CONFIG = "ContinuousCollection_Config"; 
    /**
     * Preference keys under CONTINUOUS_COLLECTION_CONFIG for the continuous-mode alarms, written
     * by ContinuousCollectionAlarmSet and read by getContinuousCollectionWanningSetting.
     */
    public static final String CONTINUOUS_SPO2ALERT_ENABLE = "SpO2Alert_Enable";
    public static final String CONTINUOUS_SPO2ALERT_MIN = "SpO2Alert_Min";
    public static final String CONTINUOUS_SPO2ALERT_MAX = "SpO2Alert_Max";
    public static final String CONTINUOUS_PULSEALERT_ENABLE = "PulseAlert_Enable";
    public static final String CONTINUOUS_PULSEALERT_MIN = "PulseAlert_Min";
    public static final String CONTINUOUS_PULSEALERT_MAX = "PulseAlert_Max";
    public static final String CONTINUOUS_TEMPALERT_ENABLE = "TempAlert_Enable";
    public static final String CONTINUOUS_TEMPALERT_MIN = "TempAlert_Min";
    public static final String CONTINUOUS_TEMPALERT_MAX = "TempAlert_Max";
	// flag
	private boolean isPause;
	
	
	// Handler
    @SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler()
    {
    	// Dispatches messages from ConnectService, UartHandleService, the draw timer, BOXCallback,
    	// the trend helpers and the record listeners; since it runs on the main thread, each case
    	// may change views directly.
    	@Override
    	public void handleMessage(Message msg){
			// Logs every message, the 20 ms tick included.
			CysaRenLog.d("CysaRen" + TAG, "Received Message " + msg.what + "\n" +
			  	              "arg1 " + msg.arg1 + "\n" +
			  	              "arg2 " + msg.arg2);
			switch(msg.what)
			{
			case MainActivity.MESSAGE_CONNECT_STATE:
				// Bluetooth state update
				int state = mConnectService.getState();
				// The title is redrawn on each state change, keeping the spot-done suffix.
				updateTitle(spotDone);
				// Only the two states below act here; any other state leaves the status text and
				// session as they are.
				switch(state)
				{
				case ConnectService.STATE_DISENABLE:
					mTxtStatus.setText(getString(R.string.app_btDisable));
					// A running draw timer means a device session is active. Only then is it torn
					// down when Bluetooth is disabled (STATE_DISENABLE) or disconnected (STATE_DISCONNECTED).
					if(mWaveDrawTimer != null){
						devicelostprocess();
					}
					break;
				case ConnectService.STATE_DISCONNECTED:
					mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
											              .append(" ")
									                      .append(getString(R.string.app_disconnected))
									                      .toString());
					if(mWaveDrawTimer != null){
						devicelostprocess();
					}
					break;
				}
				break;
			case MainActivity.MESSAGE_WORK_STATE:
				// Uart task state update
				switch(msg.arg1)
				{
				case UartHandleService.EXTRA_MEASURE_RESULT:
					switch(msg.arg2)
					{
					// Values come back through the "BOXData1" preferences that BOXCallback
					// committed before posting. Because the callback clears them each frame and
					// stores only in-range readings, an out-of-range value reads as the default 0
					// and shows as dashes.
					case EXTRA_BOX_NEWDATA1:
						SharedPreferences shps = getSharedPreferences( "BOXData1", Activity.MODE_PRIVATE);
						// -1 when the key is absent; only 0 to 14 replaces the status text.
						int sigStrength = shps.getInt("sigStrength", -1);
						// show the signal strength if not in the view mode
						if(!mViewMode)
							if((sigStrength >= 0) && (sigStrength < 15))
								mTxtStatus.setText(new StringBuilder(getString(R.string.app_sigStrength)).append(sigStrength).toString());
						// Update the lastest values from the BOX result persistent storage
						int oximeter = shps.getInt("oximeter", 0);
						int pulserate = shps.getInt("pulserate", 0);
						float temp = shps.getFloat("temp", 0);
						// Check if any warning & show the message
						if(sampleFlag)
							if((WaningDialogDisableTimer <= 0)&&(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX)){
								String warningstring = "";
								// Each check skips values outside the range BOXCallback accepts,
								// so a missing reading (0) raises nothing, and high is tested
								// before low, so one value adds at most one line. Example: SpO2 88
								// with limits 90 to 100 adds the low-SpO2 line.
								if(SpO2WEnable)
								{
									if(oximeter <= 100 && oximeter > 0)
									{
										if(oximeter > SpO2Max)
											warningstring = warningstring + getString(R.string.alarm_SpO2H) + "\n";
										else if(oximeter < SpO2Min)
											warningstring = warningstring + getString(R.string.alarm_SpO2L) + "\n";
									}
								}
								if(PulseWEnable)
								{
									if(pulserate < 255 && pulserate > 0)
									{
										if(pulserate > PulseMax)
											warningstring = warningstring + getString(R.string.alarm_pulseH) + "\n";
										else if(pulserate < PulseMin)
											warningstring = warningstring + getString(R.string.alarm_pulseL) + "\n";
									}
								}
								if(TempWEnable)
								{
									if(temp < 63 && temp > 0)
									{
										if(temp > TempMax)
											warningstring = warningstring + getString(R.string.alarm_tempH) + "\n";
										else if(temp < TempMin)
											warningstring = warningstring + getString(R.string.alarm_tempL) + "\n";
									}
								}
								CysaRenLog.d(TAG_EX, "Warning Text:"+ warningstring);
								if(!warningstring.equals(""))	{	
									CysaRenLog.d(TAG_EX, "Show Waring!!!");
									// An empty string means no limit was crossed; the
									// onWarningConfirm callback passed here starts the pause
									// countdown when invoked.
									WarningDialog.showWarning(BOXActivity.this, warningstring, false, onWarningConfirm);
								}
							}
						// Update view
						if(!mViewMode){
							// Unlike the spot result, these show the single latest frame, not
							// averages.
							mTxtResultSO2.setText(getSO2DetailString(oximeter));
							mTxtResultPls.setText(getPlsDetailString(pulserate));
							mTxtResultTemp.setText(getTempDetailString(temp));
						}
						break;
					// One draw-timer tick. The alarm pause counts down here, so 6000 ticks last
					// about 120 s.
					case EXTRA_BOX_NEWDATA2:
						// Decrease warning disable variable if necessary
						if(WaningDialogDisableTimer > 0)
							WaningDialogDisableTimer--;
						// Refresh trend widget if necessary
						if(mTrendRefreshTimer++ == 3000){
							// Reached when the post-increment saw 3000, so a cycle spans 3001
							// ticks, about 60 s; the trends are only reloaded while recording.
							mTrendRefreshTimer = 0;
							if(sampleFlag)
								trendReloadEx();
						}
						// Draw waveform to display
						if(!mViewMode){
							// One buffered sample is drawn per tick, so the wave advances 50
							// samples per second at the 20 ms period; the lock matches the one
							// BOXCallback takes when adding.
							synchronized(mWaveBuff){
								drawWave();
							}
						}
						// Likewise one pulse-bar value per tick; with an empty queue the bar keeps
						// its last value.
						synchronized (mPulseBuff){
							if(!mPulseBuff.isEmpty()){
								Byte sig = mPulseBuff.peek();
								if(sig != null){
									mPulseBuff.remove();
									mBarGPulse.setValue(sig.intValue());
								}
							}
						}
						// Play pulse sound
						pulseSoundPlayCnt++;
						// Example: at 75 bpm pulseSoundTimer is 40, so a beep plays every 40
						// ticks, 0.8 s. With Integer.MAX_VALUE the count won't reach it within any
						// realistic session.
						if(pulseSoundPlayCnt >= pulseSoundTimer){
							pulseSoundPlay();
							pulseSoundPlayCnt = 0;
						}
						// Check max sample count reached
						if(sampleFlag)
						{
							// The post-increment makes the record end on the tick where the
							// counter already holds mMaxSampleCnt: the 1501st tick in spot mode,
							// about 30 s. In continuous mode the limit is Integer.MAX_VALUE, over
							// a year of ticks away.
							if(mSampleTimerCnt++ == mMaxSampleCnt)
							{
								// Stop sample
								sampleFlag = false;
								mSampleCnt = 0;
								mSampleTimerCnt = 0;
								// Only spot records get a final check, against the active user's
								// own limits rather than the continuous alarm settings, and with a
								// plain warning that starts no pause countdown.
								if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT){
									spotDone = true;
									updateTitle(spotDone);
									String warningstring = "";
										// Uses the whole-record averages with the same valid
										// ranges as the live checks.
										if(Oximeter <= 100 && Oximeter > 0){
											if(Oximeter > mDataManager.getActiveUserInfo().so2Max)
												warningstring = warningstring + getString(R.string.alarm_SpO2H) + "\n";
											else if(Oximeter < mDataManager.getActiveUserInfo().so2Min)
												warningstring = warningstring + getString(R.string.alarm_SpO2L) + "\n";
										}
										if(PulseRate < 255 && PulseRate > 0){
											if(PulseRate > mDataManager.getActiveUserInfo().pulseMax)
												warningstring = warningstring + getString(R.string.alarm_pulseH) + "\n";
											else if(PulseRate < mDataManager.getActiveUserInfo().pulseMin)
												warningstring = warningstring + getString(R.string.alarm_pulseL) + "\n";
										}
										if(Temp < 63 && Temp > 0){
											if(Temp > mDataManager.getActiveUserInfo().tempMax)
												warningstring = warningstring + getString(R.string.alarm_tempH) + "\n";
											else if(Temp < mDataManager.getActiveUserInfo().tempMin)
												warningstring = warningstring + getString(R.string.alarm_tempL) + "\n";
										}
									if(!warningstring.equals("")){	
										WarningDialog.showWarning(BOXActivity.this, warningstring, false);
									}
								}
								// Push result & test condition to last sample buffer & write to file
								byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
								mDataManager.readWaveHeader(mCurOutputFilePath, header, 0);
								mDataManager.pushBoxResult(
										TypeCast.Int2Byte(Oximeter), 
										TypeCast.Int2Byte(PulseRate), 
										Temp, header);
								mDataManager.pushTestCondition(testCondition, header);
								mDataManager.writeHeader(mCurOutputFilePath, header, 0);
								// Notify anyone who registered
								mDataManager.notifyRecordChange(
										DataManager.NEW_RECORD_SAVED, 
										DataManager.MEDICARE_DATA_TYPE_BOXSPOT, 
										mCurOutputFilePath, 
										-1);
								// Clear last values, clear cur file path, reload trend
								Oximeter = 0;
								// Zeroing here lets the next record start its averages fresh.
								PulseRate = 0;
								Temp = 0;
								Oximeter4s = 0;
								PulseRate4s = 0;
								Temp4s = 0;
								// Clearing both paths keeps a later cancelRecord from deleting the
								// finished spot files.
								mCustomerTrendFilePath = null;
								mCurOutputFilePath = null;
								setButtonString();
								trendReloadEx();
							}
						}
						break;
					// Sent by BOXCallback for a result frame with the sensor-off bit.
					case EXTRA_BOX_NOSENSOR:
						mTxtStatus.setText(R.string.app_nosensor);
						break;
					}
					break;
				// Same setup as onServiceConnected does when the device is already present: the
				// callback is pushed so frames reach BOXCallback, then the timer starts;
				// startWaveDrawTimer ignores a repeat while a timer exists.
				case UartHandleService.EXTRA_DEVICE_FOUND:
					// Device detected
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
						mUartHandleService.pushCallback(mCallback);
						startWaveDrawTimer();
						mTxtStatus.setText(getString(R.string.app_deviceReady));
					}
					break;
				// A lost device tears down only for this device type, but the title is refreshed
				// for any type.
				case UartHandleService.EXTRA_DEVICE_LOST:
					// Device disappeared
					if(msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
						devicelostprocess();
					}
					updateTitle(spotDone);
					break;
				}
				break;
			// msg.obj is the Spinner given to WaitForTrendWidgetReadyThread in InitTrend.
			// Selecting position 4 makes onItemSelected load that trend in mode 5 once the widget
			// is ready.
			case MainActivity.MESSAGE_TRENDWIDGET_READY:
				Spinner spin = (Spinner)msg.obj;
				spin.setSelection(4);
				break;
			case MainActivity.MESSAGE_WANNINGDIALOG_CANCEL:
				// Cancelling a warning pauses alarms for 6000 ticks, about 120 s, the same as
				// confirming it.
				BOXActivity.this.WaningDialogDisableTimer = 6000;
				break;
			// An upload success and a record change both reload the last-records table here on the
			// main thread.
			case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
				updateLastRecord();
				break;
			case MainActivity.RECORD_CHANGE_HANDLE_MSG:
				updateLastRecord();
				break;
			// Posted by onCursorGrab so the widget redraw happens on the main thread.
			case MainActivity.MESSAG_UPDATE_TRENDWIDGET:
				TrendWidget t = (TrendWidget)msg.obj;
				t.update();
				break;
			}
    	}
    };  
    
    // Warning Dialog variable
    WarningDialog.OnConfirmCallback onWarningConfirm = new OnConfirmCallback() {
		
		@Override
		public void onConfirm() {
			BOXActivity.this.WaningDialogDisableTimer = 6000;
		}
	};
	
	// Continuouse collection variable
	private Dialog dialogContinuousCollectionAlarmSet = null;
    /**
     * Continuous-mode alarm settings loaded by getContinuousCollectionWanningSetting and read by
     * the NEWDATA1 case of the handler.
     */
    private boolean SpO2WEnable;
    private boolean PulseWEnable;
    private boolean TempWEnable;
    private int SpO2Min;
    private int SpO2Max;
    private int PulseMin;
    private int PulseMax;
    private float TempMin;
    private float TempMax;
    
    // Receiver
    private BroadcastReceiver onReceive = new BroadcastReceiver(){
    	// Handles a record picked in HistoryBrowser: it shows the stored result values and the
    	// first screenful of the stored waveform and enters view mode.
    	@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(HistoryBrowser.ACTION_SELECTED)){
				String filename = intent.getStringExtra(HistoryBrowser.EXTRA_FILENAME);	
				int dataType = intent.getIntExtra(HistoryBrowser.EXTRA_DATATYPE, -1);
				// The path must resolve inside the directory of the given record type; otherwise,
				// or with no file name, the broadcast is ignored.
				if(filename == null || mDataManager == null || !isInTypeDir(filename, dataType))
					return;
				BOXActivity.this.hideGuideImage();
				BOXActivity.this.SpO2WaveFilePath = filename;
				// The file name after the last slash becomes the status text.
				mTxtStatus.setText(filename.substring(filename.lastIndexOf("/") + 1));
				mWaveSaO2.clear();
				if(SpO2WaveFilePath != null){
					if(mDataManager != null && mDataManager.getStorageStatus()){
						// Only what fits the widget is read: with 5000 samples and a 1000-sample
						// window, samples 0 to 999; a shorter file is read whole.
						int sampleCnt = mDataManager.getWaveSampleTotal(SpO2WaveFilePath);
						int sampleLen = mWaveSaO2.getShowBuffLength();
						byte[] wave;
						byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
						// From here live data stops reaching the wave and result views, and
						// BOXCallback empties the live queue on each waveform frame.
						mViewMode = true;
						mDataManager.readWaveHeader(SpO2WaveFilePath, header, 0);
						int oxi = (int)mDataManager.getValue(DataManager.BOX_OXGEN, header);
						int pls = (int)mDataManager.getValue(DataManager.BOX_PULSE, header);
						float temp = mDataManager.getValue(DataManager.BOX_TEMP, header);
						mTxtResultSO2.setText(getSO2DetailString(oxi));
						mTxtResultPls.setText(getPlsDetailString(pls));
						mTxtResultTemp.setText(getTempDetailString(temp));
						if(sampleCnt >= sampleLen){
							wave = new byte[sampleLen];
							mDataManager.readWaveSample(SpO2WaveFilePath, wave, 0, sampleLen);
						}
						else{
							wave = new byte[sampleCnt];
							mDataManager.readWaveSample(SpO2WaveFilePath, wave, 0, sampleCnt);
						}
						setButtonString();
						// The offset goes back to 0 before the first window is appended, matching
						// mViewWaveOffset used by the touch callbacks.
						mWaveSaO2.setOffset(0);
						mViewWaveOffset = 0;
						mWaveSaO2.clear();
						mWaveSaO2.appendWave(wave);
						// Only spot records get the upload button; for a registered user whose
						// header's uploaded flag is 0, an upload prompt shows at once.
						if(dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT){
							showUploadBtn(true, SpO2WaveFilePath);
							if(mDataManager.getActivieUserRegisted()){
								if(mDataManager.getValue(DataManager.RECORD_UPLOADED, header) == 0)
									// Ask if the record needs to be uploaded
									CurrentRecordUploadNotice(R.string.pt_needUploadNotice, R.string.pt_yes, R.string.pt_no);
							}
						}
						else
							showUploadBtn(false, "");
					}
				}
			}
		}
    };
    
    // Waveform view call back
    private WaveWidget.OnTouchCallback onWaveTouchCallback = new WaveWidget.OnTouchCallback() {
		
		// Scrolls the stored waveform by offset samples. The new start is clamped to [0, sampleCnt
		// - sampleLen]: 1000 samples, a 400-sample window, start 500 and move +200 give 700,
		// clamped to 600. When the file is shorter than the window the upper bound is negative and
		// the start ends at 0.
		@Override
		public void onMove(int offset) {
			if(mViewMode &&(BOXActivity.this.SpO2WaveFilePath!= null)){
				if(mDataManager != null && mDataManager.getStorageStatus()){
					int sampleCnt = mDataManager.getWaveSampleTotal(SpO2WaveFilePath);
					int sampleLen = mWaveSaO2.getShowBuffLength();
					int offsetNew = mViewWaveOffset + offset;
					if(offsetNew > (sampleCnt - sampleLen))
						offsetNew = sampleCnt - sampleLen;
					if(offsetNew < 0)
						offsetNew = 0;
					// An unchanged start skips the file read.
					if(offsetNew == mViewWaveOffset)
						return;
					byte[] wave;
					// After clamping this branch reads a full window; the else branch covers a
					// file shorter than the window and reads what remains.
					if(sampleCnt >= (offsetNew+sampleLen)){
						wave = new byte[sampleLen];
						mDataManager.readWaveSample(SpO2WaveFilePath, wave, offsetNew, sampleLen);
					}
					else{
						wave = new byte[sampleCnt - offsetNew];
						mDataManager.readWaveSample(SpO2WaveFilePath, wave, offsetNew, sampleCnt - offsetNew);
					}	
					mWaveSaO2.setOffset(offsetNew);
					mViewWaveOffset = offsetNew;
					mWaveSaO2.appendWave(wave);
				}
			}	
		}

		// A direction above 1 zooms in and moves the start forward by offset; below 1 returns to
		// normal scale and moves it back. Exactly 1, an empty file or a refused scale change leave
		// everything as is and return false.
		@Override
		public boolean onZoom(float direction, int offset) {
			if(mViewMode &&(BOXActivity.this.SpO2WaveFilePath != null)){
				if(mDataManager != null && mDataManager.getStorageStatus()){	
					int sampleCnt = mDataManager.getWaveSampleTotal(SpO2WaveFilePath);
					if(sampleCnt == 0)
						return false;
					boolean zoomok = false;
					int offsetNew = mViewWaveOffset;
					if(direction > 1){
						if(mWaveSaO2.setZoomIn()){
							offsetNew += offset;
							zoomok = true;
						}
					}
					else if(direction < 1){
						if(mWaveSaO2.setNormal()){
							offsetNew -= offset;
							zoomok = true;
						}
					}
					if(zoomok){
						// The window length is read after the scale change, since it changes with
						// the scale, and the start is clamped against the new length.
						int sampleLen = mWaveSaO2.getShowBuffLength();
						if(offsetNew + sampleLen > sampleCnt)
							offsetNew = sampleCnt - sampleLen;
						if(offsetNew < 0)
							offsetNew = 0;
						byte[] wave;
						if(sampleCnt >= (offsetNew+sampleLen)){
							wave = new byte[sampleLen];
							mDataManager.readWaveSample(SpO2WaveFilePath, wave, offsetNew, sampleLen);
						}
						else{
							wave = new byte[sampleCnt - offsetNew];
							mDataManager.readWaveSample(SpO2WaveFilePath, wave, offsetNew, sampleCnt - offsetNew);
						}
						mWaveSaO2.setOffset(offsetNew);
						mViewWaveOffset = offsetNew;
						// replaceWave rather than appendWave, because the scale changed and the
						// old samples must go.
						mWaveSaO2.replaceWave(wave);
					}
					return zoomok; 
				}
				return false;
			}
			return false;
		}

	};
	
	// Trend view call back
	private AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener()
	{
		// Maps the spinner to its trend widget, data item and stored duration, then loads the
		// trend in mode position + 1, so positions 0 to 8 are modes 1 to 9. The duration is
		// handled as a copy and stored back only after a load.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			TrendWidget tw = null;
			byte[] dataitems = new byte[1];
			TimeDuration durat = null;
			switch(parent.getId()){
			case R.id.box_spinnerSaO2Trend:
				tw = mTrendSaO2;
				dataitems[0] = DataManager.BOX_OXGEN;
				durat = mDataManager.new TimeDuration(mTrendSaO2Durat);
				break;
			case R.id.box_spinnerPulseTrend:
				tw = mTrendPulse;
				dataitems[0] = DataManager.BOX_PULSE;
				durat = mDataManager.new TimeDuration(mTrendPulseDurat);
				break;
			case R.id.box_spinnerTEMPTrend:
				tw = mTrendTEMP;
				dataitems[0] = DataManager.BOX_TEMP;
				durat = mDataManager.new TimeDuration(mTrendTEMPDurat);
				break;
			}
			if(tw.isReady()){
				if(tw != null && position >= 0 && position <= 8 && durat.startTime != null && durat.endTime != null)
				{
					// Time-based modes: the duration is fitted to the mode and the widget's frame
					// count, loaded, then stored for later paging and reloads.
					if(position+1 != TrendWidget.TREND_MODE_1HOUR)
					{
						tw.setMode(position+1);
						durat = TrendLoader.adjustDurat2CurrMode(mDataManager, mTrendType, position+1, tw.getMaxFrames(), durat);
						TrendLoader.trendLoad(tw, mDataManager, mTrendType, dataitems, durat);
						switch(parent.getId()){
						case R.id.box_spinnerSaO2Trend:
							mTrendSaO2Durat = durat;
							break;
						case R.id.box_spinnerPulseTrend:
							mTrendPulseDurat = durat;
							break;
						case R.id.box_spinnerTEMPTrend:
							mTrendTEMPDurat = durat;
							break;
						}
					}
					else
					{
						// 1 hour mode
						tw.setMode(TrendWidget.TREND_MODE_1HOUR);
						switch(parent.getId()){
						case R.id.box_spinnerSaO2Trend:
							TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendSaO2Index);
							break;
						case R.id.box_spinnerPulseTrend:
							TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendPulseIndex);
							break;
						case R.id.box_spinnerTEMPTrend:
							TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendTEMPIndex);
							break;
						}
					}
				}	
			}	
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	// Trend touch call back
	private TrendWidget.OnTouchCallback onTrendTouchCallback = new TrendWidget.OnTouchCallback() {
		
		
		// Pages a trend window one step. A left move needs stored data after the current end, a
		// right move data before the current start; otherwise nothing changes.
		@Override
		public void onMove(View v, boolean isLeft) {
			TrendWidget tw = null;
			byte[] dataitems = new byte[1];
			TimeDuration durat = null;
			switch(v.getId()){
			case R.id.box_SaO2Trend:
				tw = mTrendSaO2;
				dataitems[0] = DataManager.BOX_OXGEN;
				durat = mDataManager.new TimeDuration(mTrendSaO2Durat);
				break;
			case R.id.box_PulseTrend:
				tw = mTrendPulse;
				dataitems[0] = DataManager.BOX_PULSE;
				durat = mDataManager.new TimeDuration(mTrendPulseDurat);
				break;
			case R.id.box_TEMPTrend:
				tw = mTrendTEMP;
				dataitems[0] = DataManager.BOX_TEMP;
				durat = mDataManager.new TimeDuration(mTrendTEMPDurat);
				break;
			}
			if(tw.getMode() != TrendWidget.TREND_MODE_1HOUR){
				TimeDuration alldurat = TrendLoader.getStartAndEndDurat(mDataManager, mTrendType);
				if((durat.startTime.after(alldurat.startTime) && (!isLeft)) ||
					durat.endTime.before(alldurat.endTime) && (isLeft))	{
						durat = TrendLoader.moveDurat(mDataManager, mTrendType, tw.getMode(), durat, isLeft);
						if(tw != null && durat.startTime != null && durat.endTime != null)
						{
							TrendLoader.trendLoad(tw, mDataManager, mTrendType, dataitems, durat);
							switch(v.getId()){
							case R.id.box_SaO2Trend:
								mTrendSaO2Durat = durat;
								break;
							case R.id.box_PulseTrend:
								mTrendPulseDurat = durat;
								break;
							case R.id.box_TEMPTrend:
								mTrendTEMPDurat = durat;
								break;
							}
						}
				}
			}
			else{
				// In one-hour mode the index steps by TrendLoader's 10-minute rule; the widget
				// reloads only while the new end lies within the stored range, but the stepped
				// index is kept either way.
				Index allIndex = TrendLoader.getStartAndEndIndex(mDataManager, mTrendType);
				switch(v.getId()){
				case R.id.box_SaO2Trend:			
					mTrendSaO2Index = TrendLoader.getIndexBy10Mins(mDataManager, mTrendType, mTrendSaO2Index, tw.getMaxFrames(), isLeft);
					if(mTrendSaO2Index.end <= allIndex.end)
						TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendSaO2Index);
					break;
				case R.id.box_PulseTrend:
					mTrendPulseIndex = TrendLoader.getIndexBy10Mins(mDataManager, mTrendType, mTrendPulseIndex, tw.getMaxFrames(), isLeft);
					if(mTrendPulseIndex.end <= allIndex.end)
						TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendPulseIndex);
					break;
				case R.id.box_TEMPTrend:
					mTrendTEMPIndex = TrendLoader.getIndexBy10Mins(mDataManager, mTrendType, mTrendTEMPIndex, tw.getMaxFrames(), isLeft);
					if(mTrendTEMPIndex.end <= allIndex.end)
						TrendLoader.trendLoadBy1Hour(tw, mDataManager, mTrendType, dataitems, mTrendTEMPIndex);
					break;
				}
	        }	
		}
		@Override
		public void onCursorGrab(View v) {
			// Posts the widget so the MESSAG_UPDATE_TRENDWIDGET case calls its update on the main
			// thread.
			mHandler.obtainMessage(MainActivity.MESSAG_UPDATE_TRENDWIDGET, v).sendToTarget();
		}
		
		
		
	};
	
	// Button's OnClick call back
	private View.OnClickListener onClick = new View.OnClickListener() {
		
		// Handles the upload, volume, start/stop and the two mode buttons; each case returns at
		// its end.
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.uploadBtn:
				// The header's uploaded flag picks the prompt: 0 asks to upload, any other value
				// asks to upload again. The path is the one last given to showUploadBtn.
				int prompt = R.string.pt_uploadAgainConfirm; 
				byte[] tmp = new byte[DataManager.RECORD_STANDARD_LEN];
				mDataManager.readWaveHeader(uploadPath, tmp, 0);
				if(mDataManager.getValue(DataManager.RECORD_UPLOADED, tmp) == 0)
					prompt = R.string.pt_uploadConfirm;	
				CurrentRecordUploadNotice(prompt, R.string.app_ok, R.string.app_cancel);
				return;
			// The icon and muteflag flip together.
			case R.id.box_btnVolume:
				if(muteflag)
				{
					mbtnVolume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.volumeon, 0, 0, 0);
					muteflag = false;
				}
				else
				{
					mbtnVolume.setCompoundDrawablesWithIntrinsicBounds(R.drawable.volumeoff, 0, 0, 0);
					muteflag = true;
				}
				return;
			// The save button has three roles: Back in view mode, Start when idle and Stop while
			// recording; setButtonString keeps its label in step.
			case R.id.box_btnSave:
				if(mViewMode){
					exitViewModeViewUpdate();
				}
				else{
					// Recording starts or stops only while the attached device is of this type;
					// otherwise an error dialog shows.
					if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
						// Start or stop
						if(!sampleFlag){
							// Spot mode asks for a test condition first, and the choice leads
							// through startConfirm to startRecord; continuous mode starts at once.
							if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT){
								SelectTestConditionBeforeStart();
							}
							else{
								spotDone = false;
								startRecord();
								setButtonString();
								updateTitle(spotDone);
							}
						}
						else{
							// Stopping a continuous record asks first and keeps the file; stopping
							// a spot record early cancels it at once and deletes its files.
							if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX)
								stopConfirmDialogShow();
							else{
								cancelRecord();
								setButtonString();
							}
						}	
					}
					else{
						new CustomDialog.Builder(BOXActivity.this)
						.setTitle(R.string.app_Error)
						.setMessage(R.string.app_notfound)
						.setPositiveButton(getString(R.string.app_ok), null)
						.create().show();
					}
				}
				return;
			// Mode buttons on the guide screen: the continuous one also recomputes the trend
			// ranges; both hide the guide and reload the table for the new type.
			case R.id.btn_boxContinue:
				mTrendType = DataManager.MEDICARE_DATA_TYPE_BOX;
				mMaxSampleCnt = Integer.MAX_VALUE;
				getStartAndEndIndex();
				updateTitle(false);
				hideGuideImage();
				updateLastRecord();
				return;
			case R.id.btn_boxSpot:
				mTrendType = DataManager.MEDICARE_DATA_TYPE_BOXSPOT;
				mMaxSampleCnt = 1500;
				spotDone = false;
				updateTitle(false);
				hideGuideImage();
				updateLastRecord();
				return;
			}
		}
	};
	
    /**
     * The table reload is posted to mHandler instead of done here; changes to other record types
     * are ignored.
     */
    private OnRecordChanged onRecordChanged = new OnRecordChanged() {
		
		@Override
		public synchronized void onChanged(int changeType, int recordType, String path,
				int index) {
			if(recordType == mTrendType){
				mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG).sendToTarget();
			}
		}
	};
    
    /**
     * Only a successful upload of the current type triggers a table reload; the record id rides in
     * arg1, which the handler doesn't read.
     */
    private OnDataUploadResponse onResponse = new OnDataUploadResponse() {
		
		@Override
		public synchronized void onSuccessed(String respString, int recType, int recId,
				String path) {
			if(recType == mTrendType)
			{
				Message msg = mHandler.obtainMessage();
				msg.what = MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
				msg.arg1 = recId;
				msg.sendToTarget();
			}
		}
		
		@Override
		public synchronized void onFailed(int recType, int recId, String path) {
			
		}
		
		@Override
		public synchronized void onException(Exception e, int recType, int recId,
				String path) {
			
		}
		
		@Override
		public synchronized void onTimeOut(int recType, int recId, String path) {
			
		}
	};
	// fields for last record view
	private final static int LAST_RECORD_NUM = 5; 
	private CusTableLayout mTableLayout;
	/**
	 * Shared by the confirm and select dialogs: each new one dismisses the one before it.
	 */
	private Dialog dialog = null;
	private String resultGotPath = "";
	/**
	 * Header buffer for a pending result, paired with resultGotPath, whose empty value means
	 * nothing is pending.
	 */
	private byte[] recordGot = new byte[19];
	
	/**
	 * Canonical paths resolve "." and ".." parts and links before comparing, and a separator is
	 * added to the base so a sibling such as ".../box2/x" doesn't match base ".../box". An
	 * IOException counts as outside.
	 */
	private boolean isInTypeDir(String path, int dataType){
		try{
			String base = new File(String.valueOf(mDataManager.getTypeDir(dataType))).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch(IOException e){
			return false;
		}
	}
	
	/**
	 * The path is stored even when the button stays hidden; the button shows only for a registered
	 * user.
	 */
	private void showUploadBtn(boolean show, String path){
		if(mDataManager.getActivieUserRegisted() && show)
			uploadBtn.setVisibility(View.VISIBLE);
		else
			uploadBtn.setVisibility(View.GONE);
		uploadPath = path;
	}
	
	/**
	 * Opens a dialog filled with the current alarm settings. OK parses the fields, commits them to
	 * CONTINUOUS_COLLECTION_CONFIG and reloads the fields from there; Cancel discards the edits.
	 */
	private void ContinuousCollectionAlarmSet()
	{
		View layout = LayoutInflater.from(this).inflate(R.layout.box_alert_setting, null);
		CheckBox SpO2WCheck = (CheckBox)layout.findViewById(R.id.SpO2AlertEnable);
		EditText SpO2MinEdit = (EditText)layout.findViewById(R.id.eTxtSpO2Min);
		EditText SpO2MaxEdit = (EditText)layout.findViewById(R.id.eTxtSpO2Max);
		CheckBox PlsWCheck = (CheckBox)layout.findViewById(R.id.PulseAlertEnable);
		EditText PlsMinEdit = (EditText)layout.findViewById(R.id.eTxtPulseMin);
		EditText PlsMaxEdit = (EditText)layout.findViewById(R.id.eTxtPulseMax);
		CheckBox TempWCheck = (CheckBox)layout.findViewById(R.id.TempAlertEnable);
		EditText TempMinEdit = (EditText)layout.findViewById(R.id.eTxtBoxTempMin);
		EditText TempMaxEdit = (EditText)layout.findViewById(R.id.eTxtBoxTempMax);
        // Temperatures show two decimals, e.g. 37.5 as "37.50"; the other limits show as plain
        // integers.
        DecimalFormat df = new DecimalFormat("0.00");
		SpO2WCheck.setChecked(SpO2WEnable);
		SpO2MinEdit.setText(""+SpO2Min);	
		CharSequence ctext= SpO2MinEdit.getText();
		// Moves the cursor to the end of each prefilled field so typing appends.
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}
		SpO2MaxEdit.setText(""+SpO2Max);
		ctext= SpO2MaxEdit.getText();
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}
		PlsWCheck.setChecked(PulseWEnable);
		PlsMinEdit.setText(""+PulseMin);
		ctext= PlsMinEdit.getText();
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}
		PlsMaxEdit.setText(""+PulseMax);
		ctext= PlsMaxEdit.getText();
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}
		TempWCheck.setChecked(TempWEnable);
		TempMinEdit.setText(df.format(TempMin));
		ctext= TempMinEdit.getText();
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}
		TempMaxEdit.setText(df.format(TempMax));
		ctext= TempMaxEdit.getText();
		if (ctext instanceof Spannable) {
			Spannable spanText = (Spannable)ctext;
			Selection.setSelection(spanText, ctext.length());
		}

		((Button)layout.findViewById(R.id.positiveButton)).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean spO2WEnable = SpO2WCheck.isChecked();
						boolean pulseWEnable = PlsWCheck.isChecked();
						boolean tempWEnable = TempWCheck.isChecked();
						int spO2Min = TypeCast.CharSequence2Int(SpO2MinEdit.getText());
						int spO2Max = TypeCast.CharSequence2Int(SpO2MaxEdit.getText());
						int pulseMin = TypeCast.CharSequence2Int(PlsMinEdit.getText());
						int pulseMax =TypeCast.CharSequence2Int(PlsMaxEdit.getText()) ;
						float tempMin =TypeCast.CharSequence2Float(TempMinEdit.getText());
						float tempMax = TypeCast.CharSequence2Float(TempMaxEdit.getText());
						SharedPreferences shps = BOXActivity.this.getSharedPreferences( CONTINUOUS_COLLECTION_CONFIG, Activity.MODE_PRIVATE );
						SharedPreferences.Editor e = shps.edit();
						e.putBoolean( CONTINUOUS_SPO2ALERT_ENABLE, spO2WEnable );
						e.putBoolean( CONTINUOUS_PULSEALERT_ENABLE, pulseWEnable);
						e.putBoolean( CONTINUOUS_TEMPALERT_ENABLE, tempWEnable);
						e.putInt( CONTINUOUS_SPO2ALERT_MIN, spO2Min);
						e.putInt( CONTINUOUS_SPO2ALERT_MAX, spO2Max);
						e.putInt( CONTINUOUS_PULSEALERT_MIN, pulseMin);
						e.putInt( CONTINUOUS_PULSEALERT_MAX, pulseMax);
						e.putFloat( CONTINUOUS_TEMPALERT_MIN, tempMin);
						e.putFloat( CONTINUOUS_TEMPALERT_MAX, tempMax);
						// commit writes before returning, and the next call reloads the fields
						// from the same preferences, so the alarm check uses the new values at
						// once.
						e.commit();
						CysaRenLog.d(TAG_EX, "BPMDurativeTestAlarmSet confirm");
						CysaRenLog.d(TAG_EX,"AlarmSet spO2WEnable="+spO2WEnable);
						CysaRenLog.d(TAG_EX,"AlarmSet pulseWEnable="+pulseWEnable);
						CysaRenLog.d(TAG_EX,"AlarmSet tempWEnable="+tempWEnable);
						CysaRenLog.d(TAG_EX,"AlarmSet spO2Min="+spO2Min);
						CysaRenLog.d(TAG_EX,"AlarmSet spO2Max="+spO2Max);
						CysaRenLog.d(TAG_EX,"AlarmSet pulseMin="+pulseMin);
						CysaRenLog.d(TAG_EX,"AlarmSet pulseMax="+pulseMax);
						CysaRenLog.d(TAG_EX,"AlarmSet tempMin="+tempMin);
						CysaRenLog.d(TAG_EX,"AlarmSet tempMax="+tempMax);
						getContinuousCollectionWanningSetting();
						dialogContinuousCollectionAlarmSet.dismiss();
					}
		});
		((Button)layout.findViewById(R.id.negativeButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialogContinuousCollectionAlarmSet.dismiss();	
			}
		});	
		// Touching outside does not close this dialog; the content is added after show.
		dialogContinuousCollectionAlarmSet = new Dialog(this, R.style.Dialog);
		ViewGroup.LayoutParams	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogContinuousCollectionAlarmSet.setCanceledOnTouchOutside(false);
		dialogContinuousCollectionAlarmSet.show();
		dialogContinuousCollectionAlarmSet.addContentView(layout, lp);
	}
	
	/**
	 * Loads the alarm settings, with defaults when none were saved: all alarms off, SpO2 90 to
	 * 100, pulse 60 to 100, temperature 36 to 37.5.
	 */
	private void getContinuousCollectionWanningSetting()
	{
		SharedPreferences shps = getSharedPreferences( CONTINUOUS_COLLECTION_CONFIG, Activity.MODE_PRIVATE );
		SpO2WEnable = shps.getBoolean( CONTINUOUS_SPO2ALERT_ENABLE, false );
		PulseWEnable = shps.getBoolean( CONTINUOUS_PULSEALERT_ENABLE, false);
		TempWEnable = shps.getBoolean( CONTINUOUS_TEMPALERT_ENABLE, false);
		SpO2Min = shps.getInt( CONTINUOUS_SPO2ALERT_MIN, 90);
		SpO2Max = shps.getInt( CONTINUOUS_SPO2ALERT_MAX, 100);
		PulseMin = shps.getInt( CONTINUOUS_PULSEALERT_MIN, 60);
		PulseMax = shps.getInt( CONTINUOUS_PULSEALERT_MAX, 100);
		TempMin = shps.getFloat( CONTINUOUS_TEMPALERT_MIN, 36);
		TempMax = shps.getFloat( CONTINUOUS_TEMPALERT_MAX, (float) 37.5);
		CysaRenLog.d(TAG_EX ,"getContinuousCollectionWanningSetting");
		CysaRenLog.d(TAG_EX,"AlarmGet SpO2WEnable="+SpO2WEnable);
		CysaRenLog.d(TAG_EX,"AlarmGet PulseWEnable="+PulseWEnable);
		CysaRenLog.d(TAG_EX,"AlarmGet TempWEnable="+TempWEnable);
		CysaRenLog.d(TAG_EX,"AlarmGet SpO2Min="+SpO2Min);
		CysaRenLog.d(TAG_EX,"AlarmGet SpO2Max="+SpO2Max);
		CysaRenLog.d(TAG_EX,"AlarmGet PulseMin="+PulseMin);
		CysaRenLog.d(TAG_EX,"AlarmGet PulseMax="+PulseMax);
		CysaRenLog.d(TAG_EX,"AlarmGet TempMin="+TempMin);
		CysaRenLog.d(TAG_EX,"AlarmGet TempMax="+TempMax);
	}
	
	/**
	 * Rebuilt each time it is prepared. The mode switch is removed while recording and otherwise
	 * titled with the mode it would switch to; alert settings appear only in continuous mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
        getMenuInflater().inflate(R.menu.activity_box, menu);
        if(sampleFlag){
           	menu.removeItem(R.id.menu_BOXMode);
        }
        else{
            mMenuItemMode = menu.findItem(R.id.menu_BOXMode);
            if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX){
            	mMenuItemMode.setTitle(R.string.app_boxSpot);
            }
            else{
               	mMenuItemMode.setTitle(R.string.app_boxLong);
            }
        }
        if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT){
        	menu.removeItem(R.id.menu_AlertSetting);
        }
        return true;
    }
	
	/**
	 * True only when all three widgets report ready; trendReloadEx waits for that.
	 */
	private boolean isAllTrendReady(){
		return mTrendSaO2.isReady() &&
			   mTrendPulse.isReady() &&
			   mTrendTEMP.isReady();
	}
	
	private void trendReloadEx(){
		if(isAllTrendReady()){
			trendReload();
		}
	}
	
	/**
	 * Resets every index and duration to the full stored range, then reloads each trend in its own
	 * mode; time-based modes refit the duration to the mode first.
	 */
	private void trendReload(){
		getStartAndEndIndex();
		byte[] dataItems = new byte[1];
		mTrendSaO2.clearTrend();
		dataItems[0] = DataManager.BOX_OXGEN;
		if(mTrendSaO2.getMode() == TrendWidget.TREND_MODE_1HOUR)
			TrendLoader.trendLoadBy1Hour(mTrendSaO2, mDataManager, mTrendType, dataItems, mTrendSaO2Index);
		else{
			mTrendSaO2Durat = TrendLoader.adjustDurat2CurrMode(mDataManager, mTrendType, mTrendSaO2.getMode(), mTrendSaO2.getMaxFrames(), mTrendSaO2Durat);
			TrendLoader.trendLoad(mTrendSaO2, mDataManager, mTrendType, dataItems, mTrendSaO2Durat);
		}
		mTrendPulse.clearTrend();
		dataItems[0] = DataManager.BOX_PULSE;
		if(mTrendPulse.getMode() == TrendWidget.TREND_MODE_1HOUR)
			TrendLoader.trendLoadBy1Hour(mTrendPulse, mDataManager, mTrendType, dataItems, mTrendPulseIndex);
		else{
			mTrendPulseDurat = TrendLoader.adjustDurat2CurrMode(mDataManager, mTrendType, mTrendPulse.getMode(), mTrendPulse.getMaxFrames(), mTrendPulseDurat);
			TrendLoader.trendLoad(mTrendPulse, mDataManager, mTrendType, dataItems, mTrendPulseDurat);
		}
		mTrendTEMP.clearTrend();
		dataItems[0] = DataManager.BOX_TEMP;
		if(mTrendTEMP.getMode() == TrendWidget.TREND_MODE_1HOUR)
			TrendLoader.trendLoadBy1Hour(mTrendTEMP, mDataManager, mTrendType, dataItems, mTrendTEMPIndex);
		else{
			mTrendTEMPDurat = TrendLoader.adjustDurat2CurrMode(mDataManager, mTrendType, mTrendTEMP.getMode(), mTrendTEMP.getMaxFrames(), mTrendTEMPDurat);
			TrendLoader.trendLoad(mTrendTEMP, mDataManager, mTrendType, dataItems, mTrendTEMPDurat);
		}
	}
	
	private MenuItem mMenuItemMode;
	/**
	 * Any menu choice hides the guide screen first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideGuideImage();
		switch(item.getItemId()){
		case R.id.menu_BOXhistory:		
			// History needs storage; the user then picks continuous or spot records.
			if(mDataManager.getStorageStatus()){
				SelectDataTypeBeforeHistoryView();					
			}
			break;
       	case R.id.menu_AlertSetting:
       		ContinuousCollectionAlarmSet();
       		break;	
    	// Swaps record type and tick limit, then refreshes table, button, title and, once the
    	// widgets are ready, the trends. onPrepareOptionsMenu removes this item while recording.
    	case R.id.menu_BOXMode:
    		if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX){
    			mTrendType = DataManager.MEDICARE_DATA_TYPE_BOXSPOT;
    			mMaxSampleCnt = 1500;
    			spotDone = false;
    			updateLastRecord();
    		}
    		else{
    			mTrendType = DataManager.MEDICARE_DATA_TYPE_BOX;
    			mMaxSampleCnt = Integer.MAX_VALUE;
    			updateLastRecord();
    		}
    		setButtonString();
    		updateTitle(false);
    		trendReloadEx();
    		break;
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// isPause keeps showToast quiet while the activity is not in front.
		isPause = false;
	}
	
	@Override
	public void onPause() {
		isPause = true;
		super.onPause();
	}
	
	/**
	 * Each widget gets its own copy of the full range, so paging one trend leaves the others where
	 * they are.
	 */
	private void getStartAndEndIndex(){
		Index idx = TrendLoader.getStartAndEndIndex(mDataManager, mTrendType);
		TimeDuration durat = TrendLoader.getStartAndEndDurat(mDataManager, mTrendType);
		mTrendSaO2Index = mDataManager.new Index(idx);
		mTrendPulseIndex = mDataManager.new Index(idx);
		mTrendTEMPIndex = mDataManager.new Index(idx);
		mTrendSaO2Durat = mDataManager.new TimeDuration(durat);
		mTrendPulseDurat = mDataManager.new TimeDuration(durat);
		mTrendTEMPDurat = mDataManager.new TimeDuration(durat);
	}
	
	private TrendWidget mTrendSaO2;
	private TrendWidget mTrendPulse;
	private TrendWidget mTrendTEMP;
	private Spinner mSaO2Spinner;
	private Spinner mPulseSpinner;
	private Spinner mTEMPSpinner;
	private Index mTrendSaO2Index;
	private Index mTrendPulseIndex;
	private Index mTrendTEMPIndex;
	private TimeDuration mTrendSaO2Durat;
	private TimeDuration mTrendPulseDurat;
	private TimeDuration mTrendTEMPDurat;
	
	/**
	 * Starts one helper thread per trend widget, each given the widget, its spinner and mHandler;
	 * the handler's TRENDWIDGET_READY case expects the spinner back in msg.obj.
	 */
	private void InitTrend()
	{	
		TrendLoader.WaitForTrendWidgetReadyThread wftwrSaO2 = 
				(new TrendLoader()).new WaitForTrendWidgetReadyThread(mTrendSaO2,
						   mSaO2Spinner, mHandler);
		wftwrSaO2.start();
		TrendLoader.WaitForTrendWidgetReadyThread wftwrPulse = 
				(new TrendLoader()).new WaitForTrendWidgetReadyThread(mTrendPulse,
						   mPulseSpinner, mHandler);
		wftwrPulse.start();
		TrendLoader.WaitForTrendWidgetReadyThread wftwrTEMP = 
				(new TrendLoader()).new WaitForTrendWidgetReadyThread(mTrendTEMP,
						   mTEMPSpinner, mHandler);
		wftwrTEMP.start();
	}
	
	/**
	 * The parameter shadows the field; callers pass the field or false.
	 */
	private void updateTitle(boolean spotDone){
		if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX)
			setTitle(R.string.app_OximeterContinuousMode);
		else{
			String title = getString(R.string.app_OximeterSpotMode);
			if(spotDone)
				title = title + "  (" + getString(R.string.app_spotDone) + ")";
			setTitle(title);
		}
	}
	
	private TextView mTxtStatus;
	private TextView mTxtSaO2Label;
	private TextView mTxtResultSO2;
	private TextView mTxtResultPls;
	private TextView mTxtResultTemp;
	private WaveWidget mWaveSaO2;
	private Button mbtnVolume;
	private Button mbtnSave;
	private Button mbtnSpot;
	private Button mbtnContinue;
	private ImageView mImgGuide;
	private RelativeLayout mLayoutResult;
	private ScrollView mLayoutTrend;
	private BarGraph mBarGPulse;
	private Button uploadBtn;
	private String confirmPath;
	private String uploadPath;
	private DataManager mDataManager;
	private RecordUploaded mRecordUploaded;
	private Toast mToast;
	
	/**
	 * Views and mDataManager are set up before the trend ranges, trend widgets and table that
	 * depend on them. mHandler receives service messages only after the services bind, which
	 * happens after this method; the alarm settings load last.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_box);
		// Find the appropriate view & set up 
		updateTitle(false);
		mTxtStatus = (TextView) findViewById(R.id.box_txtStatus);
		mTxtResultSO2 = (TextView) findViewById(R.id.box_txtResultSO2);
	    mTxtResultPls = (TextView) findViewById(R.id.box_txtResultPls); 
		mTxtSaO2Label = (TextView) findViewById(R.id.box_labelSaO2);
		// Result, trend and wave views stay hidden behind the guide image until hideGuideImage
		// runs.
		mTxtSaO2Label.setVisibility(View.INVISIBLE);
	    mLayoutResult = (RelativeLayout) findViewById(R.id.relativeLayoutResult);
	    mLayoutResult.setVisibility(View.INVISIBLE);
	    mLayoutTrend = (ScrollView) findViewById(R.id.boxtrend_ScrollView);
	    mLayoutTrend.setVisibility(View.INVISIBLE);
		mTxtResultTemp  = (TextView) findViewById(R.id.box_txtResultTemp);
		mTxtResultSO2.setText(getSO2DetailString(Oximeter4s));
		mTxtResultPls.setText(getPlsDetailString(PulseRate4s));
		mTxtResultTemp.setText(getTempDetailString(Temp4s));
		mWaveSaO2 = (WaveWidget) findViewById(R.id.box_waveSaO2);
		mWaveSaO2.setParameters(
				100, 0, 0, 50, 0, 0, 0, 8, 6, 2, 0.5f
				);
		mWaveSaO2.setOnTouchCallback(onWaveTouchCallback);
		mWaveSaO2.reset();
		mWaveSaO2.setTimeTagVisibility(false);
		mWaveSaO2.setVisibility(View.INVISIBLE);
		mbtnVolume = (Button) findViewById(R.id.box_btnVolume);	
		mbtnVolume.setOnClickListener(onClick);
		mbtnSave = (Button) findViewById(R.id.box_btnSave);	
		mbtnSave.setOnClickListener(onClick);
		// Start/Stop stays unclickable until the UART service connects and onServiceConnected
		// enables it.
		mbtnSave.setClickable(false);
		//button for continuous & spot mode select
		mbtnSpot = (Button)findViewById(R.id.btn_boxSpot);
		mbtnSpot.setOnClickListener(onClick);
		mbtnContinue = (Button)findViewById(R.id.btn_boxContinue);
		mbtnContinue.setOnClickListener(onClick);
		// pulse bar graph
		mBarGPulse = (BarGraph)findViewById(R.id.box_barGraph);
		// Bar values are masked to 4 bits in BOXCallback, so 15 is the top.
		mBarGPulse.setMax(15);
		// upload process
		uploadBtn = (Button)this.findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(onClick);
		mDataManager = DataManager.getInstance(this);
		mRecordUploaded = RecordUploaded.getInstance(this);
		// create bin directory
		File bindir = new File(mDataManager.getTypeDir(DataManager.MEDICARE_DATA_TYPE_BOX)+"/TrendBin/");
		if(!(bindir.exists() && bindir.isDirectory())){
			bindir.mkdir();
		}
		File bindir1 = new File(mDataManager.getTypeDir(DataManager.MEDICARE_DATA_TYPE_BOXSPOT)+"/TrendBin/");
		if(!(bindir1.exists() && bindir1.isDirectory())){
			bindir1.mkdir();
		}
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_BOX);
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_BOXSPOT);
		// Variables init
		mDeviceReadyDebounceCnt = 0;
		mDeviceReadyFlag = false;
		showUploadBtn(false, "");
		// Init trend index & duration
		getStartAndEndIndex();
		// init trend view
		initTrendView();
		// init trend
		InitTrend();
		// Get AudioManager for pulse sound
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Init image view
        mImgGuide = (ImageView)findViewById(R.id.box_ImgGuide);
        // Init table layout
		mTableLayout = (CusTableLayout)findViewById(R.id.tabLastRecords);
		// Null lists make updateLastRecord build the table from scratch.
		mTableRows = null;
		lastRecordsPaths = null;
		updateLastRecord();
		// register record changed listener
		mDataManager.RegisteRecordChangedHandler(onRecordChanged);
		// init soundpool
		mSPMap.put(1, mSP.load(this, R.raw.pulse, 1));
		mSP.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				mSPLoadFlag = true;
			}		
		});
		// Bind Connect Service & Uart Handle Service
		Intent bindintent = new Intent(this, ConnectService.class);
		// Both services bind asynchronously; their connection callbacks finish the setup.
		bindService(bindintent, mBTConnection, BIND_AUTO_CREATE);
		Intent bindintent1 = new Intent(this, UartHandleService.class);
		bindService(bindintent1, mUartConnection, BIND_AUTO_CREATE);
		// register BroadCastReceiver
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(HistoryBrowser.ACTION_SELECTED);
		// Unregistered in onDestroy.
		this.registerReceiver(onReceive, ifilter);
		// Get Continuous Collection Alarm Setting
		getContinuousCollectionWanningSetting();
	}
	
	// table view row & cells 
	private static final int LAST_RECORD_TESTTIME_COL = 0;
	private static final int LAST_RECORD_BOX_COL = 1;
	private static final int LAST_RECORD_PLS_COL = 2;
	private static final int LAST_RECORD_TEMP_COL = 3;
	private static final int LAST_RECORD_TABLE_BTN_COL = 4;
	private boolean tableLoading = false;
	private List<TableRowCells> mTableRows;
	private List<String> lastRecordsPaths;
	/**
	 * Fills a table of one header row and five record rows from the record directory of the
	 * current type. File names are sorted and the last five taken in reverse order, each row
	 * showing its header's date, values and upload state; the paths are kept so a row click knows
	 * its file.
	 */
	protected void updateLastRecord() {
		tableLoading = true;
		boolean init = false;
		int Recordcnt = LAST_RECORD_NUM;
		int white = this.getResources().getColor(R.color.White);
		int black = this.getResources().getColor(R.color.Black);
		int blue = this.getResources().getColor(R.color.Blue);
		int red = this.getResources().getColor(R.color.Red);
		// The row and cell objects are built once; later calls only change cell contents and
		// refresh.
		if(mTableRows == null)
		{
			init = true;
			mTableRows = new ArrayList<TableRowCells>();	
			// Init top row
			List<TableCell> mCells;	
			mCells = new ArrayList<TableCell>();
			mCells.add(new TableCell(TableCell.STRING, R.string.app_testTime, null, black, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.app_sao2, null, black, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.app_pulse, null, black, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.app_temp, null, black, null));
			mCells.add(new TableCell(TableCell.STRING, R.string.pt_upload, null, black, null));
			mTableRows.add(new TableRowCells(mCells));
			// Init table body
			for(int i = 0;i < Recordcnt;i++)
			{
				mCells = new ArrayList<TableCell>();
				mCells.add(new TableCell(TableCell.STRING));
				mCells.add(new TableCell(TableCell.STRING));
				mCells.add(new TableCell(TableCell.STRING));
				mCells.add(new TableCell(TableCell.STRING));
				mCells.add(new TableCell(TableCell.BUTTON));
				mTableRows.add(new TableRowCells(mCells));
			}
		}
		List<String> tmplist = new ArrayList<String>();
		String dirPath = mDataManager.getRecordDir(mTrendType);
		File userdir = new File(dirPath);
		FileFilter filter = null;
		File[] files = userdir.listFiles(filter);
		for(int i=0;i<files.length;i++)
		{
			if(files[i].isFile())
				tmplist.add(files[i].getName());
		}
		Collections.sort(tmplist);
		List<String> newLastRecordsPaths = new ArrayList<String>();
		newLastRecordsPaths.clear();
		int total = tmplist.size();
		int idx = tmplist.size() - 1;
		int boxV = 0,plsV = 0;
		float tmpV = 0;
		// idx walks back from the end of the sorted list: with 7 names, rows 1 to 5 show names 6,
		// 5, 4, 3 and 2.
		for(int i = 0;(i < Recordcnt)&&(i < total);i++)
		{
			byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
			String filaName = tmplist.get(idx);
			String filePath = dirPath+"/"+filaName;
			newLastRecordsPaths.add(filePath);
			mDataManager.readWaveHeader(filePath,header,0);
			String testTime =
            		String.format("%04d-%02d-%02d %02d:%02d:%02d",
            			(int)mDataManager.getValue(DataManager.DATE_Y, header),
            			(int)mDataManager.getValue(DataManager.DATE_M, header),
            			(int)mDataManager.getValue(DataManager.DATE_D, header),
            			(int)mDataManager.getValue(DataManager.TIME_H, header),
            			(int)mDataManager.getValue(DataManager.TIME_M, header),
            			(int)mDataManager.getValue(DataManager.TIME_S, header));
			boxV =(int) mDataManager.getValue(DataManager.BOX_OXGEN, header);
			plsV = (int)mDataManager.getValue(DataManager.BOX_PULSE, header);
			tmpV = mDataManager.getValue(DataManager.BOX_TEMP, header);
			String box = "";
			String pls = "";
			String tmp = "";
			// Zero values are left blank.
			if(boxV > 0)
				box += boxV;
			if(plsV > 0)
				pls += plsV;
			if(tmpV > 0)
				tmp += tmpV;
			boolean uploaded;
			if(mDataManager.getValue(DataManager.RECORD_UPLOADED, header) > 0)
				uploaded = true;
			else
				uploaded = false;
			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0, testTime, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_BOX_COL).setContent(0, box, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_PLS_COL).setContent(0, pls, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TEMP_COL).setContent(0, tmp, black, null);
			if(uploaded){
				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_uploadedInd, null, blue, mOnTableCellClickListener);
			}
			else{
				mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_unUploadedInd, null, red, mOnTableCellClickListener);
			}
			idx--;
		}
		// The new paths replace the old list in one assignment, after the list is complete.
		lastRecordsPaths = newLastRecordsPaths;
		// Rows beyond the available records are blanked: with 2 records, rows 3 to 5.
		for(int i = total;i < Recordcnt;i++)
		{
			mTableRows.get(i + 1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0, null, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_BOX_COL).setContent(0, null, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_PLS_COL).setContent(0, null, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TEMP_COL).setContent(0, null, black, null);
			mTableRows.get(i + 1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(0, null, blue, null);
		}
		mTableLayout.setStretchAllColumns(true);
		boolean uploadAllow;
		// The upload column shows only for a registered user in spot mode.
		if(mDataManager.getActivieUserRegisted() && mTrendType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT)
			uploadAllow = true;
		else
			uploadAllow = false;
		mTableLayout.setColumnCollapsed(LAST_RECORD_TABLE_BTN_COL, !uploadAllow);
		if(init){
			mTableLayout.setChild(new TableChild(this, mTableLayout, mTableRows, black, white));
		}
		else{
			mTableLayout.getChild().Refresh();
		}	
		tableLoading = false;
	}
	
	private OnTableCellClickListener mOnTableCellClickListener = new OnTableCellClickListener() {
		
		// Row 0 is the header, so row r maps to path r - 1. Clicks during a rebuild, or on blanked
		// rows beyond the list, are ignored.
		@Override
		public void onClick(View v, int row, int col) {
			if((!tableLoading) && (lastRecordsPaths != null)){
				if(row - 1 < lastRecordsPaths.size()){
					String path = lastRecordsPaths.get(row - 1);
					int prompt = R.string.pt_uploadAgainConfirm; 
					byte[] tmp = new byte[DataManager.RECORD_STANDARD_LEN];
					mDataManager.readWaveHeader(path, tmp, 0);
					if(mDataManager.getValue(DataManager.RECORD_UPLOADED, tmp) == 0)
						prompt = R.string.pt_uploadConfirm;
					CurrentRecordUploadNotice(prompt, R.string.app_ok, R.string.app_cancel, path);
				}
			}
		}
	};
	
	/**
	 * Builds a three-line summary with CRLF line breaks.
	 */
	public String getDetailString(int box, int pls, float tmp){
		return getString(R.string.app_boxOlabel) + 
				": " +
				box +
				"%\r\n" +
				getString(R.string.app_boxPlabel) + 
				": " +
				pls +
				" " +
				getString(R.string.app_PulseUnit) +
				"\r\n" +
				getString(R.string.app_Templabel) +
				": " +
				tmp +
				" " +
				getString(R.string.app_TempUnit);
				
	}
	
	/**
	 * Zero or less shows placeholder dashes instead of a number.
	 */
	private String getSO2DetailString(int so2) {
		return getString(R.string.app_boxOlabel) + ": " +(so2 > 0 ? so2 : "--") + "%";
	}
	
	private String getPlsDetailString(int pulse){
			return getString(R.string.app_boxPlabel) + ": " +(pulse > 0 ? pulse: "---") + " " + getString(R.string.app_PulseUnit);
	}
	
	private String getTempDetailString(float temp){
		// For example 36.7 shows as "36.7", and 5.2 is padded to " 5.2".
		return getString(R.string.app_Templabel) + ": " +(temp > 0 ? String.format("%4.1f", temp) : "--.-") + " " + getString(R.string.app_TempUnit);
	}	
	
	/**
	 * Restores the live screen: status text from the Bluetooth state, replaced by device-ready
	 * when a device of this type is attached, then the current averages and an empty wave.
	 */
	private void exitViewModeViewUpdate(){
		showUploadBtn(false, "");   
        // update title bar
	    if(mConnectService != null){
			switch(mConnectService.getState())
			{
			case ConnectService.STATE_DISENABLE:
				mTxtStatus.setText(getString(R.string.app_btDisable));
				break;
			case ConnectService.STATE_CONNECTED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
	                       .append(" ")
	                       .append(getString(R.string.app_connected))
	                       .toString());
				break;
			case ConnectService.STATE_CONNECTFAILED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
	                       .append(" ")
	                       .append(getString(R.string.app_connectfailed))
	                       .toString());
				break;
			case ConnectService.STATE_DISCONNECTED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
	                       .append(" ")
	                       .append(getString(R.string.app_disconnected))
	                       .toString());
				break;
			}
		}
		if(mUartHandleService != null){
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX)
				mTxtStatus.setText(getString(R.string.app_deviceReady));
		}
		mTxtResultSO2.setText(getSO2DetailString(Oximeter4s));
		mTxtResultPls.setText(getPlsDetailString(PulseRate4s));
		mTxtResultTemp.setText(getTempDetailString(Temp4s));
		mWaveSaO2.clear();
		//update flag
		mViewMode = false;
		//update button text
		setButtonString();
	}
	
	/**
	 * Clears values and buffers, stamps the time, and writes a header with the date and a zero
	 * sample count to a new path built from type and time; sampleFlag is set last so BOXCallback
	 * appends only once the file exists.
	 */
	private void startRecord(){
		byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
		// clear trend value
		trendValueReset();
		// clear display & reset flag
		Oximeter = 0;
		PulseRate = 0;
		Temp = 0;
		mWaveSaO2.clear();
		synchronized (mWaveBuff) {
			mWaveBuff.clear();
		}
		//clear pulse buff
		synchronized (mPulseBuff){
			mPulseBuff.clear();
		}
		mMeasureTime.setToNow();
		mSampleCnt = 0;
		mViewMode = false;
		mSampleTimerCnt = 0;		
		//DateAndTime push to header
		mDataManager.pushDTBytes(mMeasureTime, header);
		mDataManager.pushSampleCnt(mSampleCnt, header);
		mCurOutputFilePath = mDataManager.genRecordFilePath(mTrendType, mMeasureTime);
		mCustomerTrendFilePath = mDataManager.getCustomerTrendBinFile(mTrendType, mMeasureTime);
		mDataManager.writeHeader(mCurOutputFilePath, header, 0);
		//disable measure time out check
		mUartHandleService.disableMeasuringTimeoutCheck();
		sampleFlag = true;
	}
	
	/**
	 * Ends any running record. A running continuous record is kept, with its result set from the
	 * current four-frame averages; in spot mode any file still named by the paths is deleted.
	 * Flags and counters reset in both modes.
	 */
	private void cancelRecord(){
		if(sampleFlag){
			if(mMaxSampleCnt == Integer.MAX_VALUE){
				byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
				// Push result to last sample buffer & write to file
				mDataManager.readWaveHeader(mCurOutputFilePath, header, 0);
				mDataManager.pushBoxResult(
						TypeCast.Int2Byte(Oximeter4s), 
						TypeCast.Int2Byte(PulseRate4s), 
						Temp4s, header);
				mDataManager.writeHeader(mCurOutputFilePath, header, 0);
				// Notify anyone who registered
				mDataManager.notifyRecordChange(
						DataManager.NEW_RECORD_SAVED, 
						DataManager.MEDICARE_DATA_TYPE_BOX, 
						mCurOutputFilePath, 
						-1);
				// The kept record's paths are cleared, so a later cancel in spot mode can't delete it.
				mCurOutputFilePath = null;
				mCustomerTrendFilePath = null;
			}
		}
		sampleFlag = false;
		mSampleCnt = 0;
		mSampleTimerCnt = 0;
		Oximeter4s = 0;
		PulseRate4s = 0;
		Temp4s = 0;
		// A spot record that completed normally, or a finished continuous one, has its paths
		// cleared already, so nothing is deleted here.
		if(mMaxSampleCnt != Integer.MAX_VALUE){
			if(mCurOutputFilePath != null){
				File file = new File(mCurOutputFilePath);
				file.delete();
				mCurOutputFilePath = null;
			}
			if(mCustomerTrendFilePath != null){
				File file = new File(mCustomerTrendFilePath);
				file.delete();
				mCustomerTrendFilePath = null;
			}
		}
	}
	
	/**
	 * Label priority: view mode first, then idle, then recording.
	 */
	private void setButtonString(){
		if(mViewMode)
			mbtnSave.setText(R.string.app_back);
		else if(!sampleFlag)
			mbtnSave.setText(R.string.app_start);
		else
			mbtnSave.setText(R.string.app_stop);
	}
	
	/**
	 * Swaps the guide image and mode buttons for the measurement views.
	 */
	private void hideGuideImage(){
		mImgGuide.setVisibility(View.INVISIBLE);
		mLayoutResult.setVisibility(View.VISIBLE);
		mLayoutTrend.setVisibility(View.VISIBLE);
		mTxtSaO2Label.setVisibility(View.VISIBLE);
		mWaveSaO2.setVisibility(View.VISIBLE);
		setButtonString();
		mbtnSave.setVisibility(View.VISIBLE);
		mbtnSpot.setVisibility(View.GONE);
		mbtnContinue.setVisibility(View.GONE);
	}
	
	/**
	 * Used for continuous records only: OK ends the record and keeps it through cancelRecord.
	 */
	private void stopConfirmDialogShow() {
		CustomDialog.Builder builder = new CustomDialog.Builder(
				BOXActivity.this);
		builder.setMessage(getString(R.string.app_boxStopConfirm));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// stop recording
						cancelRecord();
						setButtonString();
						dialog.dismiss();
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
	
	/**
	 * OK keeps the record, tells the service to quit when the device is of this type, and closes
	 * the activity.
	 */
	private void exitConfirmDialogShow() {
		CustomDialog.Builder builder = new CustomDialog.Builder(
				BOXActivity.this);
		builder.setMessage(getString(R.string.app_boxExitConfirm));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelRecord();
						if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
							mUartHandleService.forceQuit();
						}
						BOXActivity.this.finish();
						dialog.dismiss();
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
	
	/**
	 * Back leaves view mode first; otherwise continuous recording asks, and any other state
	 * cancels (deleting a partial spot record) and closes. Other keys are not consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
  
		boolean consumed = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mViewMode){
				exitViewModeViewUpdate();
			}
			else{
				if(sampleFlag && (mTrendType == DataManager.MEDICARE_DATA_TYPE_BOX)){
					exitConfirmDialogShow();	
				}
				else{
					cancelRecord();
					if(mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
						mUartHandleService.forceQuit();
					}
					BOXActivity.this.finish();
				}
			}
			consumed = true;
  		}
  		return consumed;
	}
	
	@Override
	protected void onDestroy() {
		// The draw timer is stopped before the handler is unregistered, so no further tick
		// messages are posted. The receiver registered in onCreate and the sound pool are released
		// here.
		mDataManager.UnregisteRecordChangedHandler(onRecordChanged);
		super.onDestroy();
		stopWaveDrawTimer();
		if(mUartHandleService != null){
			mUartHandleService.unregisterHandler(mHandler);
			// popCallback matches the pushCallback done for this device type.
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX)
				mUartHandleService.popCallback();
			unbindService(mUartConnection);
			mUartHandleService = null;
		}
		if(mConnectService != null){
			mConnectService.deleteHandler(mHandler);
			unbindService(mBTConnection);
			mConnectService = null;
		}
		this.unregisterReceiver(onReceive);
		mSP.release();
	}
	
	/**
	 * Posts the file as a spot record for the active account; the toast reports only whether
	 * posting began, and the outcome arrives later through onResponse.
	 */
	private void CurrentRecordUpload(String path){
		boolean uploadingStart = mRecordUploaded.RecordPost(DataManager.MEDICARE_DATA_TYPE_BOXSPOT, -1, mDataManager.getActiveUserAccount(), path, onResponse);
		if(uploadingStart)
			showToast(R.string.pt_uploadStart);
		else
			showToast(R.string.pt_uploadReject);
	}
	
	/**
	 * The path is parked in confirmPath, which the OK listener reads at click time; a newer dialog
	 * replaces both the dialog and the path.
	 */
	private void CurrentRecordUploadNotice(int id, int OK_id, int Cancel_id, String path){
		if(dialog != null)
			dialog.dismiss();
		confirmPath = path;
		dialog = ConfirmDialog.getInstance()
				.ShowDialog(this,id,OK_id,new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						if(dialog != null){
							dialog.dismiss();
							CurrentRecordUpload(confirmPath);	
						}
					}
				},Cancel_id,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(dialog != null)
							dialog.dismiss();	
					}
				});	
	}
	
	/**
	 * Uses the path last given to showUploadBtn.
	 */
	private void CurrentRecordUploadNotice(int id, int OK_id, int Cancel_id){
		CurrentRecordUploadNotice(id, OK_id, Cancel_id, uploadPath);
	}
	
	/**
	 * Rechecks the device after the condition dialog, since it may have gone in the meantime.
	 */
	private void startConfirm(){
		if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
			if(!sampleFlag){
				if(mTrendType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT){
					spotDone = false;
					startRecord();
					setButtonString();
					updateTitle(spotDone);
				}
			}
		}
		else{
				new CustomDialog.Builder(BOXActivity.this)
				.setTitle(R.string.app_Error)
				.setMessage(R.string.app_notfound)
				.setPositiveButton(getString(R.string.app_ok), null)
				.create().show();
		}
	}
	
	/**
	 * Stores position + 1 as the test condition, so the first item is 1; it is written into trend
	 * points and into the header when the spot record ends.
	 */
	private void SelectTestConditionBeforeStart(){
		if(dialog != null)
			dialog.dismiss();
		dialog = ConfirmDialog.getInstance()
				.ShowTestConditionSelectDialog(this,R.string.app_selectTestCondition,TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_BOX).getConditions(), new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						testCondition = position + 1;
						dialog.dismiss();
						startConfirm();
					}
				});
	}
	
	/**
	 * Works on a pending result in resultGotPath and recordGot: a choice writes the condition into
	 * the header, saves it and the trend under the ECG type, notifies and posts
	 * MESSAGE_TESTCONDITION_SELECTED; cancelling deletes the pending file.
	 */
	private void SelectTestConditionAfterResult(){
		if(dialog != null)
			dialog.dismiss();
		dialog = ConfirmDialog.getInstance()
				.ShowTestConditionSelectDialog(this,R.string.app_selectTestCondition,TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_ECG).getConditions(), new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						String path = resultGotPath;
						resultGotPath = "";
						dialog.dismiss();
						testCondition = position + 1;
						if(!path.equals("")){
							mDataManager.pushTestCondition(testCondition, recordGot);
							mDataManager.writeHeader(path, recordGot, 0);
							mDataManager.saveTrend(DataManager.MEDICARE_DATA_TYPE_ECG, recordGot, 0);
							mDataManager.notifyRecordChange(DataManager.NEW_RECORD_SAVED, 
									DataManager.MEDICARE_DATA_TYPE_ECG, 
									path, 
									-1);
							Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TESTCONDITION_SELECTED);
							msg.obj = path;
							msg.sendToTarget();
						}
					}
				},new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						if(!resultGotPath.equals("")){
							File file = new File(resultGotPath);
							file.delete();
							resultGotPath = "";
						}	
					}
				});
	}
	
	/**
	 * Item 0 opens continuous records, any later item spot records.
	 */
	private void SelectDataTypeBeforeHistoryView(){
		if(dialog != null)
			dialog.dismiss();
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.app_boxLong));
		list.add(getString(R.string.app_boxSpot));
		dialog = ConfirmDialog.getInstance()
				.ShowTestConditionSelectDialog(this,R.string.menu_history,list, new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						if(dialog != null)
							dialog.dismiss();
						int type = DataManager.MEDICARE_DATA_TYPE_BOX;
						if(position > 0)
							type = DataManager.MEDICARE_DATA_TYPE_BOXSPOT;
						gotoHistoryBrowser(type);
					}
		});
	}
	
	private void gotoHistoryBrowser(int type){
		if(mDataManager.getStorageStatus()){
			Intent startintent = new Intent(this,HistoryBrowser.class);
			startintent.putExtra("DataType", type);
			startActivity(startintent);
		}
	}
	
	private void showToast(int id){
		showToast(getString(id));
	}
	
	/**
	 * One Toast is reused so a new message replaces the last; nothing shows while paused.
	 */
	private void showToast(String string){
		if(!isPause){
			if(mToast == null){
				mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0,0);
			}
			else{
				mToast.setText(string);
			}
			mToast.show();
		}
	}
	
	private void cancelToast(){
		if(mToast!= null){
			mToast.cancel();
		}
	}
	
	private UartHandleService mUartHandleService;
	/**
	 * On connect the handler registers and the save button unlocks. A device of this type already
	 * attached gets the same setup as EXTRA_DEVICE_FOUND; then the service resumes.
	 */
	private ServiceConnection mUartConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mUartHandleService = ((UartHandleService.uartHandleBinder)service).getService();
			mUartHandleService.registerHandler(mHandler);
			mbtnSave.setClickable(true);
			if(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_BOX){
				mUartHandleService.pushCallback(mCallback);
				mTxtStatus.setText(getString(R.string.app_deviceReady));
				startWaveDrawTimer();
			}
			mUartHandleService.resume(); 
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mUartHandleService = null;	
		}		
	};
	
	/**
	 * Registers for state messages and shows the current state at once.
	 */
	private ServiceConnection mBTConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mConnectService = ((ConnectService.ConnectBinder)service).getService();
			mConnectService.addHandler(mHandler);
			switch(mConnectService.getState())
			{
			case ConnectService.STATE_DISENABLE:
				mTxtStatus.setText(getString(R.string.app_btDisable));
				break;
			case ConnectService.STATE_CONNECTED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
						                      .append(" ")
						                      .append(getString(R.string.app_connected))
						                      .toString());
				break;
			case ConnectService.STATE_CONNECTFAILED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
						                      .append(" ")
						                      .append(getString(R.string.app_connectfailed))
						                      .toString());
				break;
			case ConnectService.STATE_DISCONNECTED:
				mTxtStatus.setText(new StringBuilder().append(mConnectService.getCurDevName())
						                      .append(" ")
						                      .append(getString(R.string.app_disconnected))
						                      .toString());
				break;
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnectService = null;
		} 
	};
	
	private BOXCallback mCallback = new BOXCallback();
    /**
     * Decodes queued UART commands: result frames update averages, the "BOXData1" preferences and
     * trend files, and waveform frames fill the draw and pulse queues and the record file. It
     * reaches the views only by posting to mHandler.
     */
    public class BOXCallback extends uartCallback{
    	/**
    	 * Handles each queued command, then clears the queue and returns true. cmdLen counts the
    	 * command byte plus its data, so 6 means five data bytes and 21 means twenty.
    	 */
    	@Override
    	protected boolean uarCmdHandler(CommandHandle CmdHandle) {
    		int cmdLen;
    		int inCmdCnt = CmdHandle.getInCmdCnt();
    		byte sendingCmd = CmdHandle.getSendingCmd();
    		for(int idx = 0; idx < inCmdCnt; idx++){
    			UartCmd longCmd = CmdHandle.getInCmd(idx);
    			cmdLen = 1 + longCmd.data.length;
    			byte cmd = longCmd.cmd;
    			//reset device attention tick
    			if((cmd >= OutCmdE.MH_CMD_BOX2HS_READY) && (cmd <= OutCmdE.MH_CMD_BOX2HS_VERSION_INFO)){
    				// Any command in this range counts as a sign of life for the service's
    				// attention tick.
    				mUartHandleService.resetDeviceAttentionTick();
    			}
    			switch(cmd){
    			    // Frames of any other length only drop the four-frame window.
    			    case OutCmdE.MH_CMD_BOX2HS_RESULT1:
    			    	// Measured values
    			    	if(cmdLen == 6){
    			    		// Either status bit discards the current four-frame window; no values
    			    		// are stored for the frame.
    			    		if((longCmd.data[0] & 0x20) == 0x20){
    			    			// sensor off
    			    			mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE,
    			    					UartHandleService.EXTRA_MEASURE_RESULT, EXTRA_BOX_NOSENSOR).sendToTarget();
    			    			trendValueReset();
    			    		}
    			    		else if((longCmd.data[0] & 0x10) == 0x10){
    			    			// searching
    			    			trendValueReset();
    			    		}else{
    			    		// Low nibble of byte 0, 0 to 15.
    			    		int sigStrength = ( longCmd.data[0] & 0x0F );
    			    		int oximeter = longCmd.data[2] & 0x7F;
    			    		// Bit 6 of byte 2 widens the pulse mask: shifted left it lands on
    			    		// 0x80, making the mask 255, otherwise 127. Example: byte 1 = 0xC8
    			    		// gives 200 with the bit and 72 without; Pulse7BitFlag from the last
    			    		// waveform frame adds 128 more.
    			    		int pulserate = (longCmd.data[1] & ((( longCmd.data[2] << 1 ) & 0x80) + 127));
    			    		if(Pulse7BitFlag)
    			    			pulserate += 128;
    			    		// Whole degrees from the low 6 bits of byte 3, tenths from the low
    			    		// nibble of byte 4: 0x24 and 0x05 give 36 + 0.5 = 36.5.
    			    		float temp = (float) ((longCmd.data[4] & 0x0F) * 0.1 + (longCmd.data[3] & 0x3F));
    			    		// Clearing first means keys for out-of-range readings are absent,
    			    		// which the handler reads as 0.
    			    		SharedPreferences shps = getSharedPreferences( "BOXData1", Activity.MODE_PRIVATE );
    			    		SharedPreferences.Editor editor = shps.edit();
    			    		editor.clear();
    			    		editor.putInt("sigStrength", sigStrength);
    			    		// Only in-range values are averaged. Each average is (old + new) / 2,
    			    		// so the newest reading carries half the weight: 96 then 98 gives 97;
    			    		// a zero average takes the reading as it is.
    			    		if(oximeter <= 100 && oximeter > 0)
    			    		{
    			    			// Do average for display 4 sec's result
    			    			if(Oximeter4s > 0)
    			    				Oximeter4s = (Oximeter4s + oximeter) / 2;
    			    			else
    			    				Oximeter4s = oximeter;
    			    			// Do average for every sec's result for trend
    			    			if(Oximeter > 0)
    			    				Oximeter = (Oximeter + oximeter) / 2;
    			    			else
    			    				Oximeter = oximeter;
    			    			editor.putInt("oximeter", oximeter);
    			    		}
    			    		if(pulserate < 255 && pulserate > 0)
    			    		{	
    			    			// Do average for display 4 sec's result
    			    			if(PulseRate4s > 0)
    			    				PulseRate4s = (PulseRate4s + pulserate)/2;
    			    			else
    			    				PulseRate4s = pulserate;
    			    			// Do average for every sec's result for trend
    			    			if(PulseRate > 0)
    			    				PulseRate = (PulseRate + pulserate)/2;
    			    			else
    			    				PulseRate = pulserate;
    			    			editor.putInt("pulserate", pulserate);
    			    			// Milliseconds per minute over beats per minute times 20 ms per
    			    			// tick gives ticks per beat: 75 bpm gives 60000 / 1500 = 40.
    			    			pulseSoundTimer = 60000 / (pulserate * BOX_WAVE_DRAW_TIMER_VALUE);
    			    		}
    			    		else{
    			    			// Without a valid pulse the beep stops until the next valid one.
    			    			pulseSoundPlayCnt = 0;
    			    			pulseSoundTimer = Integer.MAX_VALUE;
    			    		}
    			    		if(temp < 63 && temp > 0)
    			    		{
    			    			// Do average for display 4 sec's result
    			    			if(Temp4s > 0)
    			    				Temp4s = (Temp4s + temp)/2;
    			    			else
    			    				Temp4s = temp;
    			    			// Do average for every sec's result for trend
    			    			if(Temp > 0)
    			    				Temp = (Temp + temp)/2;
    			    			else
    			    				Temp = temp;
    			    			editor.putFloat("temp", temp);
    			    		}
    			    		editor.commit();
    			    		// Readiness flips only after the count reaches 4, so a single empty or
    			    		// valid frame doesn't toggle it.
    			    		if(Oximeter4s == 0 && PulseRate4s == 0 && Temp4s == 0 && mDeviceReadyFlag){
    			    			mDeviceReadyDebounceCnt++;
    			    			if(mDeviceReadyDebounceCnt == 4){
    			    				mDeviceReadyFlag = false;
    			    			}
    			    		}
    			    		else if(!mDeviceReadyFlag){
    			    			mDeviceReadyDebounceCnt++;
    			    			if(mDeviceReadyDebounceCnt == 4){
    			    				mDeviceReadyFlag = true;
    			    			}
    			    		}
    			    		// While recording, every fourth counted valid frame adds one trend
    			    		// point with the time, test condition and four-frame averages.
    			    		if(sampleFlag){
    			    			if((Oximeter4s != 0) || (PulseRate4s != 0) || (Temp4s != 0)){
    			    				mTrendCnt++;
    			    				if(mTrendCnt == 4){
    			    					if((mDataManager != null) && mDataManager.getStorageStatus()){
    			    						byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
    			    						mMeasureTime.setToNow();
    			    						mDataManager.pushDTBytes(mMeasureTime, header);
    			    						mDataManager.pushTestCondition(testCondition, header);
    			    						mDataManager.pushBoxResult(
        			    								TypeCast.Int2Byte(Oximeter4s), 
        			    								TypeCast.Int2Byte(PulseRate4s), 
        			    								Temp4s, header);	
        			    						mDataManager.saveTrend(mTrendType, header, 0);
        			    						if(mCustomerTrendFilePath != null){
        			    							byte[] custrenddat = new byte[4];
        			    							custrenddat[0] = (byte)Oximeter4s;
        			    							custrenddat[1] = (byte)PulseRate4s;
        			    							custrenddat[2] = (byte)(int)Temp4s;
        			    							// Byte 2 holds whole degrees; byte 3 holds the
        			    							// tenths digit plus 5, truncated: 36.5 gives 5 + 5 =
        			    							// 10.
        			    							custrenddat[3] = (byte)(int)(((Temp4s * 10f) % 10f)+ 5.0f);
        			    							mDataManager.saveCustomerTrendBinFile(mCustomerTrendFilePath, custrenddat);
        			    						} 
        			    						// Zeroing the window also resets the displayed
        			    						// averages.
        			    						trendValueReset();
        			    					}
    			    					}
    			    			}
    			    		}
    			    		// Posted after the commit, so the handler reads this frame's values.
    			    		mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE,
    			    			     UartHandleService.EXTRA_MEASURE_RESULT, EXTRA_BOX_NEWDATA1).sendToTarget();
    			    	}
    			    	}
    			    	else{
    			    		// A result frame of the wrong length drops the window.
    			    		trendValueReset();
    			    	}
    	            	break;
    	        	case OutCmdE.MH_CMD_BOX2HS_RESULT2:
    	        		// Waveform & pulse bar data
    	        		if(sendingCmd == OutCmdE.MH_CMD_HS2BOX_ATTENTION)
    	    			{
    	        			// A waveform frame answers a pending attention command.
    	        			CmdHandle.setAckRcvd(true);
    	    			}
    	        		if(cmdLen == 21){
    	        			// In view mode the live queue is emptied first, so at most one frame's
    	        			// samples wait there.
    	        			if(mViewMode){
    	        				synchronized (mWaveBuff) {
    	        					mWaveBuff.clear();
								}	
    	        			}
    	        			int SampleCnt = 0;
    	        			byte[] appendBuff = new byte[10];
    	        			// Even data bytes carry wave samples: a byte with bit 0x10 set is
    	        			// skipped, others queue their low 7 bits for drawing, while the raw
    	        			// byte goes to appendBuff, up to 10 per frame.
    	        			for(int i = 0;i < (cmdLen - 1);i+=2)
    	        			{
    	        				// skip samples flagged out of range
    	        				if((longCmd.data[i] & 0x10) == 0x10)
    	        					continue;
    	        				Byte intgr = new Byte((byte) (longCmd.data[i] & 0x7F));
    	        				if(intgr != null){
    	        					synchronized (mWaveBuff) {
        	        					mWaveBuff.addLast(intgr);
									}	
    	        				}
    	        				appendBuff[SampleCnt] = longCmd.data[i];
    	        				SampleCnt++;
    	        			}
    	        			// Samples are appended only after startRecord has written the header
    	        			// and set the path. Order matters there: sampleFlag is set last. The path is
    	        			// read once, as the UI thread may clear it meanwhile.
    	        			String outputPath = mCurOutputFilePath;
    	        			// mSampleCnt counts only samples that were written.
    	        			if(sampleFlag && (mDataManager != null) && (outputPath != null)){
    	        				mSampleCnt += SampleCnt;
    	        				mDataManager.writeSample(outputPath, appendBuff, 0, SampleCnt);
    	        			}
    	        			// Odd data bytes carry the pulse bar: bit 0x20 skips the byte,
    	        			// otherwise its low nibble (0 to 15) is queued.
    	        			for(int i = 1;i < (cmdLen - 1);i+=2)
    	        			{
    	        				if((longCmd.data[i] & 0x20) == 0x20)
    	        					continue;
    	        				Byte intgr = new Byte((byte) (longCmd.data[i] & 0xF));
    	        				if(intgr != null){
    	        					synchronized (mPulseBuff) {
    	        						mPulseBuff.addLast(intgr);
									}	
    	        				}	
    	        			}
    	        			// Read here but applied to the next result frame.
    	        			Pulse7BitFlag = (longCmd.data[longCmd.data.length - 1] & 0x40) == 0x40;
    	        		}
    	        		break;
    	        	}
    	        }
    	        CmdHandle.ClearInCmd();
    	        return true;
    	    }
    } 
    
	// For waveform & Trend
	
    private void pulseSoundPlay(){
    	// Volume follows the notification stream: current 5 of max 7 plays at 5/7, about 0.71, on
    	// both channels.
    	if(mSPLoadFlag && (!muteflag)){
			float audioMaxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			float audioCurrentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
			mSP.play(mSPMap.get(1).intValue(), volumnRatio, volumnRatio, 1, 0, 1.0f);
    	}
    }
    
    /**
     * Does nothing while a timer exists. A new session starts silent until a valid pulse sets the
     * beep interval.
     */
    private void startWaveDrawTimer(){
    	if(mWaveDrawTimer == null){ 
    		pulseSoundTimer = Integer.MAX_VALUE;
    		pulseSoundPlayCnt = 0;
    		mWaveDrawTimer = new Timer();
    		TimerTask waveDrawTimerTask = new TimerTask(){
    			@Override
    			public void run() {   
    				mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE,
   			    	     UartHandleService.EXTRA_MEASURE_RESULT, EXTRA_BOX_NEWDATA2).sendToTarget();
    			}
    		};
    		// First tick after 20 ms, then one 20 ms after each run; each run only posts a
    		// message, so the handler does the work on the main thread.
    		mWaveDrawTimer.schedule(waveDrawTimerTask, BOX_WAVE_DRAW_TIMER_VALUE, BOX_WAVE_DRAW_TIMER_VALUE);
    	}
    }
    
    /**
     * A null timer also tells the connect-state cases that no session is running, and lets
     * startWaveDrawTimer create a new one.
     */
    private void stopWaveDrawTimer(){
    	if(mWaveDrawTimer != null){
    		mWaveDrawTimer.purge();    
    		mWaveDrawTimer.cancel();
    		mWaveDrawTimer = null;
    	}
    }
    
    /**
     * Moves one queued sample to the widget; the caller holds the mWaveBuff lock.
     */
    private void drawWave(){
    	if(!mWaveBuff.isEmpty()){
			byte[] wavePerFrame = new byte[1];
			Byte sig = mWaveBuff.peek();
			if(sig != null){
				wavePerFrame[0] = sig;
				mWaveBuff.remove();
				mWaveSaO2.appendWave(wavePerFrame);
			}
    	}
     }
    
    /**
     * The timer stops first so no tick acts on the closing session; then the record is ended or
     * discarded, the callback removed and the readouts zeroed.
     */
    private void devicelostprocess(){
    	mDeviceReadyDebounceCnt = 0;
    	mDeviceReadyFlag = false;
		stopWaveDrawTimer();
		cancelRecord();
		setButtonString();
		mUartHandleService.popCallback();
		mTxtStatus.setText(getString(R.string.app_deviceIdle));
		Oximeter4s = 0;
		PulseRate4s = 0;
		Temp4s = 0;
		mTxtResultSO2.setText(getSO2DetailString(Oximeter4s));
		mTxtResultPls.setText(getPlsDetailString(PulseRate4s));
		mTxtResultTemp.setText(getTempDetailString(Temp4s));
		mBarGPulse.setValue(0);
	}
	
	/**
	 * Starts a new four-frame window.
	 */
	private void trendValueReset(){
		Oximeter4s = 0;
		PulseRate4s = 0;
		Temp4s = 0;
		mTrendCnt = 0;
	}
	
	/**
	 * Sets up the three trend widgets with the shared touch callback and gives all three spinners
	 * one adapter with the same mode list.
	 */
	private void initTrendView(){
		mTrendSaO2 = (TrendWidget) findViewById(R.id.box_SaO2Trend);
		mTrendSaO2.setParameters(1, 
				  				 120, 
				                 20, 
				                 5, 
				                 5);
		mTrendSaO2.setResColors(new int[]{R.color.SteelBlue});
		mTrendSaO2.setDescriptor(new String[]{getString(R.string.app_sao2)});
		mTrendSaO2.setDotResColor(R.color.bantouming3);
		mTrendSaO2.setTouchCallback(onTrendTouchCallback);
		mTrendPulse = (TrendWidget) findViewById(R.id.box_PulseTrend);
		mTrendPulse.setParameters(1, 
				                  200, 
				                  0, 
				                 10, 
				                 5);
		mTrendPulse.setResColors(new int[]{R.color.SteelBlue});
		mTrendPulse.setDescriptor(new String[]{getString(R.string.app_pulse)});
		mTrendPulse.setDotResColor(R.color.bantouming3);
		mTrendPulse.setTouchCallback(onTrendTouchCallback);
		mTrendTEMP = (TrendWidget) findViewById(R.id.box_TEMPTrend);
		mTrendTEMP.setParameters(1, 
				                 45, 
				                 25, 
				                 2, 
				                 5);
		mTrendTEMP.setResColors(new int[]{R.color.SteelBlue});
		mTrendTEMP.setDescriptor(new String[]{getString(R.string.app_temp)});
		mTrendTEMP.setDotResColor(R.color.bantouming3);
		mTrendTEMP.setTouchCallback(onTrendTouchCallback);
		// temperature values are shown as float
		mTrendTEMP.setValueType(true);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.trendspinnerarray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSaO2Spinner = (Spinner) findViewById(R.id.box_spinnerSaO2Trend);  
		mSaO2Spinner.setAdapter(adapter);
		mSaO2Spinner.setOnItemSelectedListener(onSelected);
		mPulseSpinner = (Spinner) findViewById(R.id.box_spinnerPulseTrend);  
		mPulseSpinner.setAdapter(adapter);
		mPulseSpinner.setOnItemSelectedListener(onSelected);
		mTEMPSpinner = (Spinner) findViewById(R.id.box_spinnerTEMPTrend);  
		mTEMPSpinner.setAdapter(adapter);
		mTEMPSpinner.setOnItemSelectedListener(onSelected);
	}
    
}

/*
 * Runs the ECG measurement screen: it binds ConnectService for link state and UartHandleService
 * for device commands, and pushes an ECGCallback onto the UART service when the connected device
 * is an ECG. The callback walks the inbound commands, acknowledges replies, advances mHandleStep,
 * writes samples to a record file through DataManager and posts messages to mHandler, which
 * updates the views. After a result arrives the user must pick a test condition before the record
 * header is finished, saved to the trend and offered for upload. In view mode, touch moves and
 * zooms page the wave widget through the record file, and a history-browser broadcast can load any
 * saved record into the same view.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ECGActivity extends Activity {
	private static final String TAG = " ECGActivity";
	
	/* State of the flow control. */
	private int mHandleStep = STATUS_IDLE;
	
	/* Controller. */
	private UartHandleService mUartHandleService = null; 
	private ConnectService mConnectService = null;
	
	private RandomAccessFile mViewFile = null;

	
	private DataManager mDataManager = null;
	
	/**
	 * File the wave widget reads from; set to the new record at start confirm, to the kept record
	 * after a condition is chosen, and to a history file on broadcast.
	 */
	private String ecgWaveFilePath = null;
	/**
	 * Samples written for the current measurement; reset to zero at start confirm and again once
	 * the result header has taken the count.
	 */
	private int mECGDataLen = 0;
	/**
	 * Reused Time: set to now at start confirm, where it names the record file, and again at the
	 * result, so the final header carries the result time rather than the start time.
	 */
	private Time t = new Time();
	/**
	 * True when touch move and zoom should page through the file; start confirm sets it false so
	 * the wave follows the live tail instead.
	 */
	private boolean mViewMode = false;
	/**
	 * First sample index shown in view mode; onMove and onZoom keep it within 0 to totalSample
	 * minus the shown point count.
	 */
	private int mViewWaveOffset = 0;
	private ArrayList<byte[]> mLstWaveBuff = new ArrayList<byte[]>();
	
	/**
	 * Record file being written; null or "" means none, and closeCurRecordFile deletes whatever
	 * path it holds.
	 */
	private String mCurOutputFilePath = null;
	/**
	 * Finished record waiting for a test condition; "" means nothing pending, and the cancel and
	 * state-change paths delete the file it names.
	 */
	private String resultGotPath = "";
	
	/**
	 * Copy of the result header kept until a condition is chosen; the result branch copies
	 * RECORD_STANDARD_LEN bytes into it, so that length must fit these 19 bytes.
	 */
	private byte[] recordGot = new byte[19];
	
	/* Constant of the ecg state. */
	public static final int STATUS_IDLE = 0;
	/**
	 * Typical path: READY when an ECG device is bound or found, STARTING on start, WORKING on
	 * start confirm, RESULTPARSE on parse, SELECTCONDITION after the result, WORKCOMPLETE once a
	 * condition is chosen; ERROR follows a test failure and READY follows a stop confirm.
	 */
	public static final int STATUS_READY = 1;
	public static final int STATUS_STARTING = 2;
	public static final int STATUS_WORKING = 3;
	public static final int STATUS_SELECTCONDITION = 4;
	public static final int STATUS_WORKCOMPLETE = 5;
	public static final int STATUS_RESULTPARSE = 6;
	public static final int STATUS_STOPPING = 7;
	public static final int STATUS_ERROR = 8;	

	
	/* For main view. */
	private WaveWidget mWave;
	
	/* UI for controlling and showing. */
	private Button mBtnS2;
	private Button uploadBtn;
	private ImageView mImgGuide;
	private TextView mTxtStatus;
	private TextView heartRateShow;

	private String uploadPath;
	private String confirmPath;
	private int testCondition;
	private RecordUploaded mRecordUploaded;

	/* Constant of the data index for ECG data. */
	public static final int RESULT_RATE_OFFSET = 0;
	public static final int RESULT_STATUS_OFFSET = 1;
	public static final int RESULT_DATA_LENGTH_MSB_OFFSET = 2;
	public static final int RESULT_DATA_LENGTH_LSB_OFFSET = 3;
	public static final int RESULT_YEAR_MSB_OFFSET = 4;
	public static final int RESULT_YEAR_LSB_OFFSET = 5;
	public static final int RESULT_MONTH_OFFSET = 6;
	public static final int RESULT_DAY_OFFSET = 7;
	public static final int RESULT_HOUR_OFFSET = 8;
	public static final int RESULT_MINUTE_OFFSET = 9;
	public static final int RESULT_SECOND_OFFSET = 10;
	public static final int RESULT_SAMPLING_START_OFFSET = 11;
	public static final int RESULT_BYTE_IN_STREAM = 0;
	public static final int RATE_BYTE_IN_STREAM = 2;
	
	/* Constant of ECG wave show parameters. */
	private static final int ECG_WAVE_SPAN = 6;
	/**
	 * Handed to WaveWidget.setParameters in onCreate along with the span and reserved height; how
	 * they scale the drawing is up to the widget.
	 */
	private static final int ECG_SAMPLING_RATE = 150;
	private static final int ECG_WAVE_MAX_F = 256;
	private static final int ECG_WAVE_MIN_F = 0;
	private static final int ECG_WAVE_BASE_F = 128;
	private static final int ECG_WAVE_RECT_RESERVED_Y = 16;
	/**
	 * Pushed onto UartHandleService only for MEDICARE_DEVICE_TYPE_ECG, and popped on device loss
	 * and in onDestroy under the same test.
	 */
	private ECGCallback mCallback = new ECGCallback();
	
	/**
	 * Set by onPause and cleared by onResume; both showToast overloads do nothing while it is
	 * true.
	 */
	private boolean isPause = false;
	private Toast mToast;
	/**
	 * One Toast is reused so a new message replaces the current text instead of queueing behind
	 * it.
	 */
	public void showToast(int msg) {
		if (isPause)
			return;

		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
	public void showToast(String msg) {
		if (isPause)
			return;

		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}	
		mToast.show();
	}
	
	public void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * Deletes the partial record only when del is true and a non-empty path is set, then forgets
	 * the path; with del false the call changes nothing.
	 */
	public void closeCurRecordFile(boolean del) {
		if ((mCurOutputFilePath != null) && !mCurOutputFilePath.equals("") && del) {
			File file = new File(mCurOutputFilePath);
			file.delete();
			mCurOutputFilePath = null;
		}
	}

	/* Close file open for view. */
	protected void closeViewFile() {
		// A close failure is only logged; the field is cleared either way, so a second call does
		// nothing.
		if (mViewFile != null) {
			try {
				mViewFile.close();
			}catch (final IOException e) {
				e.printStackTrace();
			}
			mViewFile = null;
		}
	}
	
	/**
	 * Builds "<rate label>:<rate> <unit>, <status label><status text>", with the status text
	 * looked up through TypeCast; for rate 72 the middle reads ":72 " before the unit, and no
	 * separator is added between the status label and its text.
	 */
	private String getResultString(int rate, int status) {
		String strRet = "";

		strRet = strRet + getString(R.string.app_rate) + ":" + rate + " " + getString(R.string.app_rateUnit) + ", " + getString(R.string.app_status);
		strRet = strRet + getString(TypeCast.ecgStatus2StrId(status));

		return strRet;
	}
	
	/**
	 * Results up to 0x0F count as valid; 0x10 (16) or above fails, which sends the result branch
	 * down the poor-signal path and deletes the record.
	 */
	private boolean getECGStatusValidByResult(int result) {
		if (result > 0x0F)
			return false;
		else
			return true;	

	}
	
	/**
	 * Guide image and the status/wave views are shown as alternatives; onClick and updateView read
	 * the guide's visibility to tell whether the user has dismissed it yet.
	 */
	private void guideShow(boolean show) {
		if (show) {
			mImgGuide.setVisibility(View.VISIBLE);
			mTxtStatus.setVisibility(View.INVISIBLE);
			mWave.setVisibility(View.INVISIBLE);	
		} else {
			mImgGuide.setVisibility(View.INVISIBLE);
			mTxtStatus.setVisibility(View.VISIBLE);
			mWave.setVisibility(View.VISIBLE);	
		}
	}

	/**
	 * Maps mHandleStep to the button label and status text; the IDLE case reads mConnectService,
	 * which the ConnectService binding supplies.
	 */
	private void updateView() {
		switch (mHandleStep) {
		case STATUS_IDLE:
			// While the guide is still visible the button label is left unchanged in IDLE and
			// READY.
			if (mImgGuide.getVisibility() == View.INVISIBLE)
				mBtnS2.setText(R.string.app_start);
			/* Connection state of the ConnectService. */
			switch (mConnectService.getState()) {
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
				mTxtStatus.setText(mConnectService.getCurDevName() + " " + getString(R.string.app_connectfailed));;
				break;
			case ConnectService.STATE_DISCONNECTED:
				mTxtStatus.setText(mConnectService.getCurDevName() + " " + getString(R.string.app_disconnected));
				break;
			default:
				
			}
			break;
		case STATUS_READY:
			if (mImgGuide.getVisibility() == View.INVISIBLE)
				mBtnS2.setText(R.string.app_start);
			mTxtStatus.setText(R.string.app_deviceReady);
			break;
		case STATUS_STARTING:
			mBtnS2.setText(R.string.app_start);
			mTxtStatus.setText(R.string.app_starting);
			break;
		case STATUS_WORKING:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_working);
			showUploadBtn(false, "");
			guideShow(false);
			break;
			
		case STATUS_SELECTCONDITION:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_selectTestCondition);
			showUploadBtn(false, "");
			guideShow(false);
			break;
			
		case STATUS_WORKCOMPLETE:
			mBtnS2.setText(R.string.app_start);
			mTxtStatus.setText(R.string.app_Succ);
			showUploadBtn(false, "");
			guideShow(false);
			break;
			
		case STATUS_RESULTPARSE:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_parsing);
			showUploadBtn(false, "");
			guideShow(false);
			break;
			
		case STATUS_STOPPING:
			mBtnS2.setText(R.string.app_cancel);
			mTxtStatus.setText(R.string.app_stopping_ex);
			showUploadBtn(false, "");
			break;
			
		case STATUS_ERROR:
			mTxtStatus.setText(R.string.app_Failed);
			mBtnS2.setText(R.string.app_start);
			showUploadBtn(false, "");
			guideShow(false);
			break;

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ecg, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu entries act only in the idle-like states; during a measurement the selection is
		// consumed by returning true and nothing opens.
		if ((mHandleStep == STATUS_IDLE) || 
			(mHandleStep == STATUS_READY) ||
			(mHandleStep == STATUS_WORKCOMPLETE) ||
			(mHandleStep == STATUS_ERROR)) {
			guideShow(false);
			mBtnS2.setText(R.string.app_start);
			switch (item.getItemId()) {
			case R.id.menu_ECGlastRecord:
				Intent startintent;
				startintent = new Intent(this,ECGLastRecordActivity.class);
				startActivity(startintent);
				break;
			case R.id.menu_ECGhistory:
				// History opens only when DataManager reports storage available; otherwise the
				// item does nothing.
				if(mDataManager.getStorageStatus()){
					startintent = new Intent(this,HistoryBrowser.class);
					startintent.putExtra("DataType", DataManager.MEDICARE_DATA_TYPE_ECG);
					startActivity(startintent);
				}
				break;		
			case R.id.menu_ECGTrend:			
				startintent = new Intent(this,ECGTrendActivity.class);
				startActivity(startintent);
				break;
			default:
				break;
			}
		}
		return true;
	}
	
	/**
	 * OK only asks the service to stop; the state change happens later when STOP_CONFIRM reaches
	 * ECGCallback, which sets READY and deletes the partial record.
	 */
	private void stopConfirmDialogShow() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.app_boxStopConfirm));
        builder.setTitle(getString(R.string.app_notify));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// Stop.
                        	mUartHandleService.stop();
                            dialog.dismiss();
                        }
                });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                });
        builder.create().show();
	}

	@Override
	public void onResume(){
		super.onResume();
		isPause = false;
	}
	
	@Override
	public void onPause(){
		isPause = true;
		super.onPause();
	}
	
	/**
	 * Offered on back press during a measurement; OK finishes the activity, and onDestroy then
	 * unregisters the handler and unbinds both services.
	 */
	private void exitConfirmDialogShow() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.app_boxExitConfirm));
        builder.setTitle(getString(R.string.app_notify));
        builder.setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           	// For MEDICARE_DEVICE_TYPE_ECG, the timeout check is turned off before the forced
                           	// quit, so no timeout fires after the activity finishes.
                           	if (mUartHandleService != null && mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {
               					mUartHandleService.disableMeasuringTimeoutCheck();
                        		mUartHandleService.forceQuit();
                        	}
                        	finish();
                            dialog.dismiss();
                        }
                });
        builder.setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                });
        builder.create().show();		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// The idle-like states finish at once, the others ask first; returning true consumes the
		// back key either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((mHandleStep == STATUS_IDLE) || 
				(mHandleStep == STATUS_READY) ||
				(mHandleStep == STATUS_WORKCOMPLETE) ||
				(mHandleStep == STATUS_ERROR))
				finish();
			else
				exitConfirmDialogShow();
			return true;
		}
		return false;
	}

	/**
	 * Views are wired before the services are bound, because the service connections call
	 * updateView and touch mBtnS2 and mTxtStatus as soon as they arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecg);
		setTitle(R.string.app_deviceTypeECG);

		resultGotPath = "";
		mTxtStatus = (TextView) this.findViewById(R.id.ecg_txtStatus);
		heartRateShow = (TextView) this.findViewById(R.id.heartRateShowText);
		// Configure the button for manual control.
		mBtnS2 = (Button) this.findViewById(R.id.ecg_btnS2);
		mBtnS2.setOnClickListener(onClick);
		// The button stays unclickable until mUartConnection.onServiceConnected enables it, so
		// onClick does not run before mUartHandleService is set.
		mBtnS2.setClickable(false);
		
		uploadBtn = (Button) this.findViewById(R.id.uploadBtn);
		uploadBtn.setOnClickListener(onClick);
		
		mDataManager = DataManager.getInstance(this);
		// Makes sure the ECG data directory exists before any record path is generated.
		mDataManager.createDir(DataManager.MEDICARE_DATA_TYPE_ECG);
		mRecordUploaded = RecordUploaded.getInstance(this);
		showUploadBtn(false,"");
		
		// Configure the ECG wave.
		mWave = (WaveWidget) this.findViewById(R.id.ecg_wave);
		mWave.setOnTouchCallback(onTouchCallback);
		mWave.setParameters(ECG_WAVE_MAX_F, ECG_WAVE_MIN_F, ECG_WAVE_BASE_F, ECG_SAMPLING_RATE, 0, 0, 0, ECG_WAVE_RECT_RESERVED_Y,
				ECG_WAVE_SPAN, 1, 1.0f);
		mWave.reset();
		mWave.setLabel(getString(R.string.app_WaveNotify));

		// Configure the guide.
		mImgGuide = (ImageView) this.findViewById(R.id.ecg_ImgGuide);
		guideShow(true);
	
		/* Setup history browser broadcast receiver. */
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(HistoryBrowser.ACTION_SELECTED);
		// RECEIVER_NOT_EXPORTED is passed from API 33 on, so other apps cannot deliver
		// ACTION_SELECTED to this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(onReceive, ifilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(onReceive, ifilter);
		}
		
		/* Setup bluetooth interface. */
		Intent bindintent = new Intent(this, ConnectService.class);
		// Both bindings complete asynchronously; mConnectService and mUartHandleService stay null
		// until their onServiceConnected runs.
		bindService(bindintent, mBTConnection, Context.BIND_AUTO_CREATE);
		Intent bindUartIntent = new Intent(this, UartHandleService.class);
		bindService(bindUartIntent, mUartConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		CysaRenLog.d("CysaRen ECGActivity", "---on Destroy---");
		
		// The handler is unregistered before unbinding so the service stops posting to this
		// activity, and the callback is popped only for an ECG device.
		if (mUartHandleService != null) {
			mUartHandleService.unregisterHandler(mHandler);
			// Pops the callback only when it was pushed, matching the MEDICARE_DEVICE_TYPE_ECG test on bind.
			if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) 
				mUartHandleService.popCallback();
			unbindService(mUartConnection);
			mUartHandleService = null;

		}
		
		if (mConnectService != null) {
			mConnectService.deleteHandler(mHandler);
			unbindService(mBTConnection);
			mConnectService = null;
		}
		closeViewFile();
		
		/* Close receiver for history browser. */
		unregisterReceiver(onReceive);
		
		super.onDestroy();
	}

	/**
	 * Created with the no-argument constructor in activity setup, so messages run on the main
	 * thread's looper; it handles MESSAGE_CONNECT_STATE, MESSAGE_WORK_STATE with the kind in arg1,
	 * and MESSAGE_TESTCONDITION_SELECTED.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			CysaRenLog.d("CysaRen ECGActivity", "Received Message " + msg.what + "\n" + "arg1 " 
					+ msg.arg1 + "\n" + "arg2 " + msg.arg2);
			
			switch (msg.what) {
			/* Connection state changed. */
			case MainActivity.MESSAGE_CONNECT_STATE:
				// Disabling Bluetooth or losing the link discards any partial record and returns
				// to IDLE; the other link states change nothing here.
				int state = mConnectService.getState();
				switch (state) {
				case ConnectService.STATE_NONE:
					break;
				case ConnectService.STATE_DISENABLE:
					mHandleStep = STATUS_IDLE;
					closeCurRecordFile(true);
					updateView();
					break;
				case ConnectService.STATE_CONNECTED:
					break;
				case ConnectService.STATE_CONNECTFAILED:
					break;
				case ConnectService.STATE_DISCONNECTED:
					closeCurRecordFile(true);
					mHandleStep = STATUS_IDLE;
					updateView();
					break;
				}
				break;
				
			/* Status notification, kind in arg1. */
			case MainActivity.MESSAGE_WORK_STATE:
				switch (msg.arg1) {
				case UartHandleService.EXTRA_MEASURE_ECGPOORSIG:
				case UartHandleService.EXTRA_MEASURE_TESTFAIL:				
					// For poor signal the result branch has already set WORKCOMPLETE, so
					// updateView writes the success text first and the next line replaces it with
					// the poor-signal message.
					mViewMode = true;
					updateView();
					if (msg.arg1 == UartHandleService.EXTRA_MEASURE_ECGPOORSIG)
						mTxtStatus.setText(getString(R.string.app_signalPoor));
					break;
					
				case UartHandleService.EXTRA_STATE_CHANGE:
					// Check if disconnect. 
					if (mHandleStep == STATUS_READY) {
						if (dialog != null) {
							dialog.dismiss();
						}
						
						if (!resultGotPath.equals("")) {
							File file = new File(resultGotPath);
							file.delete();
							resultGotPath = "";
						}
						
					}
					updateView();
					break;
					
				case UartHandleService.EXTRA_ACTIVITY_EXIT:
					finish();
					break;
					
				case UartHandleService.EXTRA_MEASURE_RESULT:
					// The path arrives as msg.obj from the result branch; it stays pending until
					// the condition dialog opened next is answered.
					resultGotPath = (String) msg.obj;
					updateView();
					SelectTestConditionAfterResult();				
					break;
					
				case UartHandleService.EXTRA_DEVICE_FOUND:
					// Device arrival only moves to READY and attaches the callback; the view is
					// not refreshed until the next message that calls updateView.
					if (msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {
						mHandleStep = STATUS_READY;
						mUartHandleService.pushCallback(mCallback);
					}
					break;
					
				case UartHandleService.EXTRA_DEVICE_LOST:
					// Loss of any device type resets to IDLE and deletes the partial record; the
					// callback is popped only when the lost device was an ECG.
					if (msg.arg2 == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {
						mUartHandleService.popCallback();
					}
					closeCurRecordFile(true);
					mHandleStep = STATUS_IDLE;
					updateView();
					break;
					
				// Leaves view mode, clears the wave and description and hides the rate, so the new
				// measurement starts on an empty display.
				case UartHandleService.EXTRA_MEASURE_ECGSTARTCONFIRM:
					mViewMode = false;
					mWave.clear();
					mWave.setDescription("");
					heartRateShow.setVisibility(View.GONE);
					updateView();
					break;
					
				case UartHandleService.EXTRA_STATE_ECGSTOPED:
					mViewMode = true;
					mWave.reset();
					break;
					
				case UartHandleService.EXTRA_MEASURE_ECGWAVEUPDATE:				
					// Shows the newest window of the growing file: with 1000 samples and 900 shown
					// points it reads samples 100 to 999 at offset 100; with 500 samples it clears
					// the widget and reads all 500 from 0.
					if ((ecgWaveFilePath != null) && (mDataManager != null)) {
						int totalSample = mDataManager.getWaveSampleTotal(ecgWaveFilePath);
						int showPoints = mWave.getShowBuffLength();
						byte[] dataTmp;
						
						if (totalSample >= showPoints) {
							dataTmp = new byte[showPoints];
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, totalSample - showPoints, showPoints);
							mWave.setOffset(totalSample - showPoints);
						} else {
							dataTmp = new byte[totalSample];	
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, 0, totalSample);
							mWave.setOffset(0);
							mWave.clear();
						}
						mWave.appendWave(dataTmp);		
	
					}
					updateView();
					break;
				}
				break;
				
			/* A finished record is ready to show. */
			case MainActivity.MESSAGE_TESTCONDITION_SELECTED: {
				// The header is read back from the kept record; rate and status feed the
				// description and the rate label, and the rate is checked against the active
				// user's limits.
				String path = (String) msg.obj;
				ecgWaveFilePath = path;
				byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
				if ((ecgWaveFilePath != null) && (mDataManager != null)
						&& mDataManager.readWaveHeader(ecgWaveFilePath, header, 0)) {
					int rate = (int)mDataManager.getValue(DataManager.ECG_RATE, header);
					int status = (int)mDataManager.getValue(DataManager.ECG_STATUS, header);
					mWave.setDescription(getResultString(rate, status));
					heartRateShow.setText(rate + " " + getString(R.string.app_rateUnit));
					heartRateShow.setVisibility(View.VISIBLE);
					/* Warn when the rate is outside the user's limits. */
					if (rate > mDataManager.getActiveUserInfo().heartRateMax) {
						WarningDialog.showWarning(ECGActivity.this, getString(R.string.alarm_heartRateH), false);
					} else if (rate < mDataManager.getActiveUserInfo().heartRateMin) {
						WarningDialog.showWarning(ECGActivity.this, getString(R.string.alarm_heartRateL), false);
					}
				}
				// After showing the result the widget is reset, view mode is entered and the
				// upload button is bound to this record's path.
				mWave.reset();
				updateView();
				showUploadBtn(true, path);
				mViewMode = true;
				break;
			}
			}
		}
	};

	/**
	 * Called by UartHandleService with the received commands; each one is handled in order, acks
	 * are set for the command being sent, and the inbound queue is cleared before returning true.
	 */
	public class ECGCallback extends uartCallback {

		@Override
		protected boolean uarCmdHandler(CommandHandle CmdHandle) {
			int rcvd_cmd_cnt = CmdHandle.getInCmdCnt();
			UartCmd cur_cmd;
		    byte rcvd_cmd;
		    byte sending_cmd = CmdHandle.getSendingCmd();
		    byte[] data; 
		    // One larger than the largest payload; used both as the sample copy buffer and as the
		    // record buffer the result is decoded from.
		    byte[] dataTmp = new byte[UartHandleService.MAX_CMDDATA_LENGTH + 1];
		    Message msg;
		    int index, i;
		    int received_ecg;
		    byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];
		    
		    CysaRenLog.d("CysaRen ECGActivity", "rcvd_cmd_cnt:" + rcvd_cmd_cnt);

		    for(index=0; index<rcvd_cmd_cnt; index++) {
			    cur_cmd = CmdHandle.getInCmd(index);
			    rcvd_cmd = cur_cmd.cmd;
			    
			    /* Any ECG command from the device keeps it alive. */
			    if (rcvd_cmd >= OutCmdE.MH_CMD_ECG2HS_START_CONFIRM && rcvd_cmd <= OutCmdE.MH_CMD_ECG2HS_VERSION_INFO) {
			    	mUartHandleService.resetDeviceAttentionTick();
			    }
			    
			    /* Sending commands: MH_CMD_HS2ECG_ATTENTION poll, MH_CMD_HS2ECG_START_WORK start, MH_CMD_HS2ECG_STOP_WORK stop. */
			    switch (rcvd_cmd) {
			    case OutCmdE.MH_CMD_NONE:
			    	CysaRenLog.d("CysaRen ECGActivity", "M_CMD_NONE");
			    	break;
	
			    case OutCmdE.MH_CMD_ECG2HS_READY:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_READY");
			    	// An ack is set only when the reply matches the command being sent. MH_CMD_HS2ECG_ATTENTION
			    	// accepts any ECG reply, while START_WORK and STOP_WORK accept only their own confirm.
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	break;
			    	
			    case OutCmdE.MH_CMD_ECG2HS_START_REQUEST:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_START_REQUEST");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);

			    	// A device-side start request starts a measurement only from READY, ERROR,
			    	// SELECTCONDITION or WORKCOMPLETE; in other states it only posts a state
			    	// change.
			    	if ((mHandleStep == STATUS_READY) ||
			    		(mHandleStep == STATUS_ERROR) ||
			    		(mHandleStep == STATUS_SELECTCONDITION)||	
			    		(mHandleStep == STATUS_WORKCOMPLETE)) {
			    		CysaRenLog.d("CysaRen ECGActivity", "Send Start cmd");
			    		mHandleStep = STATUS_STARTING;
			    		CmdHandle.SendCmdRequst(OutCmdE.MH_CMD_HS2ECG_START_WORK, null, 0);
			    	}
					
			    	msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1);
					msg.sendToTarget();
			    	break;
			    
			    case OutCmdE.MH_CMD_ECG2HS_START_CONFIRM:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_START_CONFIRM");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_START_WORK || sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);

			    	// Only a confirm answering our own start creates the file: the header gets the
			    	// start time and a zero sample count, the path is generated from the same
			    	// time, then the state becomes WORKING and the timeout check is armed.
			    	if (mHandleStep == STATUS_STARTING) {
			    		t.setToNow();
			    		mECGDataLen = 0;
			    		mDataManager.pushDTBytes(t, header);
			    		mDataManager.pushSampleCnt(mECGDataLen, header);
			    		mCurOutputFilePath = mDataManager.genRecordFilePath(DataManager.MEDICARE_DATA_TYPE_ECG, t);
			    		/* Update preview path. */
			    		ecgWaveFilePath = mCurOutputFilePath;
			    		/* Create the ecg data file and write the header. */
			    		mDataManager.writeHeader(mCurOutputFilePath, header, 0);
			    		mHandleStep = STATUS_WORKING;
			    		mUartHandleService.enableMeasuringTimeoutCheck();
			    	}
			    	// EXTRA_MEASURE_ECGSTARTCONFIRM clears the wave and the shown rate and leaves view mode before new
			    	// samples arrive.
			    	msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_ECGSTARTCONFIRM, -1);
					msg.sendToTarget();
			    	break;
			    	
			    case OutCmdE.MH_CMD_ECG2HS_TEST_FAIL:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_TEST_FAIL");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	// A failure during a measurement disarms the timeout, sets ERROR and deletes
			    	// the partial file; outside those states it is only acknowledged.
			    	if ((mHandleStep == STATUS_WORKING) || (mHandleStep == STATUS_RESULTPARSE) || (mHandleStep == STATUS_STOPPING)) {
			    		mUartHandleService.disableMeasuringTimeoutCheck();
			    		mHandleStep = STATUS_ERROR;
			    		closeCurRecordFile(true);

		    			msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_TESTFAIL, -1);
						msg.sendToTarget();
			    	}
					break;
					
			    case OutCmdE.MH_CMD_ECG2HS_STOP_CONFIRM:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_STOP_CONFIRM");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_STOP_WORK || sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	// Stop confirmed while measuring or parsing: back to READY with the partial
			    	// file deleted and the timeout check disarmed.
			    	if ((mHandleStep == STATUS_STOPPING) || (mHandleStep == STATUS_WORKING) 
			    		|| (mHandleStep == STATUS_RESULTPARSE)) {
			    		mHandleStep = STATUS_READY;
			    		closeCurRecordFile(true);	

			    		mUartHandleService.disableMeasuringTimeoutCheck();
			    	}
			    	msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1);
			    	msg.sendToTarget();
			    	break;

			    case OutCmdE.MH_CMD_ECG2HS_INSTANTANEOUS:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_INSTANTANEOUS");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	if (mHandleStep == STATUS_WORKING) {
			    		data = cur_cmd.data;
			    		received_ecg = data.length;
			    		// A payload longer than MAX_CMDDATA_LENGTH is cut to that length, and only
			    		// the kept bytes are written and counted.
			    		if (received_ecg > UartHandleService.MAX_CMDDATA_LENGTH)
			    			received_ecg = UartHandleService.MAX_CMDDATA_LENGTH;

			    		for (i=0; i<received_ecg; i++)
			    			dataTmp[i] = data[i];
			    		mECGDataLen += received_ecg;

		    			mDataManager.writeSample(mCurOutputFilePath, dataTmp, 0, received_ecg);
	
			    		// arg2 carries this chunk's count, but the handler re-reads the file's
			    		// sample total to choose what to show.
			    		msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_ECGWAVEUPDATE, received_ecg);
						msg.sendToTarget();
			    	}
			    	break;

			    case OutCmdE.MH_CMD_ECG2HS_ECG_PARSE:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_ECG_PARSE");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	if (mHandleStep == STATUS_WORKING) {
			    		mHandleStep = STATUS_RESULTPARSE;
			    		msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_STATE_CHANGE, -1);
						msg.sendToTarget();
			    	}
				    break;
				
			    case OutCmdE.MH_CMD_ECG2HS_RESULT:
			    	CysaRenLog.d("CysaRen ECGActivity", "MH_CMD_ECG2HS_RESULT");
			    	if (sending_cmd == OutCmdE.MH_CMD_HS2ECG_ATTENTION)
			    		CmdHandle.setAckRcvd(true);
			    	// Results are taken only after a parse notice or during a stop; a result in
			    	// any other state is acknowledged and ignored.
			    	if ((mHandleStep == STATUS_RESULTPARSE) || (mHandleStep == STATUS_STOPPING)) {
			    		mUartHandleService.disableMeasuringTimeoutCheck();
			    		mHandleStep = STATUS_WORKCOMPLETE;
			    		// The payload is copied into dataTmp so DataManager can decode the result
			    		// and rate fields from it.
			    		mDataManager.pushRecordBytes(dataTmp, cur_cmd.data, 0, cur_cmd.data.length);
			    		int result = (int)mDataManager.getValue(DataManager.ECG_RESULT, dataTmp);
			    		
			    		// An invalid result leaves the state at WORKCOMPLETE, deletes the record
			    		// and reports poor signal; break leaves only the switch, so later commands
			    		// in the batch are still handled.
			    		if (!getECGStatusValidByResult(result)) {
			    			/* Close the record and delete the tmp file. */
				    		closeCurRecordFile(true);
			    			
			    			/* Notify the result. */
			    			msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_ECGPOORSIG, -1);
			    			msg.sendToTarget();
			    			break;
			    		}
				
			    		// Both values are narrowed to a byte to fit the header; the rate is read
			    		// from the same decoded buffer.
			    		byte status = (byte) result;
			    		byte rate = (byte)mDataManager.getValue(DataManager.ECG_RATE, dataTmp);
			    		// Fill the header of result and add the date time.
			    		t.setToNow();
			    		mDataManager.pushEcgResult(rate, status, header);
			    		mDataManager.pushDTBytes(t, header);
			    		mDataManager.pushSampleCnt(mECGDataLen, header);
			    		mECGDataLen = 0;
			    		// Kept so the condition dialog can later add the test condition and
			    		// rewrite this header without reading the file back.
			    		System.arraycopy(header, 0, recordGot, 0, DataManager.RECORD_STANDARD_LEN);			    		
			    		/* Flush result to flash. */
			    		mDataManager.writeHeader(mCurOutputFilePath, header, 0);
						
			    		/* Close the result and save the path of record file to do the modify. */
			    		String strFile = mCurOutputFilePath;
			    		// Clearing the path to "" makes later closeCurRecordFile calls skip this
			    		// file, so the finished record survives; its path travels on to the
			    		// handler as msg.obj.
			    		mCurOutputFilePath = "";
			    		mHandleStep = STATUS_SELECTCONDITION;

			    		msg = mHandler.obtainMessage(MainActivity.MESSAGE_WORK_STATE, UartHandleService.EXTRA_MEASURE_RESULT, -1, strFile);
			    		msg.sendToTarget();	    			    		
			    	}
			    	break;
			    }	
		    }
		    // Inbound commands are cleared only after the whole batch, so none is processed twice
		    // on the next call.
		    CmdHandle.ClearInCmd();
			return true;
		}
		
	}
	
	/**
	 * While the guide is visible a click only dismisses it. Afterwards the main button starts from
	 * READY, WORKCOMPLETE or ERROR, asks to stop in WORKING or RESULTPARSE, and does nothing in
	 * the other states.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {	
	    		if(mImgGuide.getVisibility() == View.INVISIBLE){
	    			if(v.getId() == R.id.ecg_btnS2)  {
	    				switch (mConnectService.getState()) {
	    				case ConnectService.STATE_NONE:
	    				case ConnectService.STATE_DISENABLE:
	    				case ConnectService.STATE_CONNECTFAILED:
	    				case ConnectService.STATE_DISCONNECTED:
	    					new CustomDialog.Builder(ECGActivity.this).setTitle(R.string.app_Error)
	    							.setMessage(R.string.app_notfound)
	    							.setPositiveButton(getString(R.string.app_ok), null).create().show();
	    					break;
	    				case ConnectService.STATE_CONNECTED:
	    					if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {
	    						switch (mHandleStep) {
	    						case STATUS_READY:
	    						case STATUS_WORKCOMPLETE:
	    						case STATUS_ERROR:
	    							// start() only sends the request; the state reaches WORKING
	    							// when START_CONFIRM comes back from the device.
	    							mUartHandleService.start();
	    							mHandleStep = STATUS_STARTING;
	    							break;
	    						case STATUS_WORKING:
	    						case STATUS_RESULTPARSE:
	    							stopConfirmDialogShow();
	    							break;
	    						}
	    					} else {
		    					new CustomDialog.Builder(ECGActivity.this).setTitle(R.string.app_Error)
		    							.setMessage(R.string.app_notfound)
		    							.setPositiveButton(getString(R.string.app_ok), null).create().show();
	    					}	
	    					break;
	    				}
	    			} 
	    			else if(v.getId() == R.id.uploadBtn) {
	    				// Defaults to the upload-again prompt; the check below switches to the
	    				// first-upload prompt.
	    				int uploadConfirm = R.string.pt_uploadAgainConfirm;
	    				byte [] record = new byte[DataManager.RECORD_STANDARD_LEN];
	    				mDataManager.readWaveHeader(uploadPath, record, 0);
	    				// RECORD_UPLOADED equal to zero selects the first-upload prompt; any other value
	    				// selects the upload-again prompt.
	    				if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0) {
	    		    	uploadConfirm = R.string.pt_uploadConfirm;
		    			}
	    				// Uses uploadPath, which showUploadBtn set when the button was last shown.
	    				CurrentRecordUploadNotice(uploadConfirm,R.string.app_ok, R.string.app_cancel);	
	    			}
	    				
	    		} else {
	    			guideShow(false);
	    			mBtnS2.setText(R.string.app_start);
	    		}
	    	}
	};
	private WaveWidget.OnTouchCallback onTouchCallback = new WaveWidget.OnTouchCallback() {
		@Override
		public void onMove(int delta) {
			// Clamps the new offset: with 3000 samples, 900 points shown and offset 2500, it
			// becomes 2100; with fewer samples than points the first clamp goes negative and the
			// second sets 0.
			if (mViewMode) {
				/* Load new data and set offset to WaveWidget. */			
				if ((ecgWaveFilePath != null) && (mDataManager != null)) {
					int totalSample = mDataManager.getWaveSampleTotal(ecgWaveFilePath);
					int showPoints = mWave.getShowBuffLength();
					byte[] dataTmp;
					int offset = mViewWaveOffset + delta;
					
					if (offset > totalSample - showPoints)
						offset = totalSample - showPoints;
					
					if (offset < 0)
						offset = 0;
						
					/* Update raw data and read it. */
					if (offset != mViewWaveOffset) {
						if (totalSample >= offset + showPoints) {
							dataTmp = new byte[showPoints];
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, offset, showPoints);
						} else {
							dataTmp = new byte[totalSample];	
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, offset, totalSample - offset);
						}
						// View it.		
						mWave.setOffset(offset);
						mViewWaveOffset = offset;
						mWave.appendWave(dataTmp);	
					}

				}
			}
		}
		
		@Override
		public boolean onZoom(float scale, int step) {
			boolean scaleResult = false;
			if (mViewMode) {
				/* Load new data and set offset to WaveWidget. */			
				if ((ecgWaveFilePath != null) && (mDataManager != null)) {
					int totalSample = mDataManager.getWaveSampleTotal(ecgWaveFilePath);
					if (totalSample == 0)
						return false;
					
					int offset = mViewWaveOffset;
					
					if (scale > 1.0f) {
						scaleResult = mWave.setZoomIn();
						if (scaleResult)
							offset += step;
					} else if (scale < 1.0f) {
						scaleResult = mWave.setNormal();
						if (scaleResult)
							offset -= step;
					}
					
					if (scaleResult) {
						// The shown point count is read after the zoom, because the widget's
						// window size can change with the scale.
						int showPoints = mWave.getShowBuffLength();
						if (offset + showPoints > totalSample) {
							offset = totalSample - showPoints;
						}
						if (offset < 0)
							offset = 0;
					
						byte[] dataTmp;		
						if (totalSample >= offset + showPoints) {
							dataTmp = new byte[showPoints];
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, offset, showPoints);
						} else {
							dataTmp = new byte[totalSample - offset];	
							mDataManager.readWaveSample(ecgWaveFilePath, dataTmp, offset, totalSample - offset);
						}
						// View it.		
						mWave.setOffset(offset);
						mViewWaveOffset = offset;
						mWave.appendWave(dataTmp);	
					}					
				}
			} 
			
			return scaleResult;
		}		
	};

	/**
	 * Single dialog slot shared by the upload notices and the condition dialog; showing a new one
	 * dismisses whichever is still open.
	 */
	private Dialog dialog = null;
	
	
	/**
	 * RecordPost reports whether the upload was accepted, which picks the start or reject toast.
	 */
	private void CurrentRecordUpload(String path) {
		if(mRecordUploaded.RecordPost(DataManager.MEDICARE_DATA_TYPE_ECG, -1 ,mDataManager.getActiveUserAccount(), path, null)) {
			showToast(R.string.pt_uploadStart);
		}
		else {
			showToast(R.string.pt_uploadReject);
		}
		
	}
	
	/**
	 * The button shows only for a registered active user when asked; the path is stored either
	 * way, including "" when hidden.
	 */
	private void showUploadBtn(boolean show, String path) {
		if (mDataManager.getActivieUserRegisted() && show) {
			uploadBtn.setVisibility(View.VISIBLE);
		}
		else {
			uploadBtn.setVisibility(View.GONE);
		}
		uploadPath = path;
	}
	private void CurrentRecordUploadNotice(int msgId, int okID, int cancelID, String path) {
		if (dialog != null) {
			dialog.dismiss();
		}
		// The path is captured when the dialog opens, so OK uploads that record even if uploadPath
		// changes while the dialog is open.
		confirmPath = path;
		dialog = ConfirmDialog.getInstance()
				  .ShowDialog(this, 
						  msgId, 
						  okID, 
						  new View.OnClickListener() {
												
						    @Override
						    public void onClick(View v) {
							if (dialog != null) {
								dialog.dismiss();
								CurrentRecordUpload(confirmPath);
							}
						}
					}, 	cancelID, 
						new View.OnClickListener() {
		                 
			            	@Override
			            	public void onClick(View v) {
			            		if (dialog != null)
			            			dialog.dismiss();
			            	}
					    }
					);
	}
	/**
	 * Uses whatever path showUploadBtn last stored.
	 */
	private void CurrentRecordUploadNotice(int msgId, int okID, int cancelID) {
		CurrentRecordUploadNotice(msgId, okID, cancelID, uploadPath);
	}	
	
	private void startConfirm() {
		switch (mConnectService.getState()) {
		case ConnectService.STATE_CONNECTED:
			if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {
				switch (mHandleStep) {
				case STATUS_READY:
				case STATUS_WORKCOMPLETE:
				case STATUS_ERROR:
					mUartHandleService.start();
					mHandleStep = STATUS_STARTING;
					break;
				}
			} else {
				new CustomDialog.Builder(ECGActivity.this).setTitle(R.string.app_Error)
						.setMessage(R.string.app_notfound)
						.setPositiveButton(getString(R.string.app_ok), null).create().show();
			}
			break;
		case ConnectService.STATE_DISENABLE:
		case ConnectService.STATE_CONNECTFAILED:
		case ConnectService.STATE_DISCONNECTED:
			new CustomDialog.Builder(ECGActivity.this).setTitle(R.string.app_Error)
					.setMessage(R.string.app_notfound)
					.setPositiveButton(getString(R.string.app_ok), null).create().show();
			break;
		}
	}
	

	private void SelectTestConditionBeforeStart() {
		if (dialog != null) {
			dialog.dismiss();
		}
		
		dialog = ConfirmDialog.getInstance().ShowTestConditionSelectDialog(this, 
										R.string.app_selectTestCondition,
										(TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_ECG)).getConditions(), 
										new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								testCondition =  position + 1;
								dialog.dismiss();
								startConfirm();
							}
								
							}
							);
			
	}	
	
	
	/**
	 * The list position is zero-based and the stored condition one-based, so the first entry
	 * becomes condition 1.
	 */
	private void SelectTestConditionAfterResult() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = ConfirmDialog.getInstance().ShowTestConditionSelectDialog(this, 
							R.string.app_selectTestCondition,
							(TestCondistion.getInstance(this, UartHandleService.MEDICARE_DEVICE_TYPE_ECG)).getConditions(), 
							new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The pending path is read and cleared before anything else, so the deletes in
					// the cancel listener and in the EXTRA_STATE_CHANGE branch cannot remove a record the
					// user has kept.
					String path = resultGotPath;
					resultGotPath = "";
					dialog.dismiss();
					testCondition =  position + 1;
					if (!path.equals("")) {
						mHandleStep = STATUS_WORKCOMPLETE;						
						// The condition goes into the kept header, which is rewritten to the file,
						// added to the trend and announced before the display is told to load the
						// record.
						mDataManager.pushTestCondition(testCondition, recordGot);
						mDataManager.writeHeader(path, recordGot, 0);
						mDataManager.saveTrend(DataManager.MEDICARE_DATA_TYPE_ECG, recordGot, 0);
						mDataManager.notifyRecordChange(DataManager.NEW_RECORD_SAVED, DataManager.MEDICARE_DATA_TYPE_ECG, path, -1);
				
						/* Notify preview page. */
						Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TESTCONDITION_SELECTED);
						msg.obj = path;
						msg.sendToTarget();	
					}
				}
	                 
			    }, 
			    new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
		    		// Cancelling the condition dialog discards the unconfirmed record. The flow
		    		// goes back to READY only while connected to MEDICARE_DEVICE_TYPE_ECG, and to IDLE
		    		// otherwise.
		    		if (!resultGotPath.equals("")) {
						File f =  new File(resultGotPath);
		    			f.delete();
		    			resultGotPath = "";
		    		}
		    		// State recovery after cancel depends on the live link and device type, not on
		    		// the state before the dialog.
		    		if ((mConnectService.getState() == ConnectService.STATE_CONNECTED) && 
						(mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG))
						mHandleStep = STATUS_READY;
		    		else
		    			mHandleStep = STATUS_IDLE;
		    		updateView();
				}
			    }
			    );
			
	}
	
	private OnReceiveListened onReceive = new OnReceiveListened();
	/**
	 * Loads a record chosen in the history browser, only in IDLE, ERROR, READY or WORKCOMPLETE;
	 * during a measurement the broadcast is ignored.
	 */
	private class OnReceiveListened extends BroadcastReceiver {
		
		// For history activity callback result.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(HistoryBrowser.ACTION_SELECTED)) {
				switch (mHandleStep) {
				case STATUS_IDLE:
				case STATUS_ERROR:
				case STATUS_READY:
				case STATUS_WORKCOMPLETE:		
					guideShow(false);
					mBtnS2.setText(R.string.app_start);
					String fileName = intent.getStringExtra(HistoryBrowser.EXTRA_FILENAME);
					mTxtStatus.setText(fileName.substring(fileName.lastIndexOf("/") + 1));
					mWave.clear();
					{
						if (fileName != null && mDataManager != null) {
							int totalSample = mDataManager.getWaveSampleTotal(fileName);
							int showPoints = mWave.getShowBuffLength();
							byte[] data;	
							byte[] header = new byte[DataManager.RECORD_STANDARD_LEN];

							// An unreadable header or a rate of zero or less counts as a bad
							// record; break leaves the switch after the toast, so nothing is
							// loaded.
							if (!mDataManager.readWaveHeader(fileName, header, 0)) {
								showToast(R.string.app_recordWrong);
								break;
							}
							
							int rate = (int)mDataManager.getValue(DataManager.ECG_RATE, header);

							if (rate <= 0) {
								showToast(R.string.app_recordWrong);
								break;
							}
							int status = (int)mDataManager.getValue(DataManager.ECG_STATUS, header);
							mWave.setDescription(getResultString(rate, status));

							heartRateShow.setText(rate + " " + getString(R.string.app_rateUnit));
							heartRateShow.setVisibility(View.VISIBLE);
							
							ecgWaveFilePath = fileName;
							mViewMode = true;
							
							// The first page starts at sample 0, and the offset is reset to match,
							// so later moves page from the start.
							if (totalSample >= showPoints) {
								data = new byte[showPoints];
								mDataManager.readWaveSample(ecgWaveFilePath, data, 0, showPoints);
							} else {
								data = new byte[totalSample];	
								mDataManager.readWaveSample(ecgWaveFilePath, data, 0, totalSample);
							}
							// View it.		
							mWave.setOffset(0);
							mViewWaveOffset = 0;
							mWave.appendWave(data);	
							showUploadBtn(true,ecgWaveFilePath);
							// A registered user is asked to upload when RECORD_UPLOADED is zero.
							if(mDataManager.getActivieUserRegisted() && mDataManager.getValue(DataManager.RECORD_UPLOADED,header) == 0) {
								CurrentRecordUploadNotice(R.string.pt_needUploadNotice,R.string.pt_yes, R.string.pt_no);	
							}
						}					
					}
					break;
				
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the service and registers mHandler for connection-state messages, then refreshes the
	 * view now that the IDLE case can read the link state.
	 */
	private ServiceConnection mBTConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CysaRenLog.d("CysaRen ECGActivity", "ECG Bond to ConnectService");
			mConnectService = ((ConnectService.ConnectBinder) service).getService();
				
			mConnectService.addHandler(mHandler);
			
			updateView();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {	
			mConnectService = null;
		}
	};

	/**
	 * Enables the main button, attaches the ECG callback and enters READY only for an ECG device,
	 * then resumes the service; a "StartWork" extra on the launching intent starts a measurement
	 * at once.
	 */
	private ServiceConnection mUartConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CysaRenLog.d("CysaRen ECGActivity", "ECG Bond to UartHandlerService");
			
			mUartHandleService = ((UartHandleService.uartHandleBinder) service).getService();
			mUartHandleService.registerHandler(mHandler);
			
			// Only MEDICARE_DEVICE_TYPE_ECG gets the ECG callback and starts in READY. onDestroy and
			// EXTRA_DEVICE_LOST pop the callback under the same test.
			mBtnS2.setClickable(true);
			if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_ECG) {			
				mUartHandleService.pushCallback(mCallback);
				mHandleStep = STATUS_READY;
				mTxtStatus.setText(getString(R.string.app_deviceReady));
			}
			mUartHandleService.resume();

			boolean startwork = getIntent().getBooleanExtra("StartWork", false);
			/* Start at once when the launching intent asks for it. */
			if(startwork) {
				mHandleStep = STATUS_STARTING;
				mUartHandleService.start();
				updateView();
			}	
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {	
			mUartHandleService = null;
		}	
	};

	
}

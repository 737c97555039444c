/*
 * Runs the app's main screen: a grid of device types, a connect button and a status line, all
 * driven by two bound services, ConnectService for the Bluetooth link and UartHandleService for
 * the command traffic over that link. onCreate binds both services, and a single handler,
 * mHandler, is handed to each, so connection changes and device events reach the UI thread in one
 * place. Pressing the button follows the connection state: it scans, then the scan dialog's
 * selection connects, and on connection the link's streams are given to the uart task.
 * mainCallback inspects incoming commands; when a device asks to start, it pauses the uart service
 * and posts a work-state message, which is rebroadcast as ACTION_ENTER_DEVICE_ACTIVITY. The uart
 * task starts only once both services are bound and the link is connected, whichever of those
 * happens last.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The service references and the current link's streams are fields shared by the service
 * callbacks, the handler, the click paths and the lifecycle methods; each stays null until its
 * service binds or a connection forms, and is reset to null on teardown.
 */
public class MainActivity extends Activity {
	private static final String TAG = " MainActivity";
	/* Messages */
	public static final int MESSAGE_CONNECT_STATE = 1;
	/**
	 * arg1 values handled below: EXTRA_DEVICE_STARTREQUEST is posted by mainCallback when the device sends a
	 * request, EXTRA_DEVICE_FOUND carries the device type in arg2, and EXTRA_DEVICE_LOST shows the idle text.
	 */
	public static final int MESSAGE_WORK_STATE = 2;
	public static final int MESSAGE_TRENDWIDGET_READY = 3;
	public static final int MESSAGE_WANNINGDIALOG_CANCEL = 4;
	public static final int RECORD_UPLOAD_SUCC_HANDLE = 5;
	public static final int RECORD_CHANGE_HANDLE_MSG = 6;
	public static final int MESSAG_UPDATE_TRENDWIDGET = 7;
	public static final int MESSAGE_DISCOVERY_FINISHED = 8;
	public static final int MESSAGE_FOUNDDEVICE = 9;
	public static final int MESSAGE_TESTCONDITION_SELECTED = 10;
	/* Requests */
	public static final int REQUEST_BTENABLE = 1;
	public static final int ASK_AGREEMENT = 2;

	private Button mbtnConn = null;
	private TextView mtxtStatus = null;
	/**
	 * Stays null on hardware without Bluetooth; onCreate then finishes early and onDestroy uses
	 * the same null to skip unregistering the receiver.
	 */
	private BluetoothAdapter mAdapter = null;
	/**
	 * Taken from ConnectService when the state becomes connected and cleared on disable, failure
	 * or disconnect; these are the streams passed to startUartTask.
	 */
	private InputStream minStream = null;
	private OutputStream moutStream = null;
	private UartHandleService mUartHandleService = null;
	private ConnectService mConnectService = null;
	private DataManager mDataManager;
	private RecordUploaded mRecordUploaded;
	private GridView mGridView;
	private String mDevName;
	/**
	 * Read once from resources in onCreate and passed to connect for every selected device.
	 */
	private String mDevPsw;
	/**
	 * Non-null only while a scan dialog is open; both dialog callbacks set it back to null, which
	 * is why the handler checks it before each use.
	 */
	private ScanDialog mScanDlg;
	/**
	 * Pushed onto the uart service when it binds and popped again in onDestroy.
	 */
	mainCallback mCallback = new mainCallback();

	public static final String ACTION_ENTER_DEVICE_ACTIVITY = "com.CysaRen.cysaren.ACTION_ENTER_DEVICE_ACTIVITY";

	/**
	 * The two services bind in either order; this callback covers the case where the link is
	 * already connected before the uart service arrives.
	 */
	private ServiceConnection mUartConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			mUartHandleService = ((UartHandleService.uartHandleBinder) rawBinder)
					.getService();
			mUartHandleService.registerHandler(mHandler);
			mUartHandleService.pushCallback(mCallback);
			// state 2: connected
			if ((mConnectService != null)
					&& (mConnectService.getState() == ConnectService.STATE_CONNECTED)) {
				// If the handler saw STATE_CONNECTED while this service was still unbound, it
				// skipped startUartTask, so the task is started here with the streams it cached.
				mUartHandleService.startUartTask(minStream, moutStream);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mUartHandleService = null;
		}
	};

	private ServiceConnection mBTConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {

			mConnectService = ((ConnectService.ConnectBinder) rawBinder)
					.getService();
			// Grid taps are wired only now because they can reach AutoMatch, and the button
			// becomes clickable only now because actionByState reads mConnectService without a
			// null check.
			mGridView.setOnItemClickListener(new ItemClickListener());
			mConnectService.init(mHandler);
			mbtnConn.setClickable(true);
			// state 1: bluetooth disabled
			if (mConnectService.getState() == ConnectService.STATE_DISENABLE)
				mtxtStatus.setText(getString(R.string.app_btDisable));
			else
				mtxtStatus.setText(getString(R.string.app_nodevice));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mConnectService = null;
		}
	};

	/**
	 * Created by the no-argument Handler constructor during field initialisation, so it runs on
	 * the main thread's looper and handleMessage may update views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CysaRenLog.d("CysaRen MainActivity", "Received Message "
					+ msg.what + "\narg1 " + msg.arg1 + "\narg2 " + msg.arg2);
			switch (msg.what) {
			case MESSAGE_CONNECT_STATE:
				// The state is read fresh from the service rather than from the message; a message
				// with arg1 or obj set still reacts only to the service's current state.
				int state = mConnectService.getState();
				switch (state) {
				case ConnectService.STATE_DISENABLE:
					// bluetooth disabled
					mbtnConn.setText(R.string.app_connect);
					mtxtStatus.setText(getString(R.string.app_btDisable));
					// Disabled Bluetooth gets the same teardown as a failed or lost link: the
					// streams are dropped, the uart task is stopped and the service is told to
					// disconnect.
					minStream = null;
					moutStream = null;
					if (mUartHandleService != null) {
						mUartHandleService.stopUartTask();
					}
					if (mConnectService != null) {
						mConnectService.disconnect();
					}
					break;
				case ConnectService.STATE_CONNECTED:
					// The streams are cached before starting the task; if the uart service is not
					// bound yet, mUartConnection starts the task later with these same fields.
					minStream = mConnectService.getInStream();
					moutStream = mConnectService.getOutStream();
					CysaRenLog.d("CysaRen MainActivity", mDevName
							+ " connected");
					mtxtStatus.setText(mDevName + " "
							+ getString(R.string.app_connected));
					mbtnConn.setText(R.string.app_start);
					if (mUartHandleService != null) {
						mUartHandleService
								.startUartTask(minStream, moutStream);
					}
					break;
				case ConnectService.STATE_CONNECTFAILED:
				case ConnectService.STATE_DISCONNECTED:
					// 3: connect failed, 4: disconnected
					if (state == ConnectService.STATE_CONNECTFAILED) {
						CysaRenLog.d("CysaRen MainActivity", mDevName
								+ " connect failed");
						mtxtStatus.setText(mDevName + " "
								+ getString(R.string.app_connectfailed));
					} else {
						CysaRenLog.d("CysaRen MainActivity", mDevName
								+ " disconnected");
						mtxtStatus.setText(mDevName + " "
								+ getString(R.string.app_disconnected));
					}
					mbtnConn.setText(R.string.app_connect);
					minStream = null;
					moutStream = null;
					if (mUartHandleService != null) {
						mUartHandleService.stopUartTask();
					}
					if (mConnectService != null) {
						mConnectService.disconnect();
					}
					break;
				default:
					break;
				}
				break;
			case MESSAGE_WORK_STATE:
				switch (msg.arg1) {
				case UartHandleService.EXTRA_DEVICE_STARTREQUEST:
					// startWork is true here and false for EXTRA_DEVICE_FOUND. Receivers read the flag under
					// the key "startWork".
					sendEnterDeviceActivityBroadcast(
							mUartHandleService.getDeviceType(), true);
					break;
				case UartHandleService.EXTRA_DEVICE_FOUND:
					// strTxt stays null for an unrecognised arg2, and the null check below then
					// skips the suffix, so the status line is set to empty text; for arg2 equal to
					// the BGM type it becomes the BGM label followed by the online text.
					String strTxt = null;
					switch (msg.arg2) {
					case UartHandleService.MEDICARE_DEVICE_TYPE_BPM:
						strTxt = getResources().getString(
								R.string.app_deviceTypeBPM);
						break;
					case UartHandleService.MEDICARE_DEVICE_TYPE_BGM:
						strTxt = getResources().getString(
								R.string.app_deviceTypeBGM);
						break;
					case UartHandleService.MEDICARE_DEVICE_TYPE_BOX:
						strTxt = getResources().getString(
								R.string.app_deviceTypeBOX);
						break;
					case UartHandleService.MEDICARE_DEVICE_TYPE_TEMP:
						strTxt = getResources().getString(
								R.string.app_deviceTypeTEMP);
						break;
					case UartHandleService.MEDICARE_DEVICE_TYPE_ECG:
						strTxt = getResources().getString(
								R.string.app_deviceTypeECG);
						break;
					default:
						break;
					}
					if (strTxt != null) {
						strTxt += getResources()
								.getString(R.string.app_deviceOnline);
					}
					mtxtStatus.setText(strTxt);
					sendEnterDeviceActivityBroadcast(
							mUartHandleService.getDeviceType(), false);
					break;
				case UartHandleService.EXTRA_DEVICE_LOST:
					mtxtStatus.setText(getString(R.string.app_deviceIdle));
					break;
				default:
					break;
				}
				// Every work-state message, whatever its arg1, also hides the open scan dialog's
				// progress bar.
				if (mScanDlg != null) {
					mScanDlg.hideProgressbar();
				}
				break;
			case MESSAGE_DISCOVERY_FINISHED:
				if (mScanDlg != null) {
					mScanDlg.hideProgressbar();
				}
				break;
			case MESSAGE_FOUNDDEVICE:
				// msg.obj is expected to be the found device's name; it is added only while a scan
				// dialog is open, otherwise it is dropped.
				String dev = (String) msg.obj;
				CysaRenLog.d("CysaRen MainActivity",
						"mHandler receive device found message " + dev);
				if (mScanDlg != null) {
					mScanDlg.add(dev);
				}
				break;
			}
		}
	};

	private BroadcastReceiver onReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			action.equals(BluetoothAdapter.ACTION_STATE_CHANGED);
		}
	};

	/**
	 * commit writes the disabled flag synchronously before the broadcast goes out, so a receiver
	 * that reads the preferences on BPM_AUTO_TEST_CHANGED already sees 0; this runs both when the
	 * screen is created and when it is destroyed.
	 */
	private void clearBPMAutoTest() {
		// reset the auto BPM test configuration to default.
		SharedPreferences mAutoTestCfg = getSharedPreferences(
				BPMActivity.AUTO_TEST_CONFIG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mAutoTestCfg.edit();
		editor.putInt(BPMActivity.AUTO_TEST_ENABLE, 0);
		editor.commit();
		// broadcast the bp auto test config changed.
		Intent intent = new Intent(BPMActivity.BPM_AUTO_TEST_CHANGED);
		sendBroadcast(intent);
	}

	/**
	 * devType uses the same numbering as grid positions 1 to 5 and the arg2 type of EXTRA_DEVICE_FOUND.
	 * Any other value starts nothing. Note the extra key is "StartWork", capitalised unlike the
	 * broadcast's "startWork".
	 */
	private void startDeviceActivity(int devType, boolean startwork) {
		Intent startIntent = null;
		CysaRenLog.d("CysaRen MainActivity", "start device activity " + devType);
		switch (devType) {
		case UartHandleService.MEDICARE_DEVICE_TYPE_BPM:
			startIntent = new Intent(this, BPMActivity.class);
			break;
		case UartHandleService.MEDICARE_DEVICE_TYPE_BGM: {
			startIntent = new Intent(this, BGMActivity.class);
			break;
		}
		case UartHandleService.MEDICARE_DEVICE_TYPE_BOX: {
			startIntent = new Intent(this, BOXActivity.class);
			break;
		}
		case UartHandleService.MEDICARE_DEVICE_TYPE_TEMP: {
			startIntent = new Intent(this, TMPActivity.class);
			break;
		}
		case UartHandleService.MEDICARE_DEVICE_TYPE_ECG:
			startIntent = new Intent(this, ECGActivity.class);
			break;
		default:
			break;
		}
		if (startIntent != null) {
			startIntent.putExtra("StartWork", startwork);
			startActivity(startIntent);
		}
	}

	/**
	 * Only announces the device type and the flag; unlike startDeviceActivity it opens no screen
	 * itself.
	 */
	private void sendEnterDeviceActivityBroadcast(int type, boolean start) {
		Intent broadIntent = new Intent(ACTION_ENTER_DEVICE_ACTIVITY);
		broadIntent.putExtra("deviceType", type);
		broadIntent.putExtra("startWork", start);
		sendBroadcast(broadIntent);
	}

	/**
	 * Needs the uart service to be bound, since its device type is read with no null check; an
	 * unknown type shows an error dialog instead of opening a screen.
	 */
	private void AutoMatch() {
		// device type 0: unknown
		if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_UNKNOWN) {
			new CustomDialog.Builder(this)
					.setTitle(R.string.app_Error)
					.setMessage(R.string.app_notfound)
					.setPositiveButton(getString(R.string.app_ok), null)
					.create().show();
			CysaRenLog.d("CysaRen MainActivity",
					"auto match,device type unknown");
		} else {
			startDeviceActivity(mUartHandleService.getDeviceType(), false);
		}
	}

	/**
	 * Same check as AutoMatch, but the device screen is opened with StartWork true and nothing is
	 * logged for an unknown type.
	 */
	private void AutoStart() {
		if (mUartHandleService.getDeviceType() == UartHandleService.MEDICARE_DEVICE_TYPE_UNKNOWN) {
			new CustomDialog.Builder(this)
					.setTitle(R.string.app_Error)
					.setMessage(R.string.app_notfound)
					.setPositiveButton(getString(R.string.app_ok), null)
					.create().show();
		} else {
			startDeviceActivity(mUartHandleService.getDeviceType(), true);
		}
	}

	/**
	 * The two arrays are parallel and the loop runs over all six entries, so index 0 is the auto
	 * entry and indexes 1 to 5 follow the device-type numbering; tapping position 2 therefore
	 * calls startDeviceActivity(2, false) and opens the BGM screen.
	 */
	public void initGridViewScreen() {
		Integer[] mImageIds = new Integer[] { R.drawable.icon_auto,
				R.drawable.icon_bpm, R.drawable.icon_bgm, R.drawable.icon_box,
				R.drawable.icon_temp, R.drawable.icon_ecg };
		Integer[] mTextIds = new Integer[] { R.string.app_deviceAuto,
				R.string.app_deviceTypeBPM, R.string.app_deviceTypeBGM,
				R.string.app_deviceTypeBOX, R.string.app_deviceTypeTEMP,
				R.string.app_deviceTypeECG };
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 6; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", mImageIds[i]);// 添加图像资源的ID
			map.put("ItemText", getString(mTextIds[i])); // 添加文字资源
			lstImageItem.add(map);
		}
		// The key and id arrays pair up by index: ItemImage fills GridItemImage and ItemText fills
		// GridItemText.
		SimpleAdapter saImageItems = new SimpleAdapter(this,
				lstImageItem,// 数据来源
				R.layout.gridview_item,// gridview_item的XML实现
				// 动态数组与ImageItem对应的子项
				new String[] { "ItemImage", "ItemText" },
				// ImageItem的XML文件里面的一个ImageView和一个TextView的ID
				new int[] { R.id.GridItemImage, R.id.GridItemText });
		// 添加并且显示
		mGridView.setAdapter(saImageItems);
	}

	/**
	 * arg2 is the tapped grid position; position 0 runs AutoMatch and any other position is passed
	 * straight on as a device type.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// position 0 is the auto item
			if (arg2 == 0) {
				AutoMatch();
			} else {
				startDeviceActivity(arg2, false);
			}
		}
	}

	private void gotoSetting() {
		Intent startintent = new Intent(this, WarningDialog.class);
		startActivity(startintent);
	}

	private void gotoUserManage() {
		Intent startintent = new Intent(this, UserManager.class);
		startActivity(startintent);
	}

	/**
	 * Returns true for every item, including ones not matched here, so the menu event is always
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_users:
			gotoUserManage();
			break;
		case R.id.menu_about: {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}
			break;
		}
		return true;
	}

	/**
	 * Does nothing until ConnectService has bound; each call opens a new scan dialog and replaces
	 * mScanDlg, whose callbacks then handle selection or dismissal.
	 */
	private void startDiscovery() {
		if (mConnectService != null) {
			CysaRenLog.d("CysaRen MainActivity", "start discovery");
			mtxtStatus.setText(R.string.app_scaning);
			mConnectService.startDiscovery();
			mScanDlg = new ScanDialog(this, mDlgCallback);
			mScanDlg.show();
		}
	}

	/**
	 * The button's meaning depends on the link state: no link, a failed one or a lost one starts a
	 * scan; disabled Bluetooth asks the system to enable it, continuing in onActivityResult;
	 * connected runs AutoMatch; any other state is ignored.
	 */
	private void actionByState() {
		int state = mConnectService.getState();
		switch (state) {
		case ConnectService.STATE_NONE:
		case ConnectService.STATE_CONNECTFAILED:
		case ConnectService.STATE_DISCONNECTED:
			startDiscovery();
			break;
		case ConnectService.STATE_DISENABLE:
			CysaRenLog.d("CysaRen MainActivity", "request bt enable");
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_BTENABLE);
			break;
		case ConnectService.STATE_CONNECTED:
			AutoMatch();
			break;
		default:
			break;
		}

	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.main_btnConnect) {
				actionByState();
			}
		}
	};

	/**
	 * The extras pass string resource ids, not text; ContentViewer's answer comes back in
	 * onActivityResult under ASK_AGREEMENT.
	 */
	private void askAgreement() {
		Intent intent = new Intent(this, ContentViewer.class);
		intent.putExtra(ContentViewer.askAgreement, true);
		intent.putExtra(ContentViewer.Title, R.string.app_termOfServiceTitle);
		intent.putExtra(ContentViewer.SubTitle,
				R.string.app_termOfServiceSubTitle);
		intent.putExtra(ContentViewer.Content, R.string.app_termOfServiceContent);
		startActivityForResult(intent, ASK_AGREEMENT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			CysaRenLog.d("CysaRen MainActivity", "configuration changed to Portait");
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			CysaRenLog.d("CysaRen MainActivity", "configuration changed to Landscape");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CysaRenLog.d("CysaRen MainActivity", "---on Create---");
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before any view, service or receiver is set up,
		// so the fields stay null and onDestroy's null checks skip the matching teardown.
		if (mAdapter == null) {
			Toast.makeText(this, getString(R.string.app_btnotavailable),
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Intent intent = new Intent(this, BehindService.class);
			// BehindService is started by the main screen and stopped again in its onDestroy.
			startService(intent);
			mDataManager = DataManager.getInstance(this);
			mRecordUploaded = RecordUploaded.getInstance(this);
			// Listens again if an earlier main screen detached it on its way out.
			mRecordUploaded.attach();
			setContentView(R.layout.activity_main);
			mGridView = (GridView) findViewById(R.id.main_gridMenu);
			mtxtStatus = (TextView) this.findViewById(R.id.main_txtStatus);
			mbtnConn = (Button) this.findViewById(R.id.main_btnConnect);
			mbtnConn.setOnClickListener(onClick);
			// Kept unclickable until mBTConnection binds, because actionByState dereferences
			// mConnectService.
			mbtnConn.setClickable(false);

			mDevPsw = getString(R.string.app_devpsw);
			initGridViewScreen();
			// The receiver is registered for UserInfo.ACTION_CONFIG_UPDATE; onDestroy unregisters
			// it under the same adapter check.
			IntentFilter ifilter = new IntentFilter();
			ifilter.addAction(UserInfo.ACTION_CONFIG_UPDATE);
			this.registerReceiver(onReceive, ifilter);
			Intent bindintent = new Intent(this, ConnectService.class);
			// Both binds return immediately; the connection callbacks arrive later on the main
			// thread, in no fixed order, which is why each one checks for the other service.
			this.bindService(bindintent, mBTConnection, Context.BIND_AUTO_CREATE);
			Intent bindUartIntent = new Intent(this, UartHandleService.class);
			this.bindService(bindUartIntent, mUartConnection,
					Context.BIND_AUTO_CREATE);
			// The user prompt and the agreement screen are both requested here and can appear
			// together on a first start.
			if (!mDataManager.getActiveValid()) {
				requestCreateUser();
			}

			clearBPMAutoTest();
			if (!mDataManager.getAgreement(this)) {
				askAgreement();
			}
		}
	}

	public void gotoUserEdit() {
		Intent startintent = new Intent(this, UserManager.class);
		startActivity(startintent);
	}

	public void requestCreateUser() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.app_userrequest));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoUserEdit();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.app_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		CysaRenLog.d("CysaRen MainActivity", "---on start---");
	}

	/**
	 * mainCallback pauses the uart service when a device asks to start; resume is called each time
	 * this screen returns to the foreground, and skipped if the service has not bound yet.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		CysaRenLog.d("CysaRen MainActivity", "---on Resume---");

		if (mUartHandleService != null) {
			mUartHandleService.resume();
		}
	}

	/**
	 * Selecting and dismissing both cancel the scan and clear mScanDlg; after a selection, the
	 * status line shows the connecting text until the handler's connect-state branch replaces it.
	 */
	private ScanDialog.ScanDialogCallback mDlgCallback = new ScanDialog.ScanDialogCallback() {

		@Override
		public void itemClickCallback(String devName) {
			CysaRenLog.d("CysaRen MainActivity", "Selected " + devName);
			mDevName = devName;
			if (mConnectService != null) {
				mConnectService.cancelScan();
				mtxtStatus.setText(getString(R.string.app_connecting) + " "
						+ mDevName);
				// The chosen name and the shared password from resources are used together for
				// every connection attempt.
				mConnectService.connect(devName, mDevPsw);
			}
			mScanDlg = null;
		}

		@Override
		public void dismissCallback() {
			if (mConnectService != null) {
				mConnectService.cancelScan();
			}
			mScanDlg = null;
			mtxtStatus.setText(R.string.app_nodevice);
		}
	};

	/**
	 * Walks the inbound commands in order. A READY code, or one of the BOX results, counts as an
	 * acknowledgement only when the command being sent is the matching ATTENTION. For example,
	 * with HS2BPM_ATTENTION outstanding and inbound BPM2HS_READY, BPM2HS_START_REQUEST, X: index 0
	 * sets the ack, index 1 pauses the service and posts the request, and the check at the top of
	 * the loop stops it before X.
	 */
	public class mainCallback extends uartCallback {
		@Override
		protected boolean uarCmdHandler(CommandHandle cmdHandle) {
			int i = 0;
			boolean requestRcvd = false;
			int nCmdCnt = cmdHandle.getInCmdCnt();
			while (i < nCmdCnt) {
				if (requestRcvd == true) {
					break;
				}
				UartCmd cmd = cmdHandle.getInCmd(i);
				switch (cmd.cmd) {
				// The OutCmdE codes are signed bytes, so MH_CMD_ECG2HS_READY is -127 here. They match
				// cmd.cmd and getSendingCmd, which are bytes too, without the (byte) cast a bare number
				// from 0x80 upward would need.
				case OutCmdE.MH_CMD_ECG2HS_READY: {
					if (cmdHandle.getSendingCmd() == OutCmdE.MH_CMD_HS2ECG_ATTENTION) {
						// data is response
						cmdHandle.setAckRcvd(true);
					}
				}
					break;
				case OutCmdE.MH_CMD_BPM2HS_READY: {
					if (cmdHandle.getSendingCmd() == OutCmdE.MH_CMD_HS2BPM_ATTENTION) {
						// data is response
						cmdHandle.setAckRcvd(true);
					}
				}
					break;
				case OutCmdE.MH_CMD_TEMP2HS_READY: {
					if (cmdHandle.getSendingCmd() == OutCmdE.MH_CMD_HS2TEMP_ATTENTION) {
						// data is response
						cmdHandle.setAckRcvd(true);
					}
				}
					break;
				case OutCmdE.MH_CMD_TEMP2HS_START_REQUEST:
				case OutCmdE.MH_CMD_BPM2HS_START_REQUEST:
				case OutCmdE.MH_CMD_ECG2HS_START_REQUEST: {
					// Setting the flag makes the next pass break out, so at most one start request
					// is posted per batch.
					requestRcvd = true;
					CysaRenLog.d("CysaRen MainActivity", "device request "
							+ cmd.cmd);
					mUartHandleService.pause();
					// arg2 is -1 because the handler's start-request branch ignores it and reads
					// the device type from the service instead.
					mHandler.obtainMessage(MESSAGE_WORK_STATE,
							UartHandleService.EXTRA_DEVICE_STARTREQUEST, -1)
							.sendToTarget();
				}
					break;
				case OutCmdE.MH_CMD_BGM2HS_READY: {
					if (cmdHandle.getSendingCmd() == OutCmdE.MH_CMD_HS2BGM_ATTENTION) {
						// data is response
						cmdHandle.setAckRcvd(true);
					}
				}
					break;
				case OutCmdE.MH_CMD_BOX2HS_READY:
				case OutCmdE.MH_CMD_BOX2HS_RESULT1:
				case OutCmdE.MH_CMD_BOX2HS_RESULT2: {
					if (cmdHandle.getSendingCmd() == OutCmdE.MH_CMD_HS2BOX_ATTENTION) {
						// data is response
						cmdHandle.setAckRcvd(true);
					}
				}
					break;
				}
				i++;
			}
			// Clears the whole inbound list, including any commands left unvisited after a start
			// request.
			cmdHandle.ClearInCmd();
			return false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		CysaRenLog.d("CysaRen MainActivity", "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_BTENABLE: {
			// Once the user enables Bluetooth, scanning starts without another button press; a
			// refusal leaves the screen as it was.
			if (resultCode == Activity.RESULT_OK) {
				startDiscovery();
				CysaRenLog.d("CysaRen MainActivity", "BT enabled");
			}
		}
			break;
		case ASK_AGREEMENT:
			// Acceptance is the literal result code 1, not RESULT_OK; any other result, including
			// backing out, shows a toast and closes the app's main screen.
			if (resultCode == 1) {
				mDataManager.setAgreement(this);
			} else {
				Toast.makeText(this, R.string.app_exitwithoutagreement,
						Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		CysaRenLog.d("CysaRen MainActivity", "---on Destroy---");
		super.onDestroy();
		// Pairs with the attach in onCreate.
		if (mRecordUploaded != null) {
			mRecordUploaded.detached();
		}
		clearBPMAutoTest();
		Intent intent = new Intent(this, BehindService.class);
		stopService(intent);
		if (mUartHandleService != null) {
			// The uart task is stopped before the handler is unregistered and the callback popped,
			// then the service is unbound; the fields are nulled so any later callback sees no
			// service.
			mUartHandleService.stopUartTask();
			mUartHandleService.unregisterHandler(mHandler);
			mUartHandleService.popCallback();
			unbindService(mUartConnection);
			mUartHandleService = null;
		}
		if (mConnectService != null) {
			mConnectService.deleteHandler(mHandler);
			unbindService(mBTConnection);
			mConnectService = null;
		}
		// the receiver is only registered when bluetooth is available
		if (mAdapter != null) {
			unregisterReceiver(onReceive);
		}
	}
}

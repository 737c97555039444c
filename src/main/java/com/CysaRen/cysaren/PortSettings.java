/*
 * Settings screen for the server address, port, user path, data path and SMS center number, kept
 * in the private SharedPreferences file named by SERVER_CONFIG_NAME. onCreate loads the stored
 * values, or the DEFAULT_ constants when a key is absent, into five EditTexts. Save validates the
 * fields and writes all five after a confirm dialog; Default writes the defaults after
 * confirmation and refills the fields. isPause, set in onResume and onPause, keeps toasts from
 * showing while the activity is paused.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PortSettings extends Activity implements View.OnClickListener {

	/**
	 * Used both when the preferences hold no entry yet and when the Default button is confirmed.
	 */
	public final static String DEFAULT_SERVER_ADDRESS = "http://server.example";
	public final static String DEFAULT_SERVER_USERPATH = "/getData.aspx";
	public final static String DEFAULT_SERVER_DATAPATH = "/GetJK.aspx";
	public final static int DEFAULT_SERVER_PORT = 8008;
	public final static String DEFAULT_SERVER_SMSCENTER = "10086";

	/**
	 * SERVER_CONFIG_NAME names the preferences file; the other five are its keys, with the port
	 * stored as an int and the rest as strings.
	 */
	public final static String SERVER_CONFIG_NAME = "server_config";
	public final static String SERVER_ADDRESS = "server_address";
	public final static String SERVER_PORT = "server_port";
	public final static String SERVER_USERPATH = "server_userPath";
	public final static String SERVER_DATAPATH = "server_dataPath";
	public final static String SERVER_SMSCENTER = "server_smscenter";

	private EditText address;
	private EditText userPath;
	private EditText dataPath;
	private EditText port;
	private EditText smsCenter;
	private Button saveBtn;
	private Button defaultBtn;
	private Button cancelBtn;

	/**
	 * True from onPause until the next onResume; showToast does nothing while it is set.
	 */
	private boolean isPause;

	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		setContentView(R.layout.port_settings);
		initView();
		initBroadReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}

	@Override
	public void onPause() {
		isPause = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver done in initBroadReceiver from onCreate; Android throws
		// if a receiver that was never registered is unregistered.
		unregisterReceiver(onReceive);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Dispatches the three buttons wired in initView; any other view id is ignored.
		switch (v.getId()) {
		case R.id.ConfirmBtn:
			savePortConfigConfirm();
			break;
		case R.id.DefaultBtn:
			defaultPortConfigConfirm();
			break;
		case R.id.CancelBtn:
			finish();
			break;
		}
	}

	private void initView() {
		// Each read falls back to its DEFAULT_ constant when the key is absent, so a first launch
		// shows the defaults.
		SharedPreferences sp = getSharedPreferences(SERVER_CONFIG_NAME,
				MODE_PRIVATE);

		String addressStr = sp.getString(SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
		int portInt = sp.getInt(SERVER_PORT, DEFAULT_SERVER_PORT);
		String userPathStr = sp.getString(SERVER_USERPATH,
				DEFAULT_SERVER_USERPATH);
		String dataPathStr = sp.getString(SERVER_DATAPATH,
				DEFAULT_SERVER_DATAPATH);
		String smsCenterStr = sp.getString(SERVER_SMSCENTER,
				DEFAULT_SERVER_SMSCENTER);

		address = (EditText) findViewById(R.id.ServerAddressEdit);
		userPath = (EditText) findViewById(R.id.userAddressEdit);
		dataPath = (EditText) findViewById(R.id.dataAddressEdit);
		port = (EditText) findViewById(R.id.PortEdit);
		smsCenter = (EditText) findViewById(R.id.SMSCenterEdit);
		address.setText(addressStr);
		// Puts the caret after the loaded text so that typing appends to it.
		defaultTextCursorEnd(address);
		userPath.setText(userPathStr);
		defaultTextCursorEnd(userPath);
		dataPath.setText(dataPathStr);
		defaultTextCursorEnd(dataPath);
		// The int port becomes text by concatenation, e.g. 8008 becomes "8008".
		port.setText("" + portInt);
		defaultTextCursorEnd(port);
		smsCenter.setText(smsCenterStr);
		defaultTextCursorEnd(smsCenter);

		saveBtn = (Button) findViewById(R.id.ConfirmBtn);
		defaultBtn = (Button) findViewById(R.id.DefaultBtn);
		cancelBtn = (Button) findViewById(R.id.CancelBtn);

		saveBtn.setOnClickListener(this);
		defaultBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	private void savePortConfigConfirm() {
		// Read now and captured as finals by the dialog's OK handler, so OK stores the text as it
		// was when Save was pressed.
		final String addressStr = address.getText().toString();
		final String portStr = port.getText().toString();
		final String userPathStr = userPath.getText().toString();
		final String dataPathStr = dataPath.getText().toString();
		final String smsCenterStr = smsCenter.getText().toString();

		// All five fields must be non-empty, and the port a decimal int; otherwise only a toast is
		// shown and nothing is stored.
		if (addressStr == null || addressStr.length() == 0 || portStr == null
				|| !portStr.matches("\\d{1,9}") || userPathStr == null
				|| userPathStr.length() == 0 || dataPathStr == null
				|| dataPathStr.length() == 0 || smsCenterStr == null
				|| smsCenterStr.length() == 0) {
			// Reached on any empty field or a port that is not 1 to 9 digits; the nine-digit cap
			// keeps parseInt below within int range, e.g. "999999999" passes while "10000000000"
			// is turned away here.
			showToast(R.string.pt_infoNotEnough);
		} else {
			// Nothing is written until OK is pressed in this dialog; Cancel only closes it.
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setMessage(getString(R.string.pt_portSetConfirm));
			builder.setTitle(getString(R.string.app_notify));
			builder.setPositiveButton(getString(R.string.app_ok),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sp = getSharedPreferences(
									SERVER_CONFIG_NAME, MODE_PRIVATE);
							SharedPreferences.Editor e = sp.edit();
							e.putString(SERVER_ADDRESS, addressStr);
							// Port text is a decimal int by now, e.g. "8008" is stored as 8008.
							e.putInt(SERVER_PORT, Integer.parseInt(portStr));
							e.putString(SERVER_USERPATH, userPathStr);
							e.putString(SERVER_DATAPATH, dataPathStr);
							e.putString(SERVER_SMSCENTER, smsCenterStr);
							// All five values go into one edit and are written together on this
							// thread.
							e.commit();
							showToast(R.string.pt_saved);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.app_cancel),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
	}

	private void defaultPortConfigConfirm() {
		// On OK the defaults go into both preferences and fields, so the screen matches what is
		// stored.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.pt_portDefaultConfirm));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp = getSharedPreferences(
								SERVER_CONFIG_NAME, MODE_PRIVATE);
						SharedPreferences.Editor e = sp.edit();
						e.putString(SERVER_ADDRESS, DEFAULT_SERVER_ADDRESS);
						e.putInt(SERVER_PORT, DEFAULT_SERVER_PORT);
						e.putString(SERVER_USERPATH, DEFAULT_SERVER_USERPATH);
						e.putString(SERVER_DATAPATH, DEFAULT_SERVER_DATAPATH);
						e.putString(SERVER_SMSCENTER, DEFAULT_SERVER_SMSCENTER);
						e.commit();
						address.setText(DEFAULT_SERVER_ADDRESS);
						defaultTextCursorEnd(address);
						userPath.setText(DEFAULT_SERVER_USERPATH);
						defaultTextCursorEnd(userPath);
						dataPath.setText(DEFAULT_SERVER_DATAPATH);
						defaultTextCursorEnd(dataPath);
						port.setText("" + DEFAULT_SERVER_PORT);
						defaultTextCursorEnd(port);
						smsCenter.setText(DEFAULT_SERVER_SMSCENTER);
						defaultTextCursorEnd(smsCenter);
						showToast(R.string.pt_saved);
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.app_cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
    /**
     * Moves the caret to the end of the text; a null field or text that is not Spannable is left
     * alone. For "8008" the selection becomes 4..4.
     */
    protected void defaultTextCursorEnd(EditText et){    	
    	if(et != null){    		
    		CharSequence text = et.getText();
    		if(text instanceof Spannable){
    			Spannable spanText = (Spannable)text;
    			Selection.setSelection(spanText, text.length());
    		}
    	}    	
    }

	private void initBroadReceiver() {
		IntentFilter ifilter = new IntentFilter();
		// Registered with an empty IntentFilter; the matching unregister is in onDestroy.
		registerReceiver(onReceive, ifilter);
	}

	/**
	 * One Toast is reused: the first call creates and positions it, later calls only swap its
	 * text, so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast mToast;

	private void showToast(int strId) {
		showToast(getString(strId));
	}

	private void showToast(String str) {
		// Skipped while paused, so a handler that finishes after onPause shows nothing.
		if (!isPause) {
			if (mToast == null) {
				mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取屏幕宽高用
				// Offsets the toast from the top by half of (screen height minus toast view
				// height), e.g. a 1920-pixel screen and a 100-pixel view give y = 910.
				int y = (dm.heightPixels - mToast.getView().getHeight()) / 2;
				mToast.setGravity(Gravity.TOP, 0, y);
			} else {
				mToast.setText(str);
			}
			mToast.show();
		}
	}

	private void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/**
	 * onReceive is empty, so any broadcast that reaches this receiver is dropped.
	 */
	private BroadcastReceiver onReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}

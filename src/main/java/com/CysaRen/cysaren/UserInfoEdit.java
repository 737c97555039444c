/*
 * Edits one stored user profile and its alarm thresholds on a two-tab screen, either creating a
 * new record or updating an existing one. onCreate picks the record from the intent extras,
 * initView binds the widgets, and setView copies the record into them. getViewInfo copies the
 * widgets back before SaveUserInfo inserts or updates through DataManager and broadcasts the
 * change. Registered users can also send their profile to the server: CommitInfo builds an
 * '@'-separated request with getPostContent and posts it, and the response callbacks clear the
 * shared sending flag and report through a toast posted via a handler. Province and city lists
 * come from a bundled SQLite database copied to app storage on first use, and a broadcast receiver
 * reloads the record when another component updates it.
 */
package com.CysaRen.cysaren;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts both tabs in one TabActivity and is the click listener for the two sex radio buttons and
 * all four buttons, dispatching on the clicked view in onClick.
 */
public class UserInfoEdit extends TabActivity implements View.OnClickListener {

	
	/**
	 * Intent extra holding the row id of the user to edit; it is read only when the edit type is
	 * not EDIT_TYPE_NEW.
	 */
	public static final String USERINFO_ROWID = "UserInfoRowId";
	/**
	 * Intent extra choosing the mode; a missing extra reads as -1, which onCreate treats like
	 * EDIT_TYPE_UPDATE.
	 */
	public static final String EDIT_TYPE = "UserInfoEditType";
	public static final int EDIT_TYPE_NEW = 0;
	public static final int EDIT_TYPE_UPDATE = 1;
	/**
	 * Extra key of the broadcasts sent by SaveUserInfo; it carries the affected row id as a long.
	 */
	public static final String KEY_EVENT_DATA = "eventData";
	public static final String ACTION_INSERT_NEW_USER = "action.insertNewUser";
	public static final String ACTION_UPDATE_USER = "action.updateUser";


	private EditText editAccount;
	private EditText editName;
	private TextView dateText;
	/**
	 * Birth date being edited, with the month zero-based as DatePicker uses it; the display and
	 * the request format add 1, so month 0 shows as 01.
	 */
	private int year;
	private int month;
	private int day;
	private RadioButton rdbtMale;
	private RadioButton rdbtFemale;
	private EditText editHeight;
	private EditText editWeight;
	private Spinner province;
	private Spinner city;
	private EditText cityEdit;
	/* 地址 */
	private EditText editAddress;
	private EditText editDescription;
	private EditText editBingshi;
	private EditText editHRMax;
	private EditText editHRMin;
	private EditText editSBPMax;
	private EditText editSBPMin;
	private EditText editDBPMax;
	private EditText editDBPMin;
	private EditText editEarTempMax;
	private EditText editEarTempMin;
	private EditText editTempMax;
	private EditText editTempMin;
	private EditText editGluMax;
	private EditText editGluMin;
	private EditText editPlsMax;
	private EditText editPlsMin;
	private EditText editSO2Max;
	private EditText editSO2Min;
	
	private Button mBtnSave;
	private Button mBtnCommit;
	private Button mBtnCancel;
	private Button mDateEditBtn;
	private Dialog dateEditDialog;
	private DatePicker datePicker;

	

	/**
	 * Selected province and city names. In Chinese mode the spinner listeners set them; otherwise
	 * the province is cleared and the city is copied from cityEdit before each save or request.
	 */
	private String provinceName;
	private String cityName;
	/**
	 * Province names are loaded once by getProSet; city names are reloaded by getCitSet each time
	 * a province is chosen.
	 */
	private List<String> proset;
	private List<String> citset;
	/**
	 * Position of the selected province, used directly as the province_id filter of the city
	 * query.
	 */
	private int pro_id;

	private UserInfo mUserInfo;

	private int editType;
	private DataManager mDataManager;
	
	/**
	 * True from posting a commit until a response callback runs; CommitInfo refuses a second
	 * request in the meantime.
	 */
	private boolean sending;
	private Toast mToast;
	/**
	 * True between onPause and onResume; showToast drops messages while it is set.
	 */
	private boolean isPause;
	
	
	/**
	 * True when the app_curLanguage resource equals 简体中文; it selects the province and city
	 * spinners instead of the free-text city field.
	 */
	private boolean isCSLanguage = false;

	private static final int SHOW_TOAST_HANDLE_MSG = 1;
	/**
	 * Bound to the thread that creates the activity. The HTTP callbacks send it
	 * SHOW_TOAST_HANDLE_MSG with a string resource id in arg1, so the toast is shown on that
	 * thread. Other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST_HANDLE_MSG:
				showToast(msg.arg1);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Maps each outcome of the commit request to a toast and clears sending first, so a new commit
	 * is allowed after any result.
	 */
	private OnCustomHttpResponse OnCommitUserInfoResponse = new OnCustomHttpResponse() {

		@Override
		public void onSuccessed(String responseContent) {
			sending = false;
			Message msg;
			try {
				JSONObject resJson = new JSONObject(responseContent);
				// Only a reply whose command matches USEREDIT_CMD counts; any other command, or a
				// body that fails to parse as JSON, is reported as a failed commit.
				if (resJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.USEREDIT_CMD)) {
					msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
					// An error key means rejection, with a separate message when the server
					// reports the user as unknown; no error key means success.
					if (resJson.has(JSONKey.ERROR_KEY)) {
						if (resJson.getString(JSONKey.ERROR_KEY).equals(JSONKey.NOUSER_ERROR)) {
							// 用户不存在
							msg.arg1 = R.string.pt_noUserError;
						} else {
							msg.arg1 = R.string.pt_commitFailed;
						}
					}else {
						msg.arg1 = R.string.pt_commitSuccessed;
					}
					msg.sendToTarget();
				}else {
					Message msg1 = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
					msg1.arg1 = R.string.pt_commitFailed;
					msg1.sendToTarget();
				}

			} catch (Exception e) {
				msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
				msg.arg1 = R.string.pt_commitFailed;
				msg.sendToTarget();
			}
		}

		// Transport failure, exception and timeout each get their own message but the same reset
		// of sending.
		@Override
		public void onFailed() {
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_commitFailed;
			msg.sendToTarget();
		}

		@Override
		public void onException(Exception e) {
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestException;
			msg.sendToTarget();
		}

		@Override
		public void onTimeOut() {
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestTimeout;
			msg.sendToTarget();
		}

	};
	
	/**
	 * Reloads the shown record when UpdateUserInfos announces changed rows that include this
	 * user's row id; unregistered users are skipped.
	 */
	private BroadcastReceiver onReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UpdateUserInfos.USERS_UPDATED)) {
				if (mUserInfo.registed) {
					final long rowIds[] = intent
							.getLongArrayExtra(UpdateUserInfos.KEY_ROWIDS);
					if (rowIds != null) {
						for (final long rowId : rowIds) {
							// Stops at the first matching row id; if the reload returns null, the
							// current values stay on screen.
							if (rowId == mUserInfo.rowid) {
								UserInfo user = mDataManager
										.getUserInfoByRowId(rowId);
								if (user != null) {
									mUserInfo = user;
									setView();
									showToast(R.string.pt_userInfoUpdated);
								}
								break;
							}
						}
					}
				}
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sending = false;
		mDataManager = DataManager.getInstance(this);
		
		isCSLanguage = getString(R.string.app_curLanguage).equals("简体中文");
		Intent mIntent = getIntent();
		// Any value other than EDIT_TYPE_NEW, including a missing extra, takes the update path. An
		// unknown row id falls back to an empty record, so later steps never see a null mUserInfo.
		editType = mIntent.getIntExtra(EDIT_TYPE, -1);
		if (editType == EDIT_TYPE_NEW) {
			mUserInfo = new UserInfo();
		} else {
			// edit type is EDIT_TYPE_UPDATE
			long rowid = mIntent.getLongExtra(USERINFO_ROWID, -1);
			mUserInfo = mDataManager.getUserInfoByRowId(rowid);
			if (mUserInfo == null) {
				mUserInfo = new UserInfo();
			}
		}

		proset = new ArrayList<String>();
		proset.clear();
		citset = new ArrayList<String>();
		citset.clear();

		// Both tab contents live in one inflated layout; each tab shows one of its scroll views.
		TabHost userEditorTab = getTabHost();

		LayoutInflater.from(this).inflate(R.layout.new_user_editor,
				userEditorTab.getTabContentView(), true);

		userEditorTab.addTab(userEditorTab
				.newTabSpec(getString(R.string.user_edit))
				.setIndicator(getString(R.string.user_edit), null)
				.setContent(R.id.userEditScrollView));

		userEditorTab.addTab(userEditorTab
				.newTabSpec(getString(R.string.alarm_setting))
				.setIndicator(getString(R.string.alarm_setting), null)
				.setContent(R.id.alarmsettingScrollView));

		// Order matters: setView writes into the widgets that initView looks up, and the receiver,
		// which also calls setView, is registered only after both.
		initView();
		setView();
		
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
		// Pairs with the registration in initBroadReceiver, called from onCreate.
		unregisterReceiver(onReceive);
		super.onDestroy();
	}


	/**
	 * Looks up every widget and applies the mode: in update mode the account field is disabled,
	 * and the commit button is hidden both for new users and for unregistered users.
	 */
	public void initView() {
		editAccount = (EditText) findViewById(R.id.userEditAccount);
		editName = (EditText) findViewById(R.id.userEditName);
		dateText = (TextView) findViewById(R.id.dateDetail);
		rdbtMale = (RadioButton) findViewById(R.id.radioMale);
		rdbtFemale = (RadioButton) findViewById(R.id.radioFemale);
		editHeight = (EditText) findViewById(R.id.userEditHeight);
		editWeight = (EditText) findViewById(R.id.userEditWeight);
		province = (Spinner) findViewById(R.id.provincesSpinner);
		city = (Spinner) findViewById(R.id.citySpinner);
		cityEdit = (EditText)findViewById(R.id.CityEdit);
		editAddress = (EditText) findViewById(R.id.userEditAddress);
		editDescription = (EditText) findViewById(R.id.userEditDescription);
		editBingshi = (EditText) findViewById(R.id.bingshiEdit);
		editHRMin = (EditText) findViewById(R.id.eTxtHRMin);
		editHRMax = (EditText) findViewById(R.id.eTxtHRMax);
		editSBPMin = (EditText) findViewById(R.id.eTxtPressureSBPMin);
		editSBPMax = (EditText) findViewById(R.id.eTxtPressureSBPMax);
		editDBPMin = (EditText) findViewById(R.id.eTxtPressureDBPMin);
		editDBPMax = (EditText) findViewById(R.id.eTxtPressureDBPMax);
		editEarTempMin = (EditText) findViewById(R.id.eTxtEarTempMin);
		editEarTempMax = (EditText) findViewById(R.id.eTxtEarTempMax);
		editTempMin = (EditText) findViewById(R.id.eTxtTempMin);
		editTempMax = (EditText) findViewById(R.id.eTxtTempMax);
		editGluMin = (EditText) findViewById(R.id.eTxtGluMin);
		editGluMax = (EditText) findViewById(R.id.eTxtGluMax);
		editPlsMin = (EditText) findViewById(R.id.eTxtPulseMin);
		editPlsMax = (EditText) findViewById(R.id.eTxtPulseMax);
		editSO2Min = (EditText) findViewById(R.id.eTxtSaO2Min);
		editSO2Max = (EditText) findViewById(R.id.eTxtSaO2Max);

		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnCommit = (Button) findViewById(R.id.btnCommit);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mDateEditBtn = (Button)findViewById(R.id.dateEditBtn);
		if(editType==EDIT_TYPE_UPDATE)
		{
			editAccount.setEnabled(false);
			setTitle(getString(R.string.app_updateuser));
			if (!mUserInfo.registed) {
				mBtnCommit.setVisibility(View.GONE);
			}
		}
		else
		{
			setTitle(getString(R.string.app_adduser));
			mBtnCommit.setVisibility(View.GONE);
		}
			

		rdbtMale.setOnClickListener(this);
		rdbtFemale.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		mDateEditBtn.setOnClickListener(this);
	}
	
	/**
	 * Returns the first entry that agrees with val over the shorter of the two lengths, so a
	 * stored name matches an entry that is its prefix or that extends it. For example, "Hebei
	 * Province" matches "Hebei" by comparing the first five characters. Returns -1 for null input
	 * or when nothing matches.
	 */
	private int findSpinnerIndex(String val, List<String> sets)
	{
		if(val==null || sets==null)
			return -1;
		
		int count = sets.size();
		for(int i=0; i<count; i++)
		{
			String set = sets.get(i);
			int lovLen = val.length();
			int lsetLen = set.length();
			
			if(lovLen>lsetLen)
				lovLen = lsetLen;
			
			String subLov = val.substring(0, lovLen);
			String subLset = set.substring(0, lovLen);
			
			if(subLov.equals(subLset))
				return i;
		}
		
		return -1;
	}

	/**
	 * Copies mUserInfo into every widget; it is called from onCreate and again when the receiver
	 * reloads the record.
	 */
	public void setView() {
		final DecimalFormat df = new DecimalFormat("0.00");
		editAccount.setText(mUserInfo.account);
		defaultTextCursorEnd(editAccount);
		editName.setText(mUserInfo.name);
		defaultTextCursorEnd(editName);
		// birthday packs the year in bits 16-31, the month in bits 8-15 and the day in bits 0-7,
		// the inverse of getViewInfo. A year of zero means unset and falls back to the UserInfo
		// defaults.
		final int birthYear = (mUserInfo.birthday >> 16) & 0xFFFF;
		final int birthMonth = (mUserInfo.birthday >> 8) & 0xFF;
		final int birthDay = (mUserInfo.birthday) & 0xFF;
		if(birthYear>0)
		{
			this.year = birthYear;
			this.month = birthMonth;
			this.day = birthDay;
		}
		else
		{
			this.year = UserInfo.DEFAULT_BIRTH_YEAR;
			this.month = UserInfo.DEFAULT_BIRTH_MONTH;
			this.day = UserInfo.DEFAULT_BIRTH_DAY;
		}
		dateText.setText(String.format("%04d-%02d-%02d", year, (month+1), day));
		// In Chinese mode the province spinner is filled from the database and preselected by
		// prefix match; that selection triggers SelectProvince, which loads and preselects the
		// city.
		if(isCSLanguage)
		{
		ArrayAdapter<String> pro_adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getProSet());
		pro_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		province.setAdapter(pro_adapter);
		province.setOnItemSelectedListener(new SelectProvince());
		city.setOnItemSelectedListener(new SelectCity());
		
		int idx = findSpinnerIndex(mUserInfo.province, proset);
		if(idx>=0)
			province.setSelection(idx);
		}
		else
		{
			// Otherwise the spinners are hidden and the city is edited as free text.
			cityEdit.setVisibility(View.VISIBLE);
			province.setVisibility(View.GONE);
			city.setVisibility(View.GONE);
			cityEdit.setText(mUserInfo.city);
			defaultTextCursorEnd(cityEdit);
		}
		editAddress.setText(mUserInfo.address);
		defaultTextCursorEnd(editAddress);
		// Only SEX_MALE shows as male; any other value, including an unset 0, shows as female.
		// onClick stores SEX_FEMALE for female.
		rdbtMale.setChecked(mUserInfo.sex == UserInfo.SEX_MALE);
		rdbtFemale.setChecked(mUserInfo.sex != UserInfo.SEX_MALE);
		// A height or weight of 0 or less shows as blank, so an unset value fails the save check
		// instead of being saved as 0.00.
		editHeight.setText((mUserInfo.height > 0) ? df.format(mUserInfo.height)
				: "");
		defaultTextCursorEnd(editHeight);
		editWeight.setText((mUserInfo.weight > 0) ? df.format(mUserInfo.weight)
				: "");
		defaultTextCursorEnd(editWeight);
		editDescription.setText(mUserInfo.description);
		defaultTextCursorEnd(editDescription);
		editBingshi.setText(mUserInfo.bingshi);
		defaultTextCursorEnd(editBingshi);
		// Thresholds are shown as stored, including 0; temperatures and glucose use two decimals,
		// like height.
		editHRMin.setText(mUserInfo.heartRateMin + "");
		defaultTextCursorEnd(editHRMin);
		editHRMax.setText(mUserInfo.heartRateMax + "");
		defaultTextCursorEnd(editHRMax);
		editSBPMin.setText(mUserInfo.SBPMin + "");
		defaultTextCursorEnd(editSBPMin);
		editSBPMax.setText(mUserInfo.SBPMax + "");
		defaultTextCursorEnd(editSBPMax);
		editDBPMin.setText(mUserInfo.DBPMin + "");
		defaultTextCursorEnd(editDBPMin);
		editDBPMax.setText(mUserInfo.DBPMax + "");
		defaultTextCursorEnd(editDBPMax);
		editEarTempMin.setText(df.format(mUserInfo.earTempMin));
		defaultTextCursorEnd(editEarTempMin);
		editEarTempMax.setText(df.format(mUserInfo.earTempMax));
		defaultTextCursorEnd(editEarTempMax);
		editTempMin.setText(df.format(mUserInfo.tempMin));
		defaultTextCursorEnd(editTempMin);
		editTempMax.setText(df.format(mUserInfo.tempMax));
		defaultTextCursorEnd(editTempMax);
		editGluMin.setText(df.format(mUserInfo.glucoseMin));
		defaultTextCursorEnd(editGluMin);
		editGluMax.setText(df.format(mUserInfo.glucoseMax));
		defaultTextCursorEnd(editGluMax);
		editPlsMin.setText(mUserInfo.pulseMin + "");
		defaultTextCursorEnd(editPlsMin);
		editPlsMax.setText(mUserInfo.pulseMax + "");
		defaultTextCursorEnd(editPlsMax);
		editSO2Min.setText(mUserInfo.so2Min + "");
		defaultTextCursorEnd(editSO2Min);
		editSO2Max.setText(mUserInfo.so2Max + "");
		defaultTextCursorEnd(editSO2Max);
	}
	
	/**
	 * Puts the caret after the last character so typing appends; it does nothing for a null field
	 * or non-spannable text.
	 */
	protected void defaultTextCursorEnd(EditText et) {
		if (et != null) {
			CharSequence text = et.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}
	}

	/**
	 * Reads every widget back into mUserInfo, the inverse of setView; numeric text is converted by
	 * TypeCast.
	 */
	public void getViewInfo() {
		mUserInfo.account = editAccount.getText().toString();
		mUserInfo.name = editName.getText().toString();
		// Example: year 1990, month 4 (May) and day 12 give 1990*65536 + 4*256 + 12 = 130417676;
		// the masks keep month and day to one byte each.
		mUserInfo.birthday = ((year << 16) & 0xFFFF0000)
				+ ((month << 8) & 0xFF00) + (day & 0xFF);
		mUserInfo.height = TypeCast.CharSequence2Float(editHeight.getText());
		mUserInfo.weight = TypeCast.CharSequence2Float(editWeight.getText());
		if(!isCSLanguage)
		{
			// Same province and city rule as in onClick and getPostContent; in Chinese mode the
			// names set by the spinner listeners are kept.
			provinceName = "";
			cityName = cityEdit.getText().toString();
		}
		mUserInfo.province = provinceName;
		mUserInfo.city = cityName;
		mUserInfo.address = editAddress.getText().toString();
		mUserInfo.bingshi = editBingshi.getText().toString();
		mUserInfo.description = editDescription.getText().toString();
		mUserInfo.heartRateMin = TypeCast.CharSequence2Int(editHRMin.getText());
		mUserInfo.heartRateMax = TypeCast.CharSequence2Int(editHRMax.getText());
		mUserInfo.SBPMin = TypeCast.CharSequence2Int(editSBPMin.getText());
		mUserInfo.SBPMax = TypeCast.CharSequence2Int(editSBPMax.getText());
		mUserInfo.DBPMin = TypeCast.CharSequence2Int(editDBPMin.getText());
		mUserInfo.DBPMax = TypeCast.CharSequence2Int(editDBPMax.getText());
		mUserInfo.earTempMin = TypeCast
				.CharSequence2Float(editEarTempMin.getText());
		mUserInfo.earTempMax = TypeCast
				.CharSequence2Float(editEarTempMax.getText());
		mUserInfo.tempMin = TypeCast.CharSequence2Float(editTempMin.getText());
		mUserInfo.tempMax = TypeCast.CharSequence2Float(editTempMax.getText());
		mUserInfo.glucoseMin = TypeCast.CharSequence2Float(editGluMin.getText());
		mUserInfo.glucoseMax = TypeCast.CharSequence2Float(editGluMax.getText());
		mUserInfo.pulseMin = TypeCast.CharSequence2Int(editPlsMin.getText());
		mUserInfo.pulseMax = TypeCast.CharSequence2Int(editPlsMax.getText());
		mUserInfo.so2Min = TypeCast.CharSequence2Int(editSO2Min.getText());
		mUserInfo.so2Max = TypeCast.CharSequence2Int(editSO2Max.getText());
	}

	/**
	 * Shows the message in a dialog whose single OK button only closes it.
	 */
	public void invalidNotify(String message) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.app_notify));

		builder.setPositiveButton(getString(R.string.app_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	public void accountEmptyNotify() {
		showToast(getString(R.string.user_accountEmpty));
	}

	public void accountAlreadyExistNotify() {
		showToast(getString(R.string.user_accountExist));
	}

	/**
	 * A negative rowId inserts mUserInfo and, when DataManager reports no valid active user, makes
	 * this account the active one. Otherwise the row given by mUserInfo.rowid is updated. Either
	 * way a broadcast carrying the row id tells other components what changed.
	 */
	public void SaveUserInfo(long rowId, UserInfo userInfo) {
		Intent i = new Intent();
		if(rowId < 0)
		{
			long newID = mDataManager.insertUserInfo(mUserInfo);
			if(!mDataManager.getActiveValid())
			{
				mDataManager.updateActiveUser(mUserInfo.account, mUserInfo.registed);
			}
			i.setAction(ACTION_INSERT_NEW_USER);
			i.putExtra(KEY_EVENT_DATA, newID);
		}
		else
		{
			mDataManager.updateUserInfo(mUserInfo.rowid, mUserInfo);
			i.setAction(ACTION_UPDATE_USER);
			i.putExtra(KEY_EVENT_DATA, mUserInfo.rowid);
		}
		sendBroadcast(i);
	}

	/**
	 * The radio buttons set the sex at once, without waiting for save. Save validates, stores
	 * locally, and then either finishes or, for a registered user, offers to commit; the commit
	 * button asks for confirmation first.
	 */
	@Override
	public void onClick(View v) {
		if (v == rdbtMale) {
			rdbtMale.setChecked(true);
			rdbtFemale.setChecked(false);
			mUserInfo.sex = UserInfo.SEX_MALE;
		}
		else if (v == rdbtFemale) {
			rdbtMale.setChecked(false);
			rdbtFemale.setChecked(true);
			mUserInfo.sex = UserInfo.SEX_FEMALE;
		}
		else if (v == mBtnSave) {
			String newAccount = editAccount.getText().toString();
			String realName = editName.getText().toString();
			String height = editHeight.getText().toString();
			String weight = editWeight.getText().toString();
			
			if(!isCSLanguage)
			{
				provinceName = "";
				cityName = cityEdit.getText().toString();
			}
			// Account, name, height, weight and city must all be non-empty; in Chinese mode the
			// city is the last spinner selection.
			if (isEmptyString(newAccount) || isEmptyString(realName)
					|| isEmptyString(height) || isEmptyString(weight)
					|| isEmptyString(cityName)) {
				showToast(R.string.pt_infoNotEnough);
			} else {
				if (newAccount.length() <= 0) {
					showToast(getString(R.string.user_accountEmpty));
				} else {
					// For EDIT_TYPE_NEW, a new account is rejected when a user with that account
					// already exists.
					if(editType == EDIT_TYPE_NEW){
						final UserInfo user = mDataManager.getUserInfo(newAccount);
						if(user != null){
							showToast(getString(R.string.user_accountExist));
						}
						else
						{
							getViewInfo();
							
							// new User info
							SaveUserInfo(-1, mUserInfo);
							
							// The toast is shown before finish; showToast checks only isPause,
							// which is still false at this point.
							showToast(R.string.pt_saved);
							finish();
						}
					} else {	// edit type is EDIT_TYPE_UPDATE
						// The existing row keeps its rowid. A registered user is then asked
						// whether to commit, and the screen stays open.
						getViewInfo();
						SaveUserInfo(mUserInfo.rowid, mUserInfo);
						if(mUserInfo.registed){
							CommitInfoNotice();
						}else{
							showToast(R.string.pt_saved);
							finish();		
						}
					}
				}
			}
		}
		else if (v == mBtnCommit) {
			CommitInfoConfirm();
		} else if (v == mDateEditBtn) {
			ShowDateEditDialog();
		} else if (v == mBtnCancel) {
			finish();		
		}
		
	}

	/**
	 * Checks the request before touching storage: when getPostContent returns null, nothing is
	 * saved or sent. Otherwise the form is saved locally first, so the local record holds what is
	 * posted, and sending blocks repeat commits until a callback clears it.
	 */
	private void CommitInfo() {
		if(sending){
			showToast(R.string.pt_requestSendingRejectOperation);
		} else {
			String postContent = this.getPostContent(true);
			if(postContent != null){
				getViewInfo();
				SaveUserInfo(mUserInfo.rowid, mUserInfo);
				sending = true;
				
				showToast(R.string.pt_requestSending);
				new CustomHttpPost(this, postContent, OnCommitUserInfoResponse).post();
			}
		}
	}
	
	/**
	 * Asks before committing from the commit button; OK runs CommitInfo and Cancel only closes the
	 * dialog.
	 */
	private void CommitInfoConfirm() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.pt_commitInfoConfirm));
		builder.setTitle(getString(R.string.app_notify));

		builder.setPositiveButton(getString(R.string.app_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommitInfo();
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
	
	/**
	 * Yes/no offer shown after a registered user saves; yes commits the values just saved.
	 */
	private void CommitInfoNotice() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(getString(R.string.pt_commitInfoNotice));
		builder.setTitle(getString(R.string.app_notify));

		builder.setPositiveButton(getString(R.string.pt_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CommitInfo();
						dialog.dismiss();
					}
				});
		
		builder.setNegativeButton(getString(R.string.pt_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	private boolean isEmptyString(String value){
		return (value == null || value.length() == 0);
	}
	
	/**
	 * Builds the request body from the form fields rather than from mUserInfo, except for
	 * password, phone and sex. The layout is
	 * [getedit,account@password@name@mobile@imei@province@city@yyyy-MM-dd@sex@height@weight@bingshi],
	 * with height and weight sent as typed.
	 */
	private String getPostContent(boolean showNotify)
	{
		String passwrod = mUserInfo.password;
		String mobile = mUserInfo.phone;
		String imei = "";
		String account = editAccount.getText().toString();
		String realName = editName.getText().toString();
		String height = editHeight.getText().toString();
		String weight = editWeight.getText().toString();
		String bingshi = editBingshi.getText().toString();
		if(bingshi==null)
			bingshi = "";
		if(!isCSLanguage)
		{
			provinceName = "";
			cityName = cityEdit.getText().toString();
		}
		
		String postContent = null;
		// Returns null when name, height or weight is blank, or a field holds the '@' separator. A
		// toast is shown only when showNotify is set. Account and city are not checked for blanks.
		if(isEmptyString(realName) || isEmptyString(height) || isEmptyString(weight)){
			if(showNotify)
				showToast(R.string.pt_infoNotEnough);
		}else if((account + realName + cityName + height + weight + bingshi).contains("@")){
			// '@' separates the fields of the request, so no field may hold one.
			if(showNotify)
				showToast(R.string.pt_noSeparator);
		}else{
			postContent = String.format("[getedit,%s@%s@%s@%s@%s", account, passwrod, realName, mobile, imei);
			postContent += "@" + provinceName;
			postContent += "@" + cityName;
			// The month is stored zero-based, so year 1990, month 4, day 12 is sent as 1990-05-12.
			postContent += "@" + String.format("%04d-%02d-%02d", year, (month+1), day);
			postContent += "@" + mUserInfo.sex;
			postContent += "@" + height;
			postContent += "@" + weight;
			postContent += "@" + bingshi;
			postContent += "]";
		}
		return postContent;
	}

	/**
	 * Opens the city database in the app's data directory, first copying it from the raw resource
	 * when the file is absent. Returns null when the copy throws an IOException, after printing
	 * the stack trace.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase database = null;
		String DB_NAME = "cities.db";
		String PACKAGE_NAME = "com.CysaRen.cysaren";
		// Environment.getDataDirectory() is /data on Android, so the file ends up under
		// /data/data/com.CysaRen.cysaren.
		String DB_PATH = "/data"
				+ Environment.getDataDirectory().getAbsolutePath() + "/"
				+ PACKAGE_NAME;
		String dbfile = DB_PATH + "/" + DB_NAME;
		int BUFFER_SIZE = 400000;
		try {
			File file2 = new File(dbfile);
			// copy the bundled cities database on first use
			if (!file2.exists()) {
				InputStream is = this.getResources().openRawResource(
						R.raw.cities);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int count = 0;
				// read returns -1 at the end of the stream, which ends the loop; each chunk is
				// written with its actual length.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return database;

	}

	/**
	 * Loads province names only while the list is empty, so the database is read once per
	 * activity; the list order gives the spinner positions.
	 */
	public List<String> getProSet() {
		if (proset.size() == 0) {
			SQLiteDatabase db1 = openDatabase();
			Cursor cursor = db1.query("provinces", null, null, null, null,
					null, null);

			while (cursor.moveToNext()) {
				String pro = cursor.getString(cursor.getColumnIndexOrThrow(
						"name"));
				proset.add(pro);
			}
			cursor.close();
			db1.close();
		}

		return proset;
	}

	/**
	 * Refills citset in place with the cities whose province_id equals pro_id, in query order;
	 * clearing it first keeps two provinces' cities from mixing.
	 */
	public List<String> getCitSet(int pro_id) {
		citset.clear();

		SQLiteDatabase db1 = openDatabase();
		Cursor cursor = db1.query("citys", null, "province_id=" + pro_id, null,
				null, null, null);

		while (cursor.moveToNext()) {
			String pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			citset.add(pro);
		}

		cursor.close();
		db1.close();
		return citset;
	}

	/**
	 * Builds a new city spinner adapter for the current pro_id; each call re-reads the database.
	 */
	public ArrayAdapter<String> getAdapter() {
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getCitSet(pro_id));
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter1;
	}

	/**
	 * Runs when a province is selected, including the first selection after setAdapter. It records
	 * the name and position, refills the city spinner and preselects the stored city by prefix
	 * match.
	 */
	private class SelectProvince implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			pro_id = position;

			provinceName = parent.getItemAtPosition(position).toString();
			city.setAdapter(getAdapter());
			
			int idx = findSpinnerIndex(mUserInfo.city, citset);
			if(idx>=0)
				city.setSelection(idx);

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}

	/**
	 * Keeps cityName in step with the city spinner; onClick, getViewInfo and getPostContent read
	 * it.
	 */
	private class SelectCity implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			cityName = parent.getItemAtPosition(position).toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	}
	
	/**
	 * Replaces any earlier dialog and opens a 400-pixel-wide date picker on the current date. The
	 * date is written back only on OK; Cancel leaves year, month and day unchanged, and touches
	 * outside do not close it.
	 */
	private void ShowDateEditDialog() {
		if (dateEditDialog != null) {
			dateEditDialog.dismiss();
		}
		dateEditDialog = new Dialog(this, R.style.Dialog);
		View view = LayoutInflater.from(this).inflate(
				R.layout.date_edit_dialog, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(400,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dateEditDialog.setCanceledOnTouchOutside(false);
		dateEditDialog.addContentView(view, params);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		datePicker.init(year, month, day, null);
		Button diaPosBtn = (Button) view.findViewById(R.id.positiveButton);
		Button diaNegBtn = (Button) view.findViewById(R.id.negativeButton);
		diaPosBtn.setText(R.string.app_ok);
		diaPosBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// DatePicker months are zero-based as well, so they are stored as returned.
				year = datePicker.getYear();
				month = datePicker.getMonth();
				day = datePicker.getDayOfMonth();
				dateText.setText(String.format("%04d-%02d-%02d", year, (month+1), day));
				dateEditDialog.dismiss();
			}
		});
		diaNegBtn.setText(R.string.app_cancel);
		diaNegBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dateEditDialog.dismiss();
			}
		});

		dateEditDialog.show();

	}
	
	private void initBroadReceiver() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(UpdateUserInfos.USERS_UPDATED);
		registerReceiver(onReceive, ifilter);
	}
	
	/**
	 * Resolves a string resource and forwards it to the text variant.
	 */
	private void showToast(int strId) {
		showToast(getString(strId));
	}

	/**
	 * Reuses one Toast so a new message replaces the one shown; its vertical offset is computed
	 * only once, when the toast is created.
	 */
	private void showToast(String str) {
		if (isPause)
			return;

		if (mToast == null)
		{
			mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(
					dm);
			// y is half of the display height minus the toast view's height, pushing the toast
			// from the top toward the middle.
			int y = (dm.heightPixels - mToast.getView().getHeight()) / 2;
			mToast.setGravity(Gravity.TOP, 0, y);
		}
		else
			mToast.setText(str);
		mToast.show();
	}

	/**
	 * Hides the shared toast if one has been created.
	 */
	private void cancelToast() {
		if (mToast != null)
			mToast.cancel();
	}
}

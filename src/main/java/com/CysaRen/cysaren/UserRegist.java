/*
 * Runs the account registration screen. It collects the form fields, a birth date from a dialog,
 * sex from two radio buttons, and a location, then sends them as bracketed, '@'-separated text
 * through CustomHttpPost. The phone button asks the server for a verification code. The register
 * button asks for confirmation, validates the form in getPostContent, then posts it. Each response
 * callback clears its in-flight flag and sends a message to mHandler, which shows a toast. After a
 * successful registration the user data returned by the server is saved through DataManager and
 * USER_REGIST_SUCCESSED is broadcast. In Simplified Chinese mode, province and city come from
 * spinners filled from a bundled SQLite database; otherwise a free-text city field is used.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserRegist extends Activity implements View.OnClickListener {

    /**
     * Tag passed to CysaRenLog for this screen's debug output.
     */
    private final static String TAG = "UserRegist";
    
    //intent
    public final static String USER_REGIST_SUCCESSED = "UserRegist.Action.USER_REGIST_SUCCESSED";

    //message
    private static final int SHOW_TOAST_HANDLE_MSG = 1;
    
    /**
     * True when the app_curLanguage string equals the Simplified Chinese name. It chooses between
     * the province/city spinners and the free-text city field.
     */
    private boolean isCSLanguage = false;
    /**
     * Set in onPause and cleared in onResume. While it is true, showToast drops messages, so a
     * reply that arrives while the screen is paused shows nothing.
     */
    private boolean isPause = false;

    private DataManager mDataManager;

    private EditText mNameEdit;
    private EditText mAccountEdit;
    private EditText mPSWEdit;
    private EditText mPSWAgainEdit;
    private EditText mPhoneNumberEdit;
    private EditText mRandCodeEdit;
    private EditText editHeight, editWeight, editBingshi, editAddress, cityEdit;
    
    private Button mPhoneNumberSendBt;
    private Button mRegistBtn;
    private TextView dateText;
    private RadioButton rdbtMale, rdbtFemale;
    
    private Dialog dateEditDialog;
    private DatePicker datePicker;
    private Button mDateEditBtn;
    private Spinner province, city;

    /**
     * The month is zero-based like DatePicker and gets one added whenever it is shown or sent.
     */
    private int year, month, day;
    /**
     * Holds a UserInfo sex code and is sent as a number in the request.
     */
    private int sex;
    /**
     * Set just before the registration post and cleared first thing in every callback, so a second
     * tap is rejected while a request is pending.
     */
    private boolean registing;
    /**
     * Does the same for the verification-code request.
     */
    private boolean randCodeGetting;
    
    /**
     * Zero-based position of the selected province in its spinner. getCitSet uses it directly as
     * the province_id filter.
     */
    private int pro_id;
    /**
     * In Chinese mode these are set by the spinner listeners. Otherwise getPostContent sets
     * provinceName to "" and cityName to the text of cityEdit.
     */
    private String provinceName, cityName;
    /**
     * proset is loaded once and cached. citset is cleared and refilled on every province change,
     * and the same list object is reused.
     */
    private List<String> proset, citset;

    /**
     * A single reused toast, so a new message replaces the text on screen instead of queueing
     * behind it.
     */
    private Toast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_regist_edit);
        
        registing = false;
        randCodeGetting = false;
        
        mDataManager = DataManager.getInstance(this);
        
        proset = new ArrayList<String>();
        proset.clear();
        citset = new ArrayList<String>();
        citset.clear();
        
        // This must be set before initView, which uses it to choose between the spinners and
        // cityEdit.
        isCSLanguage = getString(R.string.app_curLanguage).equals("简体中文");

        initView();
        // The receiver registered here is unregistered in onDestroy; the two calls must stay
        // paired.
        initBroadReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
    }

    @Override
    public void onPause() {
        // The flag is set before super.onPause, so toasts stop as soon as pausing begins.
        isPause = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration done in onCreate; Android throws if the receiver was never
        // registered.
        unregisterReceiver(onReceive);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the five views given this listener in initView reach this switch.
        switch (v.getId()) {
            case R.id.dateEditBtn:
                ShowDateEditDialog();
                break;
            // The two radio buttons are unchecked by hand, so each click clears the other. The
            // codes are UserInfo.SEX_MALE and UserInfo.SEX_FEMALE.
            case R.id.radioMale:
                sex = UserInfo.SEX_MALE;
                rdbtFemale.setChecked(false);
                break;
            case R.id.radioFemale:
                sex = UserInfo.SEX_FEMALE;
                rdbtMale.setChecked(false);
                break;
            case R.id.PhoneNumberSendBt:
                getRandCode();
                break;
            case R.id.RegistBtn:
                registeConfirm();
                break;
            default:
                break;
        }
    }

    private void initView() {
        // The month is zero-based to match DatePicker. The default date is 1970-01-01, and sex
        // defaults to SEX_MALE.
        year = UserInfo.DEFAULT_BIRTH_YEAR; month = UserInfo.DEFAULT_BIRTH_MONTH; day = UserInfo.DEFAULT_BIRTH_DAY;
        sex = UserInfo.SEX_MALE;
        mNameEdit = (EditText) findViewById(R.id.NameEdit);
        mAccountEdit = (EditText) findViewById(R.id.AccountEdit);
        mPSWEdit = (EditText) findViewById(R.id.PSWEdit);
        mPSWAgainEdit = (EditText) findViewById(R.id.PSWAgainEdit);
        mPhoneNumberEdit = (EditText) findViewById(R.id.PhoneNumberEdit);
        mRandCodeEdit = (EditText) findViewById(R.id.CheckCodeEdit);
        mPhoneNumberSendBt = (Button) findViewById(R.id.PhoneNumberSendBt);
        mRegistBtn = (Button) findViewById(R.id.RegistBtn);
        mDateEditBtn = (Button) findViewById(R.id.dateEditBtn);
        rdbtMale = (RadioButton) findViewById(R.id.radioMale);
        // Both buttons start from the sex default set above, so exactly one of them is checked.
        rdbtMale.setChecked(sex == UserInfo.SEX_MALE);
        rdbtFemale = (RadioButton) findViewById(R.id.radioFemale);
        rdbtFemale.setChecked(sex == UserInfo.SEX_FEMALE);
        
        editHeight = (EditText)findViewById(R.id.userEditHeight);
        editWeight = (EditText)findViewById(R.id.userEditWeight);
        editBingshi = (EditText)findViewById(R.id.bingshiEdit);
        editAddress = (EditText)findViewById(R.id.userEditAddress);
        cityEdit = (EditText)findViewById(R.id.CityEdit);
        
        dateText = (TextView)findViewById(R.id.dateDetail);
        // Shows the stored date as yyyy-MM-dd; for example, month 0 appears as 01.
        dateText.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
        
        province = (Spinner)findViewById(R.id.provincesSpinner);
        city = (Spinner)findViewById(R.id.citySpinner);
        // In Chinese mode the province spinner is filled from the provinces table, and each
        // selection refills the city spinner. Otherwise both spinners are hidden and the free-text
        // city field is shown.
        if (isCSLanguage) {
            // getProSet reads the database here, during onCreate.
            ArrayAdapter<String> pro_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getProSet());
            pro_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            province.setAdapter(pro_adapter);
            province.setOnItemSelectedListener(new SelectProvince());
            city.setOnItemSelectedListener(new SelectCity());
        } else {
            province.setVisibility(View.GONE);
            city.setVisibility(View.GONE);
            cityEdit.setVisibility(View.VISIBLE);
        }
        
        rdbtMale.setOnClickListener(this);
        rdbtFemale.setOnClickListener(this);
        mPhoneNumberSendBt.setOnClickListener(this);
        mRegistBtn.setOnClickListener(this);
        mDateEditBtn.setOnClickListener(this);

    }

    /**
     * Sends "[getrand,<phone>]"; for example, phone 5551234 gives "[getrand,5551234]". Any
     * non-empty text is accepted as the phone number.
     */
    private void getRandCode() {
        if (randCodeGetting) {
            showToast(R.string.pt_requestSendingRejectOperation);
        } else {
            String phone = mPhoneNumberEdit.getText().toString();
            if(phone != null && phone.length() > 0) {
                // The flag is set before posting, so a second tap is refused until a callback
                // clears it.
                randCodeGetting = true;
                showToast(R.string.pt_requestSending);
                String postContent = String.format("[getrand,%s]", phone);
                new CustomHttpPost(this, postContent, OnRandCodeResponse).post();
            } else {
                showToast(R.string.pt_wrongPhoneNumber);
            }
        }
    }

    /**
     * Reached only from the confirmation dialog's OK button. An invalid form returns null with the
     * reason already shown as a toast, and in that case registing stays false.
     */
    private void regist() {
        if (registing) {
            showToast(R.string.pt_requestSendingRejectOperation);
        } else {
            String postContent = getPostContent(true);
            if(postContent != null) {
                registing = true;
                showToast(R.string.pt_requestSending);
                new CustomHttpPost(this, postContent, OnUserRegistResponse).post();
            }
        }
    }

    /**
     * Asks for confirmation before anything is sent. OK calls regist and then dismisses the
     * dialog; Cancel only dismisses it.
     */
    private void registeConfirm() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.pt_sendConfirm));
        builder.setTitle(getString(R.string.app_notify));
        builder.setPositiveButton(getString(R.string.app_ok), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                regist();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.app_cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initBroadReceiver() {
        IntentFilter ifilter = new IntentFilter();
        registerReceiver(onReceive, ifilter);
    }

    private BroadcastReceiver onReceive = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Only null and "" count as empty, so a field holding a single space passes the required-field
     * check.
     */
    private boolean isStringEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * Builds
     * "[regedit,account@password@name@phone@imei@randcode@province@city@yyyy-MM-dd@sex@height@weight@bingshi]".
     * It returns null when a required field is empty, the passwords differ or a field holds the
     * '@' separator. showNotify controls whether the reason is shown.
     */
    private String getPostContent(boolean showNotify) {
        String realName = mNameEdit.getText().toString();
        String account = mAccountEdit.getText().toString();
        String password = mPSWEdit.getText().toString(); 
        String password_1 = mPSWAgainEdit.getText().toString();
        String phone = mPhoneNumberEdit.getText().toString();
        String randCOde = mRandCodeEdit.getText().toString();
        String height = editHeight.getText().toString();
        String weight = editWeight.getText().toString();
        String bingshi = editBingshi.getText().toString();
        // Outside Chinese mode, the province is forced to "" and the city is read from the text
        // field. In Chinese mode both keep the values last set by the spinner listeners.
        if (!isCSLanguage) {
            provinceName = "";
            cityName = cityEdit.getText().toString();
        }
        // bingshi is the only optional field and is left out of the empty check below. The checks
        // run in order: empty fields, then password mismatch, then the separator.
        if(bingshi == null) bingshi = "";
        // Example: account bob, password pw, name Bob, phone 123, code 9, city X in non-Chinese
        // mode, date 1990 month 4 day 7, height 180, weight 70 and empty bingshi give
        // "[regedit,bob@pw@Bob@123@@9@@X@1990-05-07@<sex>@180@70@]".
        if (isStringEmpty(realName) || isStringEmpty(account) || isStringEmpty(password) || isStringEmpty(password_1) 
                || isStringEmpty(phone) || isStringEmpty(randCOde)
                || isStringEmpty(height) || isStringEmpty(weight) || isStringEmpty(cityName)) {
            if (showNotify) showToast(R.string.pt_infoNotEnough);
            return null;
        } else if (!password.equals(password_1)) {
            if (showNotify) showToast(R.string.pt_passEditNotSame);
            return null;
        } else if ((account + password + realName + phone + randCOde + cityName + height + weight + bingshi).contains("@")) {
            // '@' separates the fields of the request, so no field may hold one.
            if (showNotify) showToast(R.string.pt_noSeparator);
            return null;
        } else {
            // The imei slot is sent empty, which leaves "@@" between the phone and the code.
            String imei = "";
            String postContent = String.format("[regedit,%s@%s@%s@%s@%s@%s", 
                    account, password, realName, phone, imei, randCOde)
                    + "@" + provinceName + "@" + cityName + "@" + String.format("%04d-%02d-%02d", year, month+1, day)
                    + "@" + sex + "@" + height + "@" + weight + "@" + bingshi + "]";
            return postContent;
        }

    }
    
    /**
     * Success needs the command to equal GETRAND_CMD and the success key to equal OK_KEYL. Any
     * other reply, a missing key or unparsable JSON makes getString or the constructor throw, and
     * all of these show pt_requestFailed.
     */
    private OnCustomHttpResponse OnRandCodeResponse = new OnCustomHttpResponse() {
        @Override
        public void onSuccessed(String responseContent) {
            // The flag is cleared before parsing, so the user can retry whatever the outcome.
            randCodeGetting = false;
            CysaRenLog.d(TAG, "Response Content from server: " + responseContent);
            try {
                JSONObject randCodeJson = new JSONObject(responseContent);
                if(randCodeJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.GETRAND_CMD) && randCodeJson.getString(JSONKey.SUCCESSE_KEY).equals(JSONKey.OK_KEYL)) {
                    Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                    msg.arg1 = R.string.pt_requestSuccessed;
                    msg.sendToTarget();
                } else {
                    Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                    msg.arg1 = R.string.pt_requestFailed;
                    msg.sendToTarget();	
                }
            } catch (Exception e) {
                Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                msg.arg1 = R.string.pt_requestFailed;
                msg.sendToTarget();
            }
        }

        @Override
        public void onFailed() {
            randCodeGetting = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_requestFailed;
            msg.sendToTarget();
        }

        @Override
        public void onException(Exception e) {
            randCodeGetting = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_requestException;
            msg.sendToTarget();
        }

        @Override
        public void onTimeOut() {
            randCodeGetting = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_requestTimeout;
            msg.sendToTarget();
        }
    };

    
    /**
     * Maps the server's reply to a toast. Only a reply without an error key saves the user and
     * broadcasts success.
     */
    private OnCustomHttpResponse OnUserRegistResponse = new OnCustomHttpResponse() {
        @Override
        public void onSuccessed(String responseContent) {
            registing = false;
            Message msg;
            try {
                JSONObject rigistJson = new JSONObject(responseContent);
                if(rigistJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.REGIST_CMD)) {
                    // An error key marks a failure. RANDCODE_ERROR and EXISTED_ERROR have their
                    // own messages; any other error text gets the generic failure message.
                    if(rigistJson.has(JSONKey.ERROR_KEY)) {
                        String error = rigistJson.getString(JSONKey.ERROR_KEY);
                        msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                        if(error.equals(JSONKey.RANDCODE_ERROR)) {
                            msg.arg1 = R.string.pt_randCodeErrorNotify;
                        } else if(error.equals(JSONKey.EXISTED_ERROR)) {
                            msg.arg1 = R.string.pt_userExistedNotify;
                        } else {
                            msg.arg1 = R.string.pt_rigistFailed;
                        }
                        msg.sendToTarget();
                    } else {
                        // The stored user is built from the response fields, not from the form.
                        // Any missing key throws and ends in the catch below, so nothing is saved
                        // and nothing is broadcast.
                        UserInfo newInfo = new UserInfo(true);
                        newInfo.userID = rigistJson.getString(JSONKey.USERID_KEY);
                        newInfo.account = rigistJson.getString(JSONKey.ACCOUNT_KEY);
                        newInfo.password = rigistJson.getString(JSONKey.PASSWAORD_KEY);
                        newInfo.name = rigistJson.getString(JSONKey.REALNAME_KEY);
                        newInfo.phone = rigistJson.getString(JSONKey.PHONENUMBER_KEY);
                        String provice = rigistJson.getString(JSONKey.PROVICE_KEY);
                        String city = rigistJson.getString(JSONKey.CITY_KEY);
                        // Both fields get the same joined value; for example, province A and city
                        // B give "A.B".
                        newInfo.province = provice + "." + city;
                        newInfo.city = provice + "." + city;
                        String birthStr = rigistJson.getString(JSONKey.BIRTHDAY_KEY);
                        // The birthday is split at its first two '-'. For "1990-05-07", index1 is
                        // 4 and index2 is 7, which gives year 1990, month 5-1=4 and day 7.
                        int index1 = birthStr.indexOf(String.valueOf('-'));
                        int index2 = birthStr.indexOf(String.valueOf('-'), index1 + 1);
                        String yearStr = birthStr.substring(0, index1);
                        String monthStr = birthStr.substring(index1 + 1, index2);
                        String dayStr = birthStr.substring(index2 +1, birthStr.length());
                        int year = Integer.parseInt(yearStr);
                        int month = Integer.parseInt(monthStr) - 1;
                        // A month of "00" would become -1, so it is clamped to 0.
                        if(month < 0) month = 0;
                        int day = Integer.parseInt(dayStr);
                        // packed as year in the high 16 bits, then month, then day
                        newInfo.birthday = ((year << 16) & 0xffff0000) +  ((month << 8) & 0x0000ff00) + (day & 0x000000ff);
                        newInfo.sex = rigistJson.getInt(JSONKey.SEX_KEY);
                        newInfo.height = rigistJson.getInt(JSONKey.HEIGHT_KEY);
                        newInfo.weight = rigistJson.getInt(JSONKey.WEIGHT_KEY);
                        newInfo.bingshi = rigistJson.getString(JSONKey.MEDICALHISTORY_KEY);

                        // The user is saved before the broadcast, so the stored record already
                        // exists when the action goes out.
                        mDataManager.insertOrUpdateUserInfo(newInfo, true, true);
                        sendBroadcast(new Intent(USER_REGIST_SUCCESSED));

                        Message msg1 = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                        msg1.arg1 = R.string.pt_rigistSuccessed;
                        msg1.sendToTarget();
                    }
                	
                } else {
                    // A reply for any other command is treated as a failed registration.
                    Message msg1 = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                    msg1.arg1 = R.string.pt_rigistFailed;
                    msg1.sendToTarget();	
                }
            } catch (Exception e) {
                // Logs the parse or read error before showing the generic failure.
                CysaRenLog.d(TAG, "error:" + e.toString());
                msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
                msg.arg1 = R.string.pt_rigistFailed;
                msg.sendToTarget();
            }
        }

        // Failure, exception and timeout each show their own message, and each clears the flag so
        // another attempt is allowed.
        @Override
        public void onFailed() {
            registing = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_rigistFailed;
            msg.sendToTarget();
        }

        @Override
        public void onException(Exception e) {
            registing = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_requestException;
            msg.sendToTarget();
        }

        @Override
        public void onTimeOut() {
            registing = false;
            Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1 = R.string.pt_requestTimeout;
            msg.sendToTarget();
        }
    };
    
    /**
     * Dismisses any earlier dialog so only one is open. The picker starts at the stored date. OK
     * copies the picked date into year, month and day and updates the label; Cancel leaves them
     * unchanged.
     */
    public void ShowDateEditDialog() {
        if(dateEditDialog != null) dateEditDialog.dismiss();
        dateEditDialog = new Dialog(this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.date_edit_dialog, null);
        // The dialog content is a fixed 400 pixels wide and as tall as its contents.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Touches outside the dialog do not close it, so only the two buttons can.
        dateEditDialog.setCanceledOnTouchOutside(false);
        dateEditDialog.addContentView(view, params);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.init(year, month, day, null);

        Button diaPosBtn = (Button) view.findViewById(R.id.positiveButton);
        Button diaNegBtn = (Button) view.findViewById(R.id.negativeButton);

        diaPosBtn.setText(R.string.app_ok);
        diaPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year = datePicker.getYear();
                month = datePicker.getMonth(); 
                day = datePicker.getDayOfMonth();
                dateText.setText(String.format("%04d-%02d-%02d", year, month + 1, day));
                dateEditDialog.dismiss();
            }
        });
        diaNegBtn.setText(R.string.app_cancel);
        diaNegBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateEditDialog.dismiss();
            }
        });

        dateEditDialog.show();
    }
    
    /**
     * Stores the selected position as pro_id and the province name, then replaces the city adapter
     * with the cities whose province_id equals that position.
     */
    private class SelectProvince implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            pro_id = position;
            provinceName = parent.getItemAtPosition(position).toString();
            city.setAdapter(getAdapter());
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * Records the chosen city name, which getPostContent sends in Chinese mode.
     */
    private class SelectCity implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            cityName = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * Copies R.raw.cities to the data directory only if the file is missing. With
     * getDataDirectory() as "/data", the path is "/data/data/com.CysaRen.cysaren/cities.db". An
     * existing file is reused as is. On an IO error this returns null.
     */
    public SQLiteDatabase openDatabase()
    {
        SQLiteDatabase db = null;
        String DB_NAME = "cities.db";
        String PACKAGE_NAME = "com.CysaRen.cysaren";
        String DB_PATH = "/data"
                + Environment.getDataDirectory().getAbsolutePath() + "/"
                + PACKAGE_NAME;
        String dbfile = DB_PATH + "/" + DB_NAME;
        // The file is copied in chunks of up to 400000 bytes. The loop ends when read returns 0 or
        // -1.
        int BUFFER_SIZE = 400000;
        try {
            // copy the bundled cities database on first use
            if (!(new File(dbfile).exists())) {
                InputStream is = this.getResources().openRawResource(R.raw.cities);
                FileOutputStream fos = new FileOutputStream(dbfile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
            // Opens the copied file, or reuses the existing one; callers close the database when
            // they are done.
            db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return db;
    }

    /**
     * Reads the name column of the provinces table, in cursor order, into the cached list. Later
     * calls return the cache, but an empty table gives an empty list that is read again on the
     * next call.
     */
    public List<String> getProSet()
    {
        if (proset.size()==0)
        {
            String pro;
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.query("provinces", null, null, null,
                    null, null, null);
            while (cursor.moveToNext()) {
                pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                proset.add(pro);
            }
            cursor.close();
            db.close();
        }
        return proset;
    }

    /**
     * Clears the shared citset and refills it from the citys table, then returns that same list
     * object each time.
     */
    public List<String> getCitSet(int pro_id)
    {
        String pro;
        citset.clear();
        SQLiteDatabase db = openDatabase();
        // The filter is built by concatenation; for example, pro_id 3 gives "province_id=3".
        Cursor cursor = db.query("citys", null, "province_id=" + pro_id, null,
                null, null, null);
        while (cursor.moveToNext()) {
            pro = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            citset.add(pro);
        }
        cursor.close();
        db.close();
        return citset;
    }

    /**
     * Builds a spinner adapter over the cities of the province at position pro_id.
     */
    public ArrayAdapter<String> getAdapter()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getCitSet(pro_id));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shows a toast for SHOW_TOAST_HANDLE_MSG using the string id in arg1 and ignores every other
     * message. It is bound to the thread that creates the activity.
     */
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)  {
			switch (msg.what) {
            case SHOW_TOAST_HANDLE_MSG:
                showToast(msg.arg1);
                break;
            default:
                break;
			}
		}
    };

    private void showToast(int strId) {
    	showToast(getString(strId));
    }
    
	/**
	 * Does nothing while paused. The first call creates the toast and sets its top offset to
	 * (screen height - view height) / 2; for example, 1920 and 120 give y = 900. Later calls
	 * replace only the text and keep that position.
	 */
	private void showToast(String str) {
	    if(!isPause) {
    	    if(mToast == null) {
    	        mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int y = (dm.heightPixels - mToast.getView().getHeight()) / 2;
                mToast.setGravity(Gravity.TOP, 0, y);
    	    } else {
    	        mToast.setText(str);
    	    }
    	    mToast.setDuration(Toast.LENGTH_LONG);
    	    mToast.show();
	    }
	}

	/**
	 * Hides the shared toast if one has been created and does nothing otherwise.
	 */
	private void cancelToast() {
	    if(mToast != null) {
	        mToast.cancel();
	    }
	}
}

/*
 * Runs a screen where the user enters a phone number, asks the server for a six-character
 * verification code, then sends the phone number and code to download that user's records. The
 * downloaded records are parsed into UserInfo objects, written through DataManager, and their row
 * ids are broadcast. Two flags, randCodeGetting and updating, each block a second request of their
 * kind until one of that request's callbacks clears them. Every callback reports its outcome by
 * sending a message to mHandler, so the toast is shown by handleMessage rather than inside the
 * callback.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUserInfos extends Activity implements View.OnClickListener{
  private static String TAG="UpdateUserInfos";

  private Toast mToast;
  /**
   * Created during activity construction, so this Handler is bound to the main thread's looper.
   * Messages with what equal to SHOW_TOAST_HANDLE_MSG carry a string resource id in arg1, which is
   * shown as a toast.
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

  /**constant**/
  private static final int SHOW_TOAST_HANDLE_MSG=1;
  /**
   * Intent extra key for the long[] of row ids written during one update.
   */
  public static final String KEY_ROWIDS="UpdateUserInfos.rowId";
  /**
   * Broadcast action sent only after a response containing at least one user has been stored.
   */
  public final static String USERS_UPDATED="UpdateUserInfos.Action.USERS_UPDATED";

  /**Variables**/
  private boolean isPause;
  /**
   * Each flag is set just before its post and cleared first thing in every callback of the
   * matching listener, so a lost callback would leave its button rejecting clicks.
   */
  private boolean updating,randCodeGetting;
  /**Initial in onCreate*/
  private DataManager mDataManager;

  /**End of Variables**/

  /**View**/
  private EditText phoneNumber,randCode;
  private Button sendBtn,updateBtn;

  /**End of View**/
  @Override
  public void onCreate(Bundle bd){
    super.onCreate(bd);
    updating=false;
    randCodeGetting=false;
    setContentView(R.layout.update_userinfos);
    mDataManager=DataManager.getInstance(this);
    initView();
    // Registers the receiver that onDestroy unregisters, so the two calls must stay paired.
    initBroadReceiver();
  }
  public void onResume(){
    super.onResume();
    isPause=false;
  }
  public void onPause(){
    isPause=true;
    super.onPause();
  }
  public void onDestroy(){
    unregisterReceiver(onReceive);
    super.onDestroy();
  }

  /**UI Operations**/
  private void initView(){
    phoneNumber=(EditText)findViewById(R.id.PhoneNumberEdit);
    randCode=(EditText)findViewById(R.id.CheckCodeEdit);
    sendBtn=(Button)findViewById(R.id.PhoneNumberSendBt);
    sendBtn.setOnClickListener(this);
    updateBtn=(Button)findViewById(R.id.UpdateBtn);
    updateBtn.setOnClickListener(this);
  }
  public void onClick(View v){
    switch(v.getId()){
    case R.id.PhoneNumberSendBt:
      getRandCode();
      break;
    case R.id.UpdateBtn:
      updateUsers();
      break;
    }
  }
  /**
   * Rejects a click while a code request is still pending; otherwise, with a non-empty phone
   * number, it posts a getrand command and waits for OnRandCodeResponse.
   */
  private void getRandCode(){
    if(randCodeGetting){
      showToast(R.string.pt_requestSendingRejectOperation);
    }else{
      String phone=phoneNumber.getText().toString();
      if(!(phone==null||phone.length()<=0)){
        randCodeGetting=true;
        showToast(R.string.pt_requestSending);
        // For example, phone "12345" gives the body "[getrand,12345]".
        String postContent=String.format("[getrand,%s]", phone);
        new CustomHttpPost(UpdateUserInfos.this,postContent,OnRandCodeResponse).post();
      }else
        showToast(R.string.pt_wrongPhoneNumber);
    }
  }
  /**
   * Needs a non-empty phone number and a code of exactly six characters. For example, a code of
   * "12345" is rejected with the wrong-code toast and no request is sent.
   */
  private void updateUsers(){
    if(updating){
      showToast(R.string.pt_requestSendingRejectOperation);
    }else{
      String phone=phoneNumber.getText().toString();
      if(!(phone==null||phone.length()<=0)){
        String code=randCode.getText().toString();
        if(!(code==null||code.length()!=6)){
          updating=true;
          showToast(R.string.pt_requestSending);
          //post
          String postContent=String.format("[getuser,%s@%s]",phone,code);
          new CustomHttpPost(UpdateUserInfos.this,postContent,OnUpdateUsersResponse).post();
        }else {
          showToast(R.string.pt_wrongRandCode);
        }
      }else {
        showToast(R.string.pt_wrongPhoneNumber);
      }
    }
  }
  /**End of UI Operations**/
  /**OnPostResponse**/
  private OnCustomHttpResponse OnRandCodeResponse=new OnCustomHttpResponse(){
    // Succeeds only if the JSON command equals GETRAND_CMD and its success field equals OK_KEYL. A
    // different command, any other success value, a missing key, or unparsable text all lead to
    // the failed toast.
    public void onSuccessed(String responseContent){
      Message msg;
      randCodeGetting=false;

      CysaRenLog.d(TAG,"Response Content from server: "+responseContent);

      try {
        JSONObject randCodeJson = new JSONObject(responseContent);

        if (randCodeJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.GETRAND_CMD)) {
          if (randCodeJson.getString(JSONKey.SUCCESSE_KEY).equals(JSONKey.OK_KEYL)) {
            msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1=R.string.pt_requestSuccessed;
            msg.sendToTarget();
          }else {
            msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            msg.arg1=R.string.pt_requestFailed;
            msg.sendToTarget();
          }
        }else {
          msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
          msg.arg1=R.string.pt_requestFailed;
          msg.sendToTarget();
        }
      } catch (Exception e) {
        msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
        msg.arg1=R.string.pt_requestFailed;
        msg.sendToTarget();
      }

      }

      // Each non-success callback clears the flag first, so the user can retry, then posts its own
      // toast.
      public void onFailed(){
        randCodeGetting=false;
        Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
        msg.arg1=R.string.pt_requestFailed;
        msg.sendToTarget();
      }

      public void onException(Exception e){
        randCodeGetting=false;
        Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
        msg.arg1=R.string.pt_requestException;
        msg.sendToTarget();
      }

      public void onTimeOut(){
      randCodeGetting=false;
      Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
      msg.arg1=R.string.pt_requestTimeout;
      msg.sendToTarget();
      }
  };
  private OnCustomHttpResponse OnUpdateUsersResponse=new OnCustomHttpResponse(){
    // The flag is cleared before parsing, so an exception anywhere below still re-enables the
    // update button.
    public void onSuccessed(String responseContent){
      updating=false;
      JSONObject respJson;
      String command;
      Message msg;
      try {
        respJson = new JSONObject(responseContent);
        command = respJson.getString(JSONKey.COMMAND_KEY);
        if (command.equals(JSONKey.GETUSERS_CMD)) {
          // A present error key ends processing, and its value selects the toast: wrong code, no
          // such user, or generic failure.
          if(respJson.has(JSONKey.ERROR_KEY)){
            String errorValue=respJson.getString(JSONKey.ERROR_KEY);
            msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
            if(errorValue.equals(JSONKey.RANDCODE_ERROR))
              msg.arg1=R.string.pt_randCodeErrorNotify;
            else if(errorValue.equals(JSONKey.NOUSER_ERROR))
              msg.arg1=R.string.pt_updateNoUser;
            else msg.arg1=R.string.pt_updateFailed;
            msg.sendToTarget();
          }else {
            //process users' json to database
            JSONArray usersArray=null;
            JSONObject userJson=null;
            UserInfo newInfo;
            // A response with no users key and no error key still shows the success toast, but
            // stores nothing and sends no broadcast.
            if(respJson.has(JSONKey.USERS_KEY)) {
              usersArray= respJson.getJSONArray(JSONKey.USERS_KEY);
              int len=usersArray.length();
              // Holds one entry per array element, in server order, for the broadcast.
              long[] rowIds=new long[len];
              for (int i = 0; i < len; i++) {
                userJson = usersArray.getJSONObject(i);
                // Each downloaded user is created with the registered flag set.
                newInfo = new UserInfo(true);
                newInfo.userID = userJson.getString(JSONKey.USERID_KEY);
                newInfo.account = userJson.getString(JSONKey.ACCOUNT_KEY);
                newInfo.password = userJson.getString(JSONKey.PASSWAORD_KEY);
                newInfo.name = userJson.getString(JSONKey.REALNAME_KEY);
                newInfo.phone = userJson.getString(JSONKey.PHONENUMBER_KEY);
                String provice = userJson.getString(JSONKey.PROVICE_KEY);
                String city = userJson.getString(JSONKey.CITY_KEY);
                newInfo.province = provice;
                newInfo.city = city;
                // The birthday is split at its first two dashes. For "1985-07-09", index1 is 4 and
                // index2 is 7, giving year 1985, month 7-1=6 and day 9, packed as
                // (1985<<16)+(6<<8)+9. A string with fewer than two dashes or non-numeric parts
                // throws, which ends up in the failed toast.
                String birthStr = userJson.getString(JSONKey.BIRTHDAY_KEY);
                int index1 = birthStr.indexOf(String.valueOf('-'));
                int index2 = birthStr.indexOf(String.valueOf('-'), index1 + 1);
                String yearStr = birthStr.substring(0, index1);
                String monthStr = birthStr.substring(index1 + 1, index2);
                String dayStr = birthStr.substring(index2 + 1, birthStr.length());
                int year = Integer.parseInt(yearStr);
                int month = Integer.parseInt(monthStr) - 1;
                // Keeps a month of "0" from turning into -1.
                if (month < 0) month = 0;
                int day = Integer.parseInt(dayStr);
                newInfo.birthday = ((year << 16) & 0xffff0000) + ((month << 8) & 0xff00) + (day & 0xff);
                newInfo.sex = userJson.getInt(JSONKey.SEX_KEY);
                newInfo.height = userJson.getInt(JSONKey.HEIGHT_KEY);
                newInfo.weight = userJson.getInt(JSONKey.WEIGHT_KEY);
                newInfo.bingshi = userJson.getString(JSONKey.MEDICALHISTORY_KEY);
                // Users stored before an exception in a later element stay in the database, but
                // then no broadcast is sent.
                rowIds[i] = mDataManager.insertOrUpdateUserInfo(newInfo, true, true);
              }
              // Skips the broadcast when the users array is empty.
              if(len>0){
                //notify
                Intent i=new Intent(USERS_UPDATED);
                i.putExtra(KEY_ROWIDS,rowIds);
                UpdateUserInfos.this.sendBroadcast(i);
              }
            }
            msg=mHandler.obtainMessage();
            msg.what=SHOW_TOAST_HANDLE_MSG;
            msg.arg1=R.string.pt_updateSuccessed;
            msg.sendToTarget();
          }
        } else {
          msg=mHandler.obtainMessage();
          msg.what=SHOW_TOAST_HANDLE_MSG;
          msg.arg1=R.string.pt_updateFailed;
          msg.sendToTarget();
        }
      }catch (Exception e){
        // Any parse, JSON or database exception from the success path reports a generic update
        // failure.
        CysaRenLog.d("CustomHttpPost", "error:" + e.toString());
        msg=mHandler.obtainMessage();
        msg.what=SHOW_TOAST_HANDLE_MSG;
        msg.arg1 = R.string.pt_updateFailed;

        msg.sendToTarget();
      }
    }
    public void onFailed(){
      updating=false;
      Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
      msg.arg1=R.string.pt_updateFailed;
      msg.sendToTarget();
    }
    public void onException(Exception e){
      updating=false;
      Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
      msg.arg1=R.string.pt_requestException;
      msg.sendToTarget();
    }
    public void onTimeOut(){
      updating=false;
      Message msg=mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
      msg.arg1=R.string.pt_requestTimeout;
      msg.sendToTarget();
    }
  };
  /** End of OnPostResponse**/
  /** Data Base Operations **/
  public long insertOrUpdateUserInfo(UserInfo userInfo,boolean checkReg){
    synchronized (mDataManager){
      UserInfo existInfo;
      if(checkReg) existInfo=mDataManager.getUserInfo(userInfo.account,userInfo.registed);
      else existInfo=mDataManager.getUserInfo(userInfo.account);
      long rowId;
      if(existInfo!=null){
        mDataManager.updateUserInfo(existInfo.rowid,userInfo);
        rowId=existInfo.rowid;
      }else{
        rowId=mDataManager.insertUserInfo(userInfo);
      }
      return rowId;
    }
  }
  /** End of Data Base Operations **/

  /** BroadcastReceiver **/
  private BroadcastReceiver onReceive=new BroadcastReceiver(){
    public void onReceive(Context c,Intent i){

    }
  };
  /**
   * No actions are added to the filter before it is registered.
   */
  private void initBroadReceiver(){
    IntentFilter ifilter=new IntentFilter();
    registerReceiver(onReceive,ifilter);
  }
  /** End of BroadcastReceiver **/

  /**Helper**/
  private void showToast(int strId){
    showToast(getString(strId));
  }
  /**
   * Nothing is shown while paused. A single Toast is reused, so new text replaces the current
   * message. Its position is computed once, when the Toast is created: half of the screen height
   * minus the view height, measured from the top. For example, a 1920-pixel screen with a
   * 120-pixel view gives y=900.
   */
  private void showToast(String str){
    if(!isPause){
      if(mToast==null){
        mToast=Toast.makeText(UpdateUserInfos.this,str,Toast.LENGTH_SHORT);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int y=(dm.heightPixels-mToast.getView().getHeight())/2;
        mToast.setGravity(Gravity.TOP,0, y);
      }else mToast.setText(str);
      mToast.show();
    }
  }
  /**
   * Does nothing if no toast has been created yet.
   */
  private void cancelToast(){
    if(mToast!=null) mToast.cancel();
  }
  /**End of Helper**/
}

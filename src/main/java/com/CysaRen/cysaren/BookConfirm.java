/*
 * Collects a payment confirmation: order number, name, card number, amount, a date and, outside
 * the simplified Chinese locale, a currency unit. The Send button first asks for confirmation,
 * then validates the fields, joins them into one bracketed request string and posts it with
 * CustomHttpPost. The response callbacks clear the sending flag and pass a toast string id through
 * mHandler, which shows it unless the activity is paused. The year, month and day fields are
 * shared by the date label, the date dialog and the request, and cashUnitSn carries the chosen
 * unit into the request.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.Time;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookConfirm extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	private static final String TAG = "BookConfirm";
	
	private EditText bookNumber;
	private EditText userName;
	private EditText cardNumber;
	private EditText money;
	private Button sendBtn;
	private TextView dateText;
	private Button mDateEditBtn;
	private TextView cashCSUnit;  //used for human reading
	private String cashUnit; //used for input
	private int cashUnitSn; //used for http post
	
	private List<String> cashUnits;
	
	
	private Spinner cashUnitSpinner;
	
	/**
	 * month is 0-based, as in Time and DatePicker, and gets +1 only when formatted, so January is
	 * stored as 0 and shown as 01.
	 */
	private int year,month,day;
	
	/**
	 * True from a valid send until any response callback runs; while it is set, further sends are
	 * refused with a toast.
	 */
	private boolean sending;
	/**
	 * Set in onPause and cleared in onResume; showToast drops messages while it is true.
	 */
	private boolean isPause;
	private Toast mToast;
	private final static int SHOW_TOAST_HANDLE_MSG = 1;
	/**
	 * Callbacks only set msg.arg1 to a string id and post it here, so the toast is shown on the
	 * thread that owns this handler rather than the one that delivers the response.
	 */
	private Handler mHandler = new Handler() {
		@Override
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
	
	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		setContentView(R.layout.book_confirm);
		sending = false;
		cashUnits = null;
		cashUnit = getString(R.string.app_cashUnitCS);
		// These defaults match the first spinner entry, so when the spinner is hidden the request
		// carries unit 1.
		cashUnitSn = 1;
		// Must be set before initView, which reads it to choose between the fixed label and the
		// spinner.
		isCSLanguage = getString(R.string.app_curLanguage).equals("简体中文");
		initView();
		initBroadReceiver();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}
	
	@Override
	public void onPause()
	{
		isPause = true;
		super.onPause();
	}	

	@Override
	public void onDestroy() {
    	unregisterReceiver(onReceive);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The Send button never posts directly; it always goes through the confirmation dialog
		// first.
		case R.id.dateEditBtn:	
			ShowDateEditDialog();
			break;
		case R.id.SendBtn:
		{
			sendConfirm();
		}
		break;

		default:
			break;
		}
		
	}

	private void initView(){
		
		bookNumber = (EditText)findViewById(R.id.BookNumberEdit);
		userName = (EditText)findViewById(R.id.UserNameEdit);
		cardNumber = (EditText)findViewById(R.id.CardNumberEdit);
		money = (EditText)findViewById(R.id.moneyEdit);
		dateText = (TextView)findViewById(R.id.dateDetail);
		Time mTime = new Time();
		mDateEditBtn = (Button)findViewById(R.id.dateEditBtn);
		mTime.setToNow();
		year = mTime.year;
		month = mTime.month;
		day = mTime.monthDay;
		dateText.setText(String.format("%04d-%02d-%02d",year,month+1,day));
		sendBtn = (Button)findViewById(R.id.SendBtn);
		sendBtn.setOnClickListener(this);
		mDateEditBtn.setOnClickListener(this);
		
	    cashUnitSpinner = (Spinner) findViewById(R.id.cashUnitSpinner);
	    cashCSUnit = (TextView) findViewById(R.id.cashCSUnit);
	    // Only one of the label and the spinner is made visible. In the Chinese case the spinner
	    // gets no adapter or listener, and cashUnitSn keeps its default.
	    if(isCSLanguage){
	    	cashCSUnit.setVisibility(View.VISIBLE);
	    }else{
	    	cashUnitSpinner.setVisibility(View.VISIBLE);
	        // 建立数据源 
		    // 建立Adapter并且绑定数据源  
	        ArrayAdapter<String> pro_adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, getCashUnits());  
	        
	        pro_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
	        //绑定 Adapter到控件  
	        cashUnitSpinner .setAdapter(pro_adapter);  

	        cashUnitSpinner.setOnItemSelectedListener(this);	    	
	    }
	

	}

    /**
     * Moves the cursor to the end of the text; it does nothing for a null view or for text that is
     * not Spannable.
     */
    protected void defaultTextCursorEnd(EditText et) 
    { 
    	if(et != null){
	        CharSequence text = et.getText(); 
	        if (text instanceof Spannable) { 
	            Spannable spanText = (Spannable) text; 
	            Selection.setSelection(spanText, text.length()); 
	        } 
    	}
    }
	
	/**
	 * Built once and cached. The list order defines the unit number sent, so index 0 (CS) becomes
	 * 1 and index 4 (JP) becomes 5.
	 */
	private List<String> getCashUnits(){
		if(cashUnits == null){
		   cashUnits=new ArrayList<String>();  
		   cashUnits.add(getString(R.string.app_cashUnitCS));  
		   cashUnits.add(getString(R.string.app_cashUnitUS));
		   cashUnits.add(getString(R.string.app_cashUnitEN));
		   cashUnits.add(getString(R.string.app_cashUnitEU));
		   cashUnits.add(getString(R.string.app_cashUnitJP));
		}
		return cashUnits;
	}
    	
	
	/**
	 * Returns null if any field is empty or holds an '@', which would add a field, as values are
	 * joined unescaped. For order "A1", name "Li", card "123", money "50" and unit 1, the result is
	 * "[payment,A1@Li@123@50@1@YYYY-MM-DD hh:mm:ss]". The date is the picked one; the time is the
	 * time of sending.
	 */
	private String getPostContent(boolean showNotify){
		
		String oderNum = bookNumber.getText().toString();
		String nameStr = userName.getText().toString();
		
		String cardStr = cardNumber.getText().toString();
		String moneyStr = money.getText().toString();
		
		String s = null;
		// One test on the joined text covers all four fields. An empty field passes here and is
		// caught by the branch below, and s stays null on both rejecting paths.
		if((oderNum + nameStr + cardStr + moneyStr).contains("@")){
			// '@' separates the fields of the request, so no field may hold one.
			if(showNotify){
				showToast(R.string.pt_noSeparator);
			}
		}else if(oderNum != null && oderNum.length() != 0 && nameStr != null && nameStr.length() != 0
				&& cardStr != null && cardStr.length() != 0 && moneyStr != null && moneyStr.length() != 0){
			//append the current hour:minute:second to the selected date.
			Time t = new Time();
	        t.setToNow();
			// The date part uses month+1, and Time.hour is on a 24-hour clock, so a send at
			// 3:05:09 PM adds 15:05:09.
			s = "["+JSONKey.PAYMENT_CMD+","+oderNum+"@"+nameStr+"@"+cardStr+"@"+moneyStr+"@"+cashUnitSn+String.format("@%04d-%02d-%02d",year,month+1,day)+String.format(" %02d:%02d:%02d", t.hour,t.minute,t.second)+"]";
		}else{
			if(showNotify){
				showToast(R.string.pt_infoNotEnough);
			}
		}
			
		return s;
	}
	
	private void send(){
		// The flag is set only after the content passes validation, so a rejected form does not
		// block the next try.
		if(sending){
			showToast(R.string.pt_requestSendingRejectOperation);
		}else{
			String postContent = getPostContent(true);
			if(postContent != null){
				sending = true;
				showToast(R.string.pt_requestSending);
				new CustomHttpPost(this,postContent, OnBookConfirmResponse).post();				
			}
		}
	}
	
	/**
	 * Validation and its toasts happen only after OK is pressed; Cancel just closes the dialog.
	 */
	private void sendConfirm(){
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(getString(R.string.pt_sendConfirm));
        builder.setTitle(getString(R.string.app_notify));
        builder.setPositiveButton(getString(R.string.app_ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	send();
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
	 * Each callback clears sending first so another request can be made, then maps its outcome to
	 * one toast.
	 */
	private OnCustomHttpResponse OnBookConfirmResponse = new OnCustomHttpResponse()
	{
		public void onSuccessed(String responseContent){

			sending = false;
			try {
				JSONObject resJson = new JSONObject(responseContent);
				// getString throws when a key is absent. That case, like a body that is not JSON,
				// lands in the catch below and shows the failed toast. A reply for another command
				// also counts as failed.
				if(resJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.PAYMENT_CMD)){
					
					Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
					// An error key wins over the success key. ORDERNUM_ERROR gets its own message,
					// and any other error value gets the generic failure.
					if(resJson.has(JSONKey.ERROR_KEY)){
						if(resJson.getString(JSONKey.ERROR_KEY).equals(JSONKey.ORDERNUM_ERROR)){
							msg.arg1 = R.string.pt_oderNumError;
						}else{
							msg.arg1 = R.string.pt_requestFailed;
						}
					}else{
						// Without an error key, success needs SUCCESSE_KEY equal to OK_KEYL; any
						// other value is a failure.
						if(resJson.getString(JSONKey.SUCCESSE_KEY).equals(JSONKey.OK_KEYL)){
							msg.arg1 = R.string.pt_requestSuccessed;
						}else{
							msg.arg1 = R.string.pt_requestFailed;	
						}
					}
					msg.sendToTarget();
					
				}else{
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
		
		public void onFailed(){
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestFailed;
			msg.sendToTarget();
		}
		// Exceptions and timeouts each get their own toast, distinct from the failed one shown by
		// onFailed.
		public void onException(Exception e){
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestException;
			msg.sendToTarget();
		}
		public void onTimeOut(){
			sending = false;
			Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestTimeout;
			msg.sendToTarget();
		}		
	}; 
	
	private BroadcastReceiver onReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    
    private void initBroadReceiver() {
        IntentFilter ifilter = new IntentFilter();
        registerReceiver(onReceive, ifilter);
    }
	
    
    private Dialog dateEditDialog;
    private DatePicker datePicker;
    
    /**
     * Dismisses any dialog left from an earlier call before building a new one 400 px wide, and
     * seeds the picker with the current date fields.
     */
    private void ShowDateEditDialog() {
        if (dateEditDialog != null) {
            dateEditDialog.dismiss();
        }
                
        dateEditDialog = new Dialog(this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.date_edit_dialog, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(400,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touching outside does not close the dialog, so the date changes only through OK and
        // stays as it was on Cancel.
        dateEditDialog.setCanceledOnTouchOutside(false);     
        dateEditDialog.addContentView(view, params);
        datePicker = (DatePicker) view.findViewById(R.id.datePicker);
        datePicker.init(year,month,day,null);
        Button diaPosBtn = (Button) view.findViewById(
                R.id.positiveButton);
        Button diaNegBtn = (Button) view.findViewById(
                R.id.negativeButton);
        diaPosBtn.setText(R.string.app_ok);
        diaPosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

        		// Copies the picked date back and refreshes the label; the picker's month is
        		// 0-based like the stored one.
        		year = datePicker.getYear();
        		month = datePicker.getMonth();
        		day = datePicker.getDayOfMonth();
        		dateText.setText(String.format("%04d-%02d-%02d",year,month+1,day));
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
    
    //true when the fixed Chinese currency label is shown instead of the unit spinner.
    private boolean isCSLanguage;
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Resets to the default first, so an out-of-range position leaves the CS unit string.
		// cashUnitSn is position+1 either way, so position 3 gives EU and 4.
		cashUnit = getString(R.string.app_cashUnitCS);
		String selectCashUnit = null;
		if(cashUnits != null && position < cashUnits.size()){
			selectCashUnit = cashUnits.get(position);
		}
		
		if(selectCashUnit != null){
			cashUnit = selectCashUnit;
		}
		cashUnitSn = position+1;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
    private void showToast(int strId)
    {
        String str = getString(strId);
        showToast(str);
    }

    /**
     * Reuses one Toast: the first call creates and places it, and later calls only swap the text,
     * so a new message replaces one still on screen.
     */
    private void showToast(String str)
    {
        if(!isPause) {
            if(mToast==null)
            {
                mToast = Toast.makeText(this,str,Toast.LENGTH_SHORT);
                DisplayMetrics dm = new DisplayMetrics();

                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // y centers the toast vertically, measured from the top; with a 1920 px tall
                // screen and a view height of 0 it is 960.
                int y = (dm.heightPixels-mToast.getView().getHeight()) / 2;
                mToast.setGravity(Gravity.TOP, 0, y);
            }
            else
            {
                mToast.setText(str);
            }
            mToast.show();
        }

    }

    private void cancelToast()
    {
        if(mToast!=null) {
            mToast.cancel();
        }
    }    
}

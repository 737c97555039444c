/*
 * Shows a screen where the user ticks health services, types a time count for each and books them
 * all in one HTTP post. The send button opens a confirm dialog; on OK, getPostContent turns the
 * sbp table into the request text, and CustomHttpPost sends it with OnServiceBookResponse as the
 * callback. The callback clears the sending flag and passes every result to mHandler, which shows
 * a toast or the success dialog. The success text is also posted as a system notification. While
 * sending is true a second post is refused, and toasts are dropped while the screen is paused.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

public class ServiceBook extends Activity implements View.OnClickListener{
	private static final String TAG = "ServiceBook";
	/**
	 * Intent extra keys read in onCreate; a missing extra becomes an empty string, which then goes
	 * into the request as is.
	 */
	public static final String EXTRA_KEY_ACCOUT = "extraAccout";
	public static final String EXTRA_KEY_ID = "extraUserID";
	private String account;
	private String userID;
	/**
	 * Set just before a post and cleared by each of the four callbacks, so serviceBook rejects
	 * further bookings until the server answers or the request fails.
	 */
	private boolean sending;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	/**
	 * SHOW_TOAST messages carry a string resource id in arg1; BOOK_SUCCESS messages carry a Bundle
	 * with the order number and the notice text under the two DATA_KEY names below.
	 */
	private static final int SHOW_TOAST_HANDLE_MSG = 1;
	private static final int BOOK_SUCCESS_HANDLE_MSG = 2;
	private static final String DATA_KEY_NOTICE = "notice";
	private static final String DATA_KEY_ORDERNUM = "orderNum";

	private Button sendBtn;
	
	private CheckBox xindianCheck;
	private EditText xindianTime;
	
	private CheckBox xueyaCheck;
	private EditText xueyaTime;
	
	private CheckBox xuetangCheck;
	private EditText xuetangTime;
	
	private CheckBox xueyangCheck;
	private EditText xueyangTime;
	
	private CheckBox tiwenCheck;
	private EditText tiwenTime;
	
	private CheckBox yundongCheck;
	private EditText yundongTime;
	
	private CheckBox tizhongCheck;
	private EditText tizhongTime;
	
	private CheckBox xuezhiCheck;
	private EditText xuezhiTime;
	
	private CheckBox callcenterCheck;
	private EditText callcenterTime;
	
	/**
	 * One entry per service, built in initServiceBookParam from the widgets found by initView; its
	 * order sets the order of the fields in the request.
	 */
	private ServiceBookParam[] sbp;
	/**
	 * Created as a field initializer with no Looper argument, so it binds to the looper of the
	 * thread building the activity, and UI work from the HTTP callbacks runs there.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_TOAST_HANDLE_MSG:
                	showToast(msg.arg1);
                	break;
                case BOOK_SUCCESS_HANDLE_MSG:
                	// A screen left meanwhile shows no dialog; the notification tells the booking.
                	if (isFinishing()) break;
                	String orderNum = msg.getData().getString(DATA_KEY_ORDERNUM);
                	String notify = msg.getData().getString(DATA_KEY_NOTICE);
                	ServiceBookSuccNotice(orderNum, notify);
                	break;
        		default:break;
                }
            }
    };
    private OnCustomHttpResponse OnServiceBookResponse = new OnCustomHttpResponse() {
		@Override
		public synchronized void onSuccessed(String responseContent) {
			sending = false;
			try {
				JSONObject oderJson = new JSONObject(responseContent);
				if (oderJson.getString(JSONKey.COMMAND_KEY).equals(JSONKey.GETORDER_CMD)) {
					if (!oderJson.has(JSONKey.ERROR_KEY)) {
						String notify = getString(R.string.pt_bookSuccessNotify1);
						String orderNum = oderJson.getString(JSONKey.ORDERNUM_KEY);
						notify += "(" + getString(R.string.pt_bookNumber) + ":" + orderNum + "):";
						// Adds a part only for services whose time key is present and positive;
						// e.g. time 3 and price 60 append "name 3 <time unit>(60 <price unit>),".
						int n = sbp.length;
						for (int i=0;i<n;i++) {
							if (oderJson.has(sbp[i].t_key)) {
								int t = oderJson.getInt(sbp[i].t_key);
								if (t > 0) {
									int p = oderJson.getInt(sbp[i].p_key);
									notify += sbp[i].name + " " + t + " " + getString(R.string.pt_serviceTimeUnit)
											+ "(" + p + " " + getString(R.string.pt_servicePriceUnit) + "),";
								}
							}
						}
						// The total comes from its own key, not from summing the per-service
						// prices above.
						int tp = oderJson.getInt(JSONKey.TOTALMONEY_KEY);
						notify += getString(R.string.pt_bookSuccessNotify2) + tp + " " + getString(R.string.pt_yuan) + "。";
						// The dialog goes through the handler, but the notification below is
						// posted straight from this callback.
						Message msg = mHandler.obtainMessage(BOOK_SUCCESS_HANDLE_MSG);
						Bundle data = new Bundle();
						data.putString(DATA_KEY_ORDERNUM, orderNum);
						data.putString(DATA_KEY_NOTICE, notify);
						msg.setData(data);
						msg.sendToTarget();
						ServiceBookSuccessedNotify(notify);
					}
					else {
						final Message msg = mHandler
								.obtainMessage(SHOW_TOAST_HANDLE_MSG);
						msg.arg1 = R.string.pt_bookFailed;
						msg.sendToTarget();
					}
				}
				else {
					final Message msg = mHandler
							.obtainMessage(SHOW_TOAST_HANDLE_MSG);
					msg.arg1 = R.string.pt_bookFailed;
					msg.sendToTarget();
				}
			} catch (Exception e) {
				final Message msg = mHandler
						.obtainMessage(SHOW_TOAST_HANDLE_MSG);
				msg.arg1 = R.string.pt_bookFailed;
				msg.sendToTarget();
			}
		}
		
		@Override
		public void onFailed() {
			sending = false;
			final Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_bookFailed;
			msg.sendToTarget();
		}

		@Override
		public synchronized void onException(Exception e) {
			sending = false;
			final Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestException;
			msg.sendToTarget();
		}

		@Override
		public synchronized void onTimeOut() {
			sending = false;
			final Message msg = mHandler.obtainMessage(SHOW_TOAST_HANDLE_MSG);
			msg.arg1 = R.string.pt_requestTimeout;
			msg.sendToTarget();
		}
	};
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
	 * unregisterReceiver throws.
	 */
	private BroadcastReceiver onReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		setContentView(R.layout.service_book);
		
		// initView must run before initServiceBookParam, because each ServiceBookParam keeps the
		// widget references that initView fills in.
		sending = false;
		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent mIntent = getIntent();
		account = mIntent.getStringExtra(EXTRA_KEY_ACCOUT);
		if (account == null) account = "";
		userID = mIntent.getStringExtra(EXTRA_KEY_ID);
		if (userID == null) userID = "";
		
		initView();
		initServiceBookParam();
		initBroadReceiver();
	}
	@Override
	public void onResume() {
		super.onResume();
		// isPause gates showToast, so messages arriving while the screen is paused are dropped,
		// not queued.
		isPause = false;
	}
	@Override
	public void onPause() {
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
		// Only sendBtn registers this listener, so every click asks for confirmation before
		// anything is sent.
		serviceBookConfirm();
	}
	
	/**
	 * The last argument is the service number written into the request (1 to 9); the array order,
	 * not the layout order, decides the field order.
	 */
	protected void initServiceBookParam() {
		sbp = new ServiceBookParam[] {
				new ServiceBookParam(xueyaCheck, xueyaTime, getString(R.string.pt_xueYaGuanLi), JSONKey.BP_T_KEY, JSONKey.BP_M_KEY, 1),
				new ServiceBookParam(xueyangCheck, xueyangTime, getString(R.string.pt_xueYangGuanLi), JSONKey.OX_T_KEY, JSONKey.OX_M_KEY, 2),
				new ServiceBookParam(xuetangCheck, xuetangTime, getString(R.string.pt_xueTangGuanLi), JSONKey.BG_T_KEY, JSONKey.BG_M_KEY, 3),
				new ServiceBookParam(tiwenCheck, tiwenTime, getString(R.string.pt_tiWenGuanLi), JSONKey.TMP_T_KEY, JSONKey.TMP_M_KEY, 4),
				new ServiceBookParam(xindianCheck, xindianTime, getString(R.string.pt_xinDianGuanLi), JSONKey.ECG_T_KEY, JSONKey.ECG_M_KEY, 5),
				new ServiceBookParam(tizhongCheck, tizhongTime, getString(R.string.pt_tiZhongGuanLi), JSONKey.BMI_T_KEY, JSONKey.BMI_M_KEY, 6),
				new ServiceBookParam(yundongCheck, yundongTime, getString(R.string.pt_yunDongGuanLi), JSONKey.STP_T_KEY, JSONKey.STP_M_KEY, 7),
				new ServiceBookParam(xuezhiCheck, xuezhiTime, getString(R.string.pt_xueZhiGuanLi), JSONKey.BF_T_KEY, JSONKey.BF_M_KEY, 8),
				new ServiceBookParam(callcenterCheck, callcenterTime, getString(R.string.pt_callCenter), JSONKey.CC_T_KEY, JSONKey.CC_M_KEY, 9)
		};
	}
	private void initView() {
		xindianCheck = (CheckBox)findViewById(R.id.xindianguanli_check);
		xindianTime = (EditText)findViewById(R.id.xindianguanli_time);
		
		xueyaCheck = (CheckBox)findViewById(R.id.xueyaguanli_check);
		xueyaTime = (EditText)findViewById(R.id.xueyaguanli_time);
		
		xuetangCheck = (CheckBox)findViewById(R.id.xuetangguanli_check);
		xuetangTime = (EditText)findViewById(R.id.xuetangguanli_time);
		
		xueyangCheck = (CheckBox)findViewById(R.id.xueyangguanli_check);
		xueyangTime = (EditText)findViewById(R.id.xueyangguanli_time);
		
		tiwenCheck = (CheckBox)findViewById(R.id.tiwenguanli_check);
		tiwenTime = (EditText)findViewById(R.id.tiwenguanli_time);
		
		yundongCheck = (CheckBox)findViewById(R.id.yundongguanli_check);
		yundongTime = (EditText)findViewById(R.id.yundongguanli_time);
		
		tizhongCheck = (CheckBox)findViewById(R.id.tizhongguanli_check);
		tizhongTime = (EditText)findViewById(R.id.tizhongguanli_time);
		
		xuezhiCheck = (CheckBox)findViewById(R.id.xuezhiguanli_check);
		xuezhiTime = (EditText)findViewById(R.id.xuezhiguanli_time);
		
		callcenterCheck = (CheckBox)findViewById(R.id.callcenter_check);
		callcenterTime = (EditText)findViewById(R.id.callcenter_time);
		
		sendBtn = (Button)findViewById(R.id.ServiceBookBtn);
		sendBtn.setOnClickListener(this);
	}
	/**
	 * A fixed id of 2 with cancel first means a new booking replaces the previous notice. The
	 * Notification object is built once and reused, with only the text and time changed, and its
	 * content intent is an empty Intent.
	 */
	protected synchronized void ServiceBookSuccessedNotify(String notify) {
		final int notifyId = 2;
		mNotificationManager.cancel(notifyId);
		if (mNotification == null) {
			mNotification = new Notification();
			mNotification.icon = R.drawable.ic_launcher;
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		mNotification.tickerText = notify;
		mNotification.when = System.currentTimeMillis();
		mNotification.setLatestEventInfo(
				this, getString(R.string.app_name), notify,
				PendingIntent.getActivity(this, 0, new Intent(), 0));
		mNotificationManager.notify(notifyId, mNotification);
	}
		
	private String getPostContent(boolean showNotify) {
		// Builds "[getorder,userID@account@sn、times...]"; unchecked services are sent with 0
		String s = null;
		String tempContent = "";
		int counter = 0;
		for (ServiceBookParam param : sbp) {
			if (param.check.isChecked()) {
				String strTime = param.timeEdit.getText().toString();
				if (strTime == null || strTime.length() == 0) {
					if (showNotify) {
						showToast(R.string.pt_infoNotEnough);
					}
					// Stops at the first ticked service with no time text; s is still null, so the
					// caller sends nothing.
					return s;
				}
				tempContent += "@" + param.sn + "、" + strTime;
				counter++;
			}
			else {
				tempContent += "@" + param.sn + "、" + 0;
			}
		}
		// counter counts ticked services; if none is ticked the result stays null even though
		// tempContent has all the zero fields.
		if (counter == 0) {
			if (showNotify) {
				showToast(R.string.pt_serviceNone);
			}
		}
		else {
			// E.g. userID "u", account "a" and only service 2 ticked with "5" gives
			// "[getorder,u@a@1、0@2、5@3、0@4、0@5、0@6、0@7、0@8、0@9、0]".
			s = String.format("[getorder,%s@%s%s]",
				userID, account, tempContent);
		}
		return s;
	}
	private void serviceBook() {
		if (sending) {
			showToast(R.string.pt_requestSendingRejectOperation);
		}
		else {
			String postContent = getPostContent(true);
			if (postContent != null) {
				// Set before the post starts, so a second confirm during the request hits the
				// rejection above.
				sending = true;
				showToast(R.string.pt_requestSending);
				new CustomHttpPost(this, postContent, OnServiceBookResponse).post();
			}
		}
	}
	
	private void serviceBookConfirm() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		
		builder.setMessage(getString(R.string.pt_serviceBookConfirm));
		builder.setTitle(getString(R.string.app_notify));
		builder.setPositiveButton(getString(R.string.app_ok),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// serviceBook runs before the dialog is dismissed, so its toasts appear
						// while the dialog is still on screen.
						serviceBook();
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
	
	private void initBroadReceiver() {
		final IntentFilter ifilter = new IntentFilter();
		registerReceiver(onReceive, ifilter);
	}
	
	/**
	 * A null order number cannot be copied and gives the failure toast instead.
	 */
	private void CopyOrderNum(String orderNum) {
		if (orderNum != null) {
			ClipboardManager cm = (ClipboardManager)getSystemService(this.CLIPBOARD_SERVICE);
			cm.setText(orderNum);
			showToast(R.string.pt_copySuccessed);
		}
		else {
			showToast(R.string.pt_copyFailed);
		}
	}
	
	/**
	 * Holds the success dialog currently shown; ServiceBookSuccNotice dismisses the old one first,
	 * so at most one stays open, and the button listeners read this field when clicked.
	 */
	private Dialog dialog = null;
	private void ServiceBookSuccNotice(final String orderNum, String msg) {
		if (dialog != null) dialog.dismiss();
		dialog = ConfirmDialog.getInstance().ShowDialog(this, 
				msg, 
				getString(R.string.pt_orderNumCopy), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Copies the order number only while a dialog reference exists, after
						// closing it.
						if (dialog != null) {
							dialog.dismiss();
							CopyOrderNum(orderNum);
						}
					}
				}, 
				getString(R.string.app_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dialog != null) dialog.dismiss();
					}
				});
	}
	
	private boolean isPause;
	private Toast mToast;
	/**
	 * Resolves the resource id and defers to the string form, which does the pause check.
	 */
	private void showToast(int strId) {
		showToast(getString(strId));
	}
	private void showToast(String str) {
		if (!isPause) {
			// One Toast is created and then reused through setText, so a new message replaces the
			// one showing instead of queuing behind it.
			if (mToast == null) {
				mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
				DisplayMetrics dm = new DisplayMetrics();
				  getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The toast view has not been laid out yet, so its height is normally 0 and y is
				// about half the screen height, e.g. 1920 px gives 960 from the top.
				int y = (dm.heightPixels - mToast.getView().getHeight()) / 2;
				mToast.setGravity(Gravity.TOP, 0, y);
			}
			else {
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
}

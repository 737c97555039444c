/*
 * Shows the inbox text messages meant for one account and lets the user delete them. onCreate
 * reads the account from the launching intent and closes at once if it is missing or empty.
 * Otherwise it starts a background thread that runs run(), which queries the SMS inbox, builds a
 * fresh list, swaps it into mListSMS and posts a message so the handler refreshes the adapter on
 * the main thread. A long press records the row index, which the context menu and its delete item
 * then use; delete removes the row from the list and the message from the inbox.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewSMS extends Activity implements Runnable, AdapterView.OnItemLongClickListener,
	View.OnCreateContextMenuListener{
	
	public static final String KEY_ACCOUNT = "ViewSMS.account";
	public static final String KEY_USERID = "ViewSMS.userID";
	private static final int LOAD_SMS_SUCC_HANDLE = 1;
	private static final String TAG = "ViewSMS";

	private Toast mToast;
	private String account;
	private ListView mListView;
	private SMSListAdapter mAdapter;
	private int optionIndex;
	private boolean isPause;
	
	/**
	 * Replaced whole by run() rather than filled in place; the adapter reads it for counts and
	 * rows, and the menu handlers index it with optionIndex.
	 */
	private List<SmsParam> mListSMS;
	
	/**
	 * Created with the activity on the main thread, so notifyDataSetChanged runs there even though
	 * the message is sent from the loader thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_SMS_SUCC_HANDLE:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		account = this.getIntent().getStringExtra(KEY_ACCOUNT);
		// Without an account there is nothing to filter on, so the screen closes before any layout
		// or list is set up.
		if (account == null || account.equals("")) {
			finish();
		} else {
			setContentView(R.layout.activity_viewsms);
			setTitle(getString(R.string.pt_viewSMS)+"("+account+")");	
			
			// Set before the loader starts so the adapter sees an empty list, not null, until the
			// results arrive.
			mListSMS = new ArrayList<SmsParam>();
			
			mListView = (ListView)findViewById(R.id.lstSMS);
			mAdapter = new SMSListAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemLongClickListener(this);
			mListView.setOnCreateContextMenuListener(this);
			
			readAllSMS();
		}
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
	
	private void readAllSMS() {
		new Thread(this).start();
	}
	
	@Override
	public void run() {
		// The pattern joins a greeting prefix holding the account and a fixed closing tag with %
		// between them, so for account abc it keeps bodies that begin with the greeting for abc,
		// end with the tag and have anything in the middle.
		String keyBody = "尊敬的用户"+account+"，";
		String keyEnd = "【美心健康管理系统】";
		// the account is passed as an argument so quotes in it cannot break the selection
		String queryCondition = "body like ?";
		Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		String[] queryItems = new String[]{"_id", "address", "person", "body", "date", "type"};
		Cursor cursor = this.getContentResolver().query(SMS_INBOX, queryItems, queryCondition,
				new String[]{keyBody + "%" + keyEnd}, null);
		// Built apart from mListSMS and assigned only when complete, so the adapter never sees a
		// half-filled list.
		List<SmsParam> list = new ArrayList<SmsParam>();
		list.clear();
		// The date column holds milliseconds since the epoch; each is shown in the device time
		// zone in this pattern, with two spaces between date and time.
		SimpleDateFormat formatter = new SimpleDateFormat  ("yyyy-MM-dd  HH:mm:ss");
		String body;
		long id;
		String addr;
		String person;
		Date mDate;
		String dateStr;
		int row = 0;
		long date;
		// A null cursor or an empty result leaves the list empty, and the handler is still
		// notified, so the screen shows no rows.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIdx = cursor.getColumnIndex("_id");
				int addrIdx = cursor.getColumnIndex("address");
				int personIdx = cursor.getColumnIndex("person");
				int bodyIdx = cursor.getColumnIndex("body");	
				int dataIdx = cursor.getColumnIndex("date");
				do {
					body = cursor.getString(bodyIdx);
					row++;
					
					id = cursor.getLong(idIdx);
					addr = cursor.getString(addrIdx);
					person = cursor.getString(personIdx);					
					date = cursor.getLong(dataIdx);
					mDate = new Date(date);
					dateStr = formatter.format(mDate);	
					
					CysaRenLog.d(TAG, row + "-id:" + id);
					CysaRenLog.d(TAG, row + "-addr:" + addr);
					CysaRenLog.d(TAG, row + "-person:" + person);
					CysaRenLog.d(TAG, row + "-body:" + body);
					CysaRenLog.d(TAG, row + "-date:" + date);
					
					list.add(new SmsParam(id, dateStr, body));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		mListSMS = list;
		mHandler.obtainMessage(LOAD_SMS_SUCC_HANDLE).sendToTarget();
	}
	 
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false leaves the long press unconsumed, so the list goes on to build its
		// context menu, which reads the index saved here.
		optionIndex = position;		
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header shows the formatted time of the pressed message.
		menu.setHeaderTitle(mListSMS.get(optionIndex).time);
		getMenuInflater().inflate(R.menu.activity_viewsms, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_delete:
			long id = mListSMS.get(optionIndex)._id;
			// The row leaves the list and the screen first; the inbox delete follows, using the id
			// read before the removal.
			mListSMS.remove(optionIndex);
			mAdapter.notifyDataSetChanged();
			deleteSMSById(id);
			break;
		default:
			break;
		}
		return true;
	}

	private void deleteSMSById(long id)
	{		  
		Uri SMS_INBOX = Uri.parse("content://sms/inbox");
		// The id is passed as a selection argument, so only the row with that id is matched.
		this.getContentResolver().delete(SMS_INBOX, "_id=?", new String[]{""+id});
	}

	private class listHolder {
		private TextView time;
		private TextView body;
	}

	private class SMSListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public SMSListAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Guards against a null list so the adapter reports zero rows.
			return mListSMS==null?0:mListSMS.size();
		}

		@Override
		public Object getItem(int position) {
			return mListSMS.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			listHolder mListHolder;
			// A new row view gets a fresh holder, while a recycled one brings back the holder
			// stored in its tag; both are refilled and tagged again below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sms_item, null);
				mListHolder = new listHolder();
			} else
				mListHolder = (listHolder) convertView.getTag();
			mListHolder.time = (TextView) convertView.findViewById(R.id.timelabel);
			mListHolder.body = (TextView)convertView.findViewById(R.id.textBody);

			mListHolder.time.setText(mListSMS.get(position).time);
			mListHolder.body.setText(mListSMS.get(position).body);
			
			convertView.setTag(mListHolder);
			return convertView;
		}
	}
	
	private void showToast(int strId) {
		showToast(getString(strId));
	}
	
	/**
	 * Does nothing while paused. One toast is made and then reused by swapping its text; its top
	 * offset is half of the screen height minus the toast view height, so a 1920-pixel screen and
	 * a 100-pixel view give 910.
	 */
	private void showToast(String str) {
		if (!isPause) {
		    if (mToast == null) {
		    	mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		    	
		    	DisplayMetrics dm = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(dm); 
		    	int y = (dm.heightPixels-mToast.getView().getHeight())/2; 
		    	mToast .setGravity(Gravity.TOP, 0, y);
		    } else {
		    	mToast.setText(str);
		    }
		    mToast.show();
	    }
	}
	
	private void cancelToast() {
		if (mToast != null)
			mToast.cancel();
	}

}

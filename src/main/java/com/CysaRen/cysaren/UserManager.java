/*
 * Shows two tabbed lists of users kept by DataManager, one for registered users and one for
 * locally added ones. Each row's context menu can make a user active, edit, delete, book a service
 * or view messages. onCreate builds both tabs and lists through loadListItem and registers a
 * broadcast receiver that reloads or patches the lists when other screens change user data;
 * onDestroy unregisters it. A long click records the row position, which onCreateContextMenu and
 * onContextItemSelected then read, and optionOnRegisted carries which list was clicked between
 * those two calls. The active user is matched by account string together with a registered flag.
 */
package com.CysaRen.cysaren;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class UserManager extends TabActivity implements View.OnCreateContextMenuListener, View.OnClickListener {
	private static final String TAG = "UserManager";
	
	/**
	 * Shared user store, fetched in onCreate before loadListItem needs it.
	 */
	private DataManager mDataManager = null;
		
	private boolean mInitFlag = false;		//初始化flag
	
	private ListView lstRegistedUsers;
	private ListView lstLocateUsers;
	private TextView emptyNoticeForRegisted;
	private TextView emptyNoticeForLocate;
	private UserListAdapter adapterForRegiste;
	private UserListAdapter adapterForLocate;
	/**
	 * Each adapter holds these same list objects, so adding, removing or replacing an element here
	 * and then calling notifyDataSetChanged updates the visible rows.
	 */
	private List<UserInfo> registedUserInfos;
	private List<UserInfo> locateUserInfos;
	
	private Button updateUserBtn;
	private Button addLocateUserBtn;
	
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected to know which list and index
	 * the chosen menu item refers to.
	 */
	private boolean optionOnRegisted;
	/**
	 * Row positions from the last long click on each list; the context menu uses them in place of
	 * its menuInfo.
	 */
	private int optionIndexForRegistedLst;
	private int optionIndexForLocateLst;
	
    
    private Toast mToast;
    
    /**
     * Set in onPause; showToast does nothing while it is true.
     */
    private boolean isPause;
    
	/**
	 * The layout must be inflated into the tab content before findViewById can find the lists and
	 * buttons, and lists must be loaded before listeners are attached; the receiver is registered
	 * last.
	 */
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		mDataManager = DataManager.getInstance(this);
		
		TabHost tabHost = getTabHost();
		// Attaching to the tab content view makes the registedUsersLayout and locateUsersLayout
		// ids available to setContent below.
		LayoutInflater.from(this).inflate(R.layout.new_user_manager, tabHost.getTabContentView(), true);
		
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.user_edit))
				.setIndicator(getString(R.string.pt_userRegisted), null)
				.setContent(R.id.registedUsersLayout));
		tabHost.addTab(tabHost.newTabSpec(getString(R.string.alarm_setting))
				.setIndicator(getString(R.string.pt_userUnregisted), null)
				.setContent(R.id.locateUsersLayout));
		setTitle(R.string.menu_users);				
		
		lstRegistedUsers = (ListView)findViewById(R.id.lstRegistedUser);
		lstLocateUsers = (ListView)findViewById(R.id.lstLocateUser);
		emptyNoticeForRegisted = (TextView)findViewById(R.id.onLineUserEmpty);
		emptyNoticeForLocate = (TextView)findViewById(R.id.locateUserEmpty);
		updateUserBtn = (Button)findViewById(R.id.updateUserBtn);
		addLocateUserBtn = (Button)findViewById(R.id.newLocateUser);
		
		loadListItem();
	       		
		lstRegistedUsers.setOnItemClickListener(itemClickListenerForRegisted);
		lstRegistedUsers.setOnItemLongClickListener(itemLongClickListenerForRegisted);
		lstRegistedUsers.setOnCreateContextMenuListener(this);
		
		lstLocateUsers.setOnItemClickListener(itemClickListenerForLocate);
		lstLocateUsers.setOnItemLongClickListener(itemLongClickListenerForLocate);
		lstLocateUsers.setOnCreateContextMenuListener(this);
        
		updateUserBtn.setOnClickListener(this);
		addLocateUserBtn.setOnClickListener(this);

		initBroadReceiver();
	}
	
	@Override
    public synchronized void onResume() {
        super.onResume();
        // Only notifies the adapters on the lists already held; it does not query DataManager
        // again, so data changes arrive through the receiver or through in-place list edits.
        refreshList();
        CysaRenLog.d("CysaRenUserManager", "---on Resume---");
        if (!mInitFlag) {
            mInitFlag = true;
            isPause = false;
        }
    }
	
	@Override
    public void onPause() {
    	isPause = true;
        super.onPause();
        CysaRenLog.d("CysaRenUserManager", "---on Stop---");
    }
    
    @Override
	public void onDestroy() {
    	// Pairs with registerReceiver in initBroadReceiver; it runs before super.onDestroy.
    	unregisterReceiver(onReceive);
		super.onDestroy();
	}   
    
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_usermanager, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent mIntent = null;
        // Any other item id leaves mIntent null, so no activity starts, yet the selection is still
        // reported as handled.
        switch(item.getItemId()) {
        case R.id.menu_setPort:
            mIntent = new Intent(this, PortSettings.class);
            break;
        case R.id.menu_userRegist:
        	mIntent = new Intent(this, UserRegist.class);
        	break;
        case R.id.menu_bookConfirm:
        	mIntent = new Intent(this, BookConfirm.class);
        	break;
        }
        if (mIntent != null) {
            startActivity(mIntent);
        }
        return true;
    }
	
	/**
	 * Seeds five entries, named with suffixes 0 to 4, into each of the registered and locate lists
	 * that DataManager reports as null or empty.
	 */
	private void genDummyUsers() {
		List<UserInfo> userInfos = mDataManager.getAllUserInfos(true);
		if (userInfos == null || userInfos.size() <= 0) {
			for (int i = 0; i < 5; i++) {
				UserInfo userInfo = new UserInfo("Registed_"+i, true);
				mDataManager.insertUserInfo(userInfo);
			}
		}
		
		userInfos = mDataManager.getAllUserInfos(false);
		if (userInfos == null || userInfos.size() <= 0) {
			for (int i = 0; i < 5; i++) {
				UserInfo userInfo = new UserInfo("Locate_"+i, false);
				mDataManager.insertUserInfo(userInfo);
			}
		}
	}
	
	
    private AdapterView.OnItemClickListener itemClickListenerForRegisted = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	CysaRenLog.d(TAG, "onItemClick for lstRegistedUser");
        }
    };
    
    private AdapterView.OnItemClickListener itemClickListenerForLocate = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	CysaRenLog.d(TAG, "onItemClick for lstLocateUser");
        }
    };
        
    /**
     * Returning false leaves the long click unconsumed, so the ListView goes on to open the
     * context menu, which reads the position stored here.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListenerForRegisted = new AdapterView.OnItemLongClickListener()
    {
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    	{
    		optionIndexForRegistedLst = position;
        	CysaRenLog.d(TAG, "onItemLongClick for lstRegistedUser");
    		return false;
    	}
    };
    
    private AdapterView.OnItemLongClickListener itemLongClickListenerForLocate = new AdapterView.OnItemLongClickListener()
    {
    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    	{
    		optionIndexForLocateLst = position;
        	CysaRenLog.d(TAG, "onItemLongClick for lstLocateUser");
    		return false;
    	}
    };
    
    
	/**
	 * Loads both lists before updating the empty notices, because the notice check reads both list
	 * fields.
	 */
	private void loadListItem() {
		loadListItem(true);
		loadListItem(false);
		updateListEmptyNoticeShow();
	}

	/**
	 * Queries DataManager again and sets a new adapter over the new list, so rows and the held
	 * list field stay the same object.
	 */
	private void loadListItem(boolean registed) {
		
		if (registed) {
			registedUserInfos = mDataManager.getAllUserInfos(true);
			adapterForRegiste = new UserListAdapter(this, registedUserInfos, true);
			lstRegistedUsers.setAdapter(adapterForRegiste);
		} else {
			locateUserInfos = mDataManager.getAllUserInfos(false);
			adapterForLocate = new UserListAdapter(this, locateUserInfos, false);
			lstLocateUsers.setAdapter(adapterForLocate);
		}
	}
	
	private void refreshList() {
		if (adapterForRegiste != null) {
			adapterForRegiste.notifyDataSetChanged();
		}
		
		if (adapterForLocate != null) {
			adapterForLocate.notifyDataSetChanged();
		}
		
		updateListEmptyNoticeShow();
	}
	
	/**
	 * A null or empty list shows its notice; INVISIBLE hides a notice but keeps its layout space.
	 */
	private void updateListEmptyNoticeShow() {
		if (registedUserInfos != null && registedUserInfos.size() > 0) {
			emptyNoticeForRegisted.setVisibility(View.INVISIBLE);
		} else {
			emptyNoticeForRegisted.setVisibility(View.VISIBLE);
		}
		
		if (locateUserInfos != null && locateUserInfos.size() > 0) {
			emptyNoticeForLocate.setVisibility(View.INVISIBLE);
		} else {
			emptyNoticeForLocate.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Row item ids are list positions, not database row ids.
     */
    private class UserListAdapter extends BaseAdapter {
        private Context mContext;
        private List<UserInfo> mUserInfos;
        private boolean registed;
        private LayoutInflater mInflater;
       
        public UserListAdapter(Context context, List<UserInfo> userInfos, boolean registed) {
            mContext = context;
            mUserInfos = userInfos;
            this.registed = registed;
            mInflater = (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        
		@Override
		public int getCount() {
			return mUserInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			listHolder mListHolder;
			// A recycled row already carries its holder in the tag set at the end of this method.
			if (convertView == null) {
				  convertView = mInflater.inflate(R.layout.usermanagerlist_item, null);
				  mListHolder = new listHolder();
			} else {
				mListHolder = (listHolder) convertView.getTag();
			} 
			
			UserInfo userinfo = mUserInfos.get(position);
			
    		mListHolder.mRadioButton = (RadioButton)convertView.findViewById(R.id.userListItem);
    		mListHolder.mRadioButton.setText(userinfo.name + "(" + userinfo.account + ")");
    		// A row is checked only when this adapter's registered flag matches the active flag
    		// and the account matches; the same account in the other list stays unchecked.
    		if (UserManager.this.mDataManager.getActivieUserRegisted() == this.registed
    				&& UserManager.this.mDataManager.getActiveUserAccount().equals(userinfo.account)) {
    			mListHolder.mRadioButton.setChecked(true);
    		} else {
    			mListHolder.mRadioButton.setChecked(false);
    		}
    		convertView.setTag(mListHolder);
    		
    		return convertView;
		}		
    
   }
    

    
    
	/**
	 * The four actions come from the update, register and edit screens and are handled in
	 * onReceive.
	 */
	private void initBroadReceiver() {
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(UpdateUserInfos.USERS_UPDATED);
		ifilter.addAction(UserRegist.USER_REGIST_SUCCESSED);
		ifilter.addAction(UserInfoEdit.ACTION_INSERT_NEW_USER);
		ifilter.addAction(UserInfoEdit.ACTION_UPDATE_USER);
		registerReceiver(onReceive, ifilter);
	}
	
    private BroadcastReceiver onReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Users-updated and registration-success both rebuild only the registered list from
			// DataManager; the locate adapter is just notified.
			if (intent.getAction().equals(UpdateUserInfos.USERS_UPDATED)) {
				loadListItem(true);
				updateListEmptyNoticeShow();
				adapterForLocate.notifyDataSetChanged();
			} else if (intent.getAction().equals(UserRegist.USER_REGIST_SUCCESSED)) {
				loadListItem(true);
				updateListEmptyNoticeShow();
				adapterForLocate.notifyDataSetChanged();
			} else if (intent.getAction().equals(UserInfoEdit.ACTION_INSERT_NEW_USER)) {
				// A missing row id defaults to -1, and any id of zero or less is ignored.
				long userInfoRowId = intent.getLongExtra(UserInfoEdit.KEY_EVENT_DATA, -1);
				if (userInfoRowId > 0) {
					UserInfo newUser = mDataManager.getUserInfoByRowId(userInfoRowId);
					// Only unregistered users are appended, at the end of the locate list;
					// registered ones are not added here.
					if (newUser != null && !newUser.registed) {
						locateUserInfos.add(newUser);
						adapterForLocate.notifyDataSetChanged();
						adapterForRegiste.notifyDataSetChanged();
					}
				}
			} else if (intent.getAction().equals(UserInfoEdit.ACTION_UPDATE_USER)) {
				long userInfoRowId = intent.getLongExtra(UserInfoEdit.KEY_EVENT_DATA, -1);
				CysaRenLog.d(TAG, "ACTION_UPDATE_USER rowId=" + userInfoRowId);
				if (userInfoRowId > 0) {
					// The list is chosen by the stored user's registered flag, and the first entry
					// with the same row id is replaced; if none matches, nothing changes.
					UserInfo newUser = mDataManager.getUserInfoByRowId(userInfoRowId);
					if (newUser != null) {
						List<UserInfo> userlist = null;
						UserListAdapter mListAdapter = null;
						if (newUser.registed) {
							userlist = registedUserInfos;
							mListAdapter = adapterForRegiste;
						} else {
							userlist = locateUserInfos;
							mListAdapter = adapterForLocate;
						}
						for(int i = 0; i < userlist.size(); i ++) {
							UserInfo userinfo = userlist.get(i);
							CysaRenLog.d(TAG, "ACTION_UPDATE_USER info.rowid=" + userinfo.rowid);
							if (userinfo.rowid == userInfoRowId) {
								userlist.set(i, newUser);
								// userinfo is still the replaced entry, so this logs the old name.
								CysaRenLog.d(TAG, "ACTION_UPDATE_USER info.name=" + userinfo.name);
								mListAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
				
			}
		}
    };
			
	/**
	 * Caches the row's radio button in the row view's tag.
	 */
	private static class listHolder{
		private RadioButton mRadioButton;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		List<UserInfo> mList;
		int optionIndex = 0;
		if (view.getId() == R.id.lstRegistedUser) {
			optionOnRegisted = true;
			mList = registedUserInfos;
			optionIndex = optionIndexForRegistedLst;
        	CysaRenLog.d(TAG, "onCreateContextMenu for lstRegistedUser");
		} else {
			optionOnRegisted = false;
			mList = locateUserInfos;
			optionIndex = optionIndexForLocateLst;
        	CysaRenLog.d(TAG, "onCreateContextMenu for lstLocateUser");
		}

        menu.setHeaderTitle(mList.get(optionIndex).name);
		getMenuInflater().inflate(R.menu.activity_useritem, menu);
		MenuItem mItem = menu.findItem(R.id.menu_active);
		if (mDataManager.getActivieUserRegisted() == optionOnRegisted
				&& mList.get(optionIndex).account.equals(mDataManager.getActiveUserAccount())) {
			mItem.setTitle(R.string.app_deactivie);
		} else {
			mItem.setTitle(R.string.menu_setasactive);
		}
		
		if (!optionOnRegisted) {
			menu.removeItem(R.id.menu_bookservice);
			menu.removeItem(R.id.menu_viewSMS);
		}
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Uses the list chosen when the menu was last created, not the menuInfo of this item.
    	List<UserInfo> mList;
		int optionIndex = 0;
		if (optionOnRegisted) {
			mList = registedUserInfos;
			optionIndex = optionIndexForRegistedLst;
        	CysaRenLog.d(TAG, "onContextItemSelected for lstRegistedUser");
		} else {
			mList = locateUserInfos;
			optionIndex = optionIndexForLocateLst;
        	CysaRenLog.d(TAG, "onContextItemSelected for lstLocateUser");
		}
        switch(item.getItemId()) {
        case R.id.menu_delete:
            // The database row is deleted first, then the active check reads the entry still in
            // the list, and only then is it removed; removing earlier would shift later rows into
            // this index.
            mDataManager.deleteUserInfo(mList.get(optionIndex).rowid);
            if (mDataManager.getActivieUserRegisted() == optionOnRegisted
            		&& mList.get(optionIndex).account.equals(mDataManager.getActiveUserAccount())) {
            	// Deleting the active user leaves no active user, stored as an empty account in
            	// the locate list.
            	mDataManager.updateActiveUser("", false);
            }
            mList.remove(optionIndex);
            refreshList();
            break;
        case R.id.menu_update:
            Intent startintent = new Intent(this, UserInfoEdit.class);
            // EDIT_TYPE_UPDATE opens the chosen user by row id. The new-user button uses EDIT_TYPE_NEW with
            // row id -1.
            startintent.putExtra(UserInfoEdit.EDIT_TYPE, UserInfoEdit.EDIT_TYPE_UPDATE);
            startintent.putExtra(UserInfoEdit.USERINFO_ROWID, mList.get(optionIndex).rowid);
            startActivity(startintent);	                        		
            break;
        case R.id.menu_active:
        	// Picking the current active user (account and list) turns it off, with an empty account.
        	// Any other user becomes active with its own registered flag.
        	if (mDataManager.getActivieUserRegisted() == optionOnRegisted
        			&& mList.get(optionIndex).account.equals(mDataManager.getActiveUserAccount())) {
        		mDataManager.updateActiveUser("", false);
        	} else {
        		mDataManager.updateActiveUser(mList.get(optionIndex).account, mList.get(optionIndex).registed);
        	}      	
            refreshList();
        	break;
        case R.id.menu_bookservice:
        	Intent bookServiceIntent = new Intent(this, ServiceBook.class);
        	UserInfo tempUserInfo = mList.get(optionIndex);
        	// The booking screen receives the chosen user's account and userID.
        	bookServiceIntent.putExtra(ServiceBook.EXTRA_KEY_ACCOUT,tempUserInfo.account);
        	bookServiceIntent.putExtra(ServiceBook.EXTRA_KEY_ID, tempUserInfo.userID);
        	this.startActivity(bookServiceIntent);
        	break;
        case R.id.menu_viewSMS:
        	Intent viewSMSIntent = new Intent(this, ViewSMS.class);
        	UserInfo theInfo = mList.get(optionIndex);
        	// The message screen receives the same account and userID pair.
        	viewSMSIntent.putExtra(ViewSMS.KEY_ACCOUNT, theInfo.account);
        	viewSMSIntent.putExtra(ViewSMS.KEY_USERID, theInfo.userID);
        	this.startActivity(viewSMSIntent);
        	break;
        }
        return true;
    }

	@Override
	public void onClick(View v) {
        switch(v.getId()) {
        case R.id.updateUserBtn:
            Intent updateUserIntent = new Intent(this, UpdateUserInfos.class);
            startActivity(updateUserIntent);	
            break;
        case R.id.newLocateUser:
            // A user saved here comes back through the receiver's insert action and is appended if
            // unregistered.
            Intent startintent = new Intent(this, UserInfoEdit.class);
            startintent.putExtra(UserInfoEdit.EDIT_TYPE, UserInfoEdit.EDIT_TYPE_NEW);
            startintent.putExtra(UserInfoEdit.USERINFO_ROWID, -1);
            startActivity(startintent);	                        		
            break;
        }
	}
	
    private void showToast(int strId) {
    	showToast(getString(strId));
    }
    
    /**
     * One Toast is reused: later calls only change its text. When first made, it is placed at y =
     * (screen height - view height) / 2, so a 1920-pixel screen and a 120-pixel view give y = 900
     * from the top.
     */
    private void showToast(String str) {
    	if (!isPause) {
        	if (mToast == null) {
        		mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        		DisplayMetrics dm = new DisplayMetrics();  
                getWindowManager().getDefaultDisplay().getMetrics(dm);  
                int y = (dm.heightPixels - mToast.getView().getHeight()) / 2;  
                mToast.setGravity(Gravity.TOP, 0, y);
        	} else {
        		mToast.setText(str);
        	}
        	
            mToast.show();
    	}
    }
    
    /**
     * Hides the reused Toast if one has been made.
     */
    private void cancelToast() {
    	if (mToast != null) {
    		mToast.cancel();
    	}
    }
}

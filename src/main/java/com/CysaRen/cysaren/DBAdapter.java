/*
 * Stores user accounts and alert records in a local SQLite database, and creates or drops
 * per-alert time tables named by alert IDs. A lazily built shared instance wraps a nested
 * SQLiteOpenHelper. That helper creates the account and alert tables, and on a version change it
 * drops them and every listed time table before rebuilding. Callers must call open() before any
 * query, because every table method goes through the db handle it sets. Account rows are written
 * by flattening a UserInfo into ContentValues and read back by column position, so the projection
 * order and the cursor reader must stay in step.
 */
package com.CysaRen.cysaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
	/**
	 * _id is the autoincrement primary key, and Android cursor adapters expect a column with this
	 * name.
	 */
	public static final String ACCOUNT_KEY_ROWID = "_id";
	public static final String ACCOUNT_KEY_ACCOUNT = "account";
	public static final String ACCOUNT_KEY_PASSWORD = "password";
	public static final String ACCOUNT_KEY_NAME = "name";
	public static final String ACCOUNT_KEY_USERID = "userID";
	public static final String ACCOUNT_KEY_BIRTHDAY = "birthday";
	public static final String ACCOUNT_KEY_SEX = "sex";
	public static final String ACCOUNT_KEY_HEIGHT = "height";
	public static final String ACCOUNT_KEY_WEIGHT = "weight";
	public static final String ACCOUNT_KEY_PROVINCENAME = "provinceName";
	public static final String ACCOUNT_KEY_CITYNAME = "cityName";
	public static final String ACCOUNT_KEY_ADDRESS = "address";
	public static final String ACCOUNT_KEY_PHONE = "phone";
	public static final String ACCOUNT_KEY_DESCRIPTION = "description";
	public static final String ACCOUNT_KEY_REGISTED = "registed";
	public static final String ACCOUNT_KEY_BINGSHI = "bingshi";
	// 体兆范围
	public static final String ACCOUNT_KEY_HRMIN="heartRateMin";
	public static final String ACCOUNT_KEY_HRMAX="heartRateMax";
	public static final String ACCOUNT_KEY_SBPMIN="SBPMin";
	public static final String ACCOUNT_KEY_SBPMAX="SBPMax";
	public static final String ACCOUNT_KEY_DBPMIN="DBPMin";
	public static final String ACCOUNT_KEY_DBPMAX="DBPMax";
	/**
	 * The ear and body temperature ranges, like glucose, are floats stored as their int bit
	 * patterns; the other range bounds are written directly and read with getInt.
	 */
	public static final String ACCOUNT_KEY_EARTEMPMIN="earTempMin";
	public static final String ACCOUNT_KEY_EARTEMPMAX="earTempMax";
	public static final String ACCOUNT_KEY_TEMPMIN = "tempMin";
	public static final String ACCOUNT_KEY_TEMPMAX = "tempMax";
	public static final String ACCOUNT_KEY_GLUMIN="glucoseMin";
	public static final String ACCOUNT_KEY_GLUMAX="glucoseMax";
	public static final String ACCOUNT_KEY_PRMIN="pulseMin";
	public static final String ACCOUNT_KEY_PRMAX="pulseMax";
	public static final String ACCOUNT_KEY_SO2MIN="so2Min";
	public static final String ACCOUNT_KEY_SO2MAX="so2Max";
	
	public static final String ALERT_KEY_ROWID = "_id";
	public static final String ALERT_KEY_ALERTID = "alertId";
	public static final String ALERT_KEY_NAME = "alertName";
	public static final String ALERT_KEY_USETYPE = "alertUseType";
	public static final String ALERT_KEY_COUNT = "alertCount";	
	public static final String ALERT_KEY_UNIT = "alertUnit";	
	public static final String ALERT_KEY_DESCRIPTION = "alertDescription";	
	public static final String ALERT_KEY_ENABLE = "alertEnable";	
	
	/**
	 * These are the columns of each per-alert time table built by createTimeTable;
	 * ALERT_TIME_ENABLE holds the same name as ALERT_KEY_ENABLE.
	 */
	public static final String ALERT_TIME_HOUR="alertHour";
	public static final String ALERT_TIME_MINUTE="alertMinute";
	public static final String ALERT_TIME_ENABLE="alertEnable";
	public static final String ALERT_TIME_ROWID="_id";
	
	
	
	private static final String TAG = "DBAdapter";
	
	private static final String DATABASE_NAME = "CysaRenDB";
	private static final String ACCOUNT_DATABASE_TABLE = "CysaRenUser";
	private static final String ALERT_DATABASE_TABLE = "CysaRenAlert";
	/**
	 * Raising this number makes the helper's onUpgrade run on the next open, which drops all
	 * account and alert data.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private DataBaseHelper DBHelper;
	/**
	 * This stays null until open() is called, and every query and table method below dereferences
	 * it.
	 */
	private SQLiteDatabase db;
	private Context mContext;

	public static DBAdapter mDBAdapter;
	/**
	 * Returns the first instance built; later calls ignore their Context argument and return the
	 * same object.
	 */
	public static DBAdapter getInstance(Context c)
	{
		if(mDBAdapter==null)
		{
			mDBAdapter=new DBAdapter(c);
		}
		return mDBAdapter;
	}
	
	public DBAdapter(Context ctx) {
		this.mContext = ctx;
		DBHelper = new DataBaseHelper(mContext);
	}
	
	/**
	 * Opens or creates the database through the helper, running onCreate or onUpgrade as needed;
	 * it returns this so calls can be chained, e.g. getInstance(c).open().
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper's database while db still refers to it, so open() must run again before
	 * more queries.
	 */
	public void close() {
		DBHelper.close();
	}
	
	////////////////////////////////////////////////////////////////////
	//
	// User account table
	//
	// Build the column values of the account table
	public ContentValues getAccountContentValues(UserInfo mUserInfo) {
		ContentValues mContentValues = new ContentValues();
		mContentValues.put(ACCOUNT_KEY_USERID, mUserInfo.userID);
		mContentValues.put(ACCOUNT_KEY_ACCOUNT, mUserInfo.account);
		mContentValues.put(ACCOUNT_KEY_PASSWORD, mUserInfo.password);
		mContentValues.put(ACCOUNT_KEY_NAME, mUserInfo.name);
		mContentValues.put(ACCOUNT_KEY_BIRTHDAY, mUserInfo.birthday);
		mContentValues.put(ACCOUNT_KEY_SEX, mUserInfo.sex);
		// Height and weight are floats stored as their IEEE 754 bit patterns in integer columns,
		// e.g. 1.0f becomes 1065353216. getAccountInfoFromCursor reverses this with
		// intBitsToFloat, so the stored numbers cannot be read as measurements directly.
		mContentValues.put(ACCOUNT_KEY_HEIGHT, Float.floatToIntBits(mUserInfo.height));
		mContentValues.put(ACCOUNT_KEY_WEIGHT, Float.floatToIntBits(mUserInfo.weight));
		mContentValues.put(ACCOUNT_KEY_PROVINCENAME, mUserInfo.province);
		mContentValues.put(ACCOUNT_KEY_CITYNAME, mUserInfo.city);
		mContentValues.put(ACCOUNT_KEY_ADDRESS, mUserInfo.address);
		mContentValues.put(ACCOUNT_KEY_PHONE, mUserInfo.phone);
		mContentValues.put(ACCOUNT_KEY_DESCRIPTION, mUserInfo.description);
		mContentValues.put(ACCOUNT_KEY_BINGSHI, mUserInfo.bingshi);
		//体兆范围
		mContentValues.put(ACCOUNT_KEY_HRMIN,mUserInfo.heartRateMin);
		mContentValues.put(ACCOUNT_KEY_HRMAX,mUserInfo.heartRateMax);
		mContentValues.put(ACCOUNT_KEY_SBPMIN,mUserInfo.SBPMin);
		mContentValues.put(ACCOUNT_KEY_SBPMAX,mUserInfo.SBPMax);
		mContentValues.put(ACCOUNT_KEY_DBPMIN,mUserInfo.DBPMin);
		mContentValues.put(ACCOUNT_KEY_DBPMAX,mUserInfo.DBPMax);
		mContentValues.put(ACCOUNT_KEY_EARTEMPMIN,Float.floatToIntBits(mUserInfo.earTempMin));
		mContentValues.put(ACCOUNT_KEY_EARTEMPMAX,Float.floatToIntBits(mUserInfo.earTempMax));
		mContentValues.put(ACCOUNT_KEY_TEMPMIN, Float.floatToIntBits(mUserInfo.tempMin));
		mContentValues.put(ACCOUNT_KEY_TEMPMAX, Float.floatToIntBits(mUserInfo.tempMax));
		mContentValues.put(ACCOUNT_KEY_GLUMIN,Float.floatToIntBits(mUserInfo.glucoseMin));
		mContentValues.put(ACCOUNT_KEY_GLUMAX,Float.floatToIntBits(mUserInfo.glucoseMax));
		mContentValues.put(ACCOUNT_KEY_PRMIN,mUserInfo.pulseMin);
		mContentValues.put(ACCOUNT_KEY_PRMAX,mUserInfo.pulseMax);
		mContentValues.put(ACCOUNT_KEY_SO2MIN,mUserInfo.so2Min);
		mContentValues.put(ACCOUNT_KEY_SO2MAX,mUserInfo.so2Max);
		
		
		// Stored as 1 or 0; the reader treats any value above zero as true.
		mContentValues.put(ACCOUNT_KEY_REGISTED, mUserInfo.registed?1:0);
		
		return mContentValues;
	}
	
	// Insert the information to database
	public long insertAccountTitle(UserInfo mUserInfo) {
		// Returns the new row id, or -1 when SQLite reports a failure; UserInfo.rowid is not
		// written because _id is assigned by autoincrement.
		return db.insert(ACCOUNT_DATABASE_TABLE, null,
				getAccountContentValues(mUserInfo));
	}

	// Delete account by row id
	public boolean deleteAccount(long rowId) {
		// True when at least one row matched the id; an id that does not exist yields false.
		return db.delete(ACCOUNT_DATABASE_TABLE, ACCOUNT_KEY_ROWID + "="
				+ rowId, null) > 0;
	}
	
	// Delete all account
	public boolean deleteAllAccount() {
		// Removes every row, and returns false when the table was already empty.
		return db.delete(ACCOUNT_DATABASE_TABLE, null, null) > 0;
	}
	
	// Update the account information
	public boolean updateAccountTitle(long rowIndex, UserInfo mUserInfo) {
		// Every mapped column except _id is replaced from the UserInfo, not only the fields that
		// changed.
		return db.update(ACCOUNT_DATABASE_TABLE,
				getAccountContentValues(mUserInfo), ACCOUNT_KEY_ROWID + "="
						+ rowIndex, null) > 0;
	}
	
	public String[] getAccountSqlSeq() {
		// Order matters: getAccountInfoFromCursor reads these 32 columns by position in exactly
		// this sequence, so adding or moving a column means changing both places.
		String[] mSqlSeq = { ACCOUNT_KEY_ROWID, ACCOUNT_KEY_USERID,
				ACCOUNT_KEY_ACCOUNT, ACCOUNT_KEY_PASSWORD, ACCOUNT_KEY_NAME,
				ACCOUNT_KEY_BIRTHDAY, ACCOUNT_KEY_SEX, ACCOUNT_KEY_HEIGHT,
				ACCOUNT_KEY_WEIGHT, ACCOUNT_KEY_PROVINCENAME,
				ACCOUNT_KEY_CITYNAME, ACCOUNT_KEY_ADDRESS, ACCOUNT_KEY_PHONE,
				ACCOUNT_KEY_DESCRIPTION,ACCOUNT_KEY_BINGSHI,ACCOUNT_KEY_HRMIN,ACCOUNT_KEY_HRMAX,ACCOUNT_KEY_SBPMIN,ACCOUNT_KEY_SBPMAX,
				ACCOUNT_KEY_DBPMIN,ACCOUNT_KEY_DBPMAX,ACCOUNT_KEY_EARTEMPMIN,ACCOUNT_KEY_EARTEMPMAX,ACCOUNT_KEY_TEMPMIN,ACCOUNT_KEY_TEMPMAX,ACCOUNT_KEY_GLUMIN,ACCOUNT_KEY_GLUMAX,
				ACCOUNT_KEY_PRMIN,ACCOUNT_KEY_PRMAX,ACCOUNT_KEY_SO2MIN,ACCOUNT_KEY_SO2MAX,
				ACCOUNT_KEY_REGISTED };
		return mSqlSeq;
	}
	
	// CRUD operation
	public Cursor getAllAccountTitles() {
		// Unlike the filtered queries, this one leaves the cursor before the first row;
		// getAllUserInfos moves it itself.
		return db.query(ACCOUNT_DATABASE_TABLE, getAccountSqlSeq(), null, null,
				null, null, null);
	}
	
	/**
	 * Maps true to 1 and false to 0, matching how the registed column is written.
	 */
	public Cursor getAllAccountTitles(boolean registed) {
		return getAllAccountTitles(registed?1:0);
	}

	public Cursor getAllAccountTitles(int registed) throws SQLException {
		// Runs a distinct query filtered on the registed flag and moves the cursor to its first
		// row, so a caller can read it at once after checking getCount().
		Cursor mCursor = db.query(true, ACCOUNT_DATABASE_TABLE, getAccountSqlSeq(), ACCOUNT_KEY_REGISTED
				+ "=" + registed, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor getAccountTitle(long rowIndex) throws SQLException {
		// Looks up one row by _id; the cursor is positioned on that row when it exists.
		Cursor mCursor = db.query(true, ACCOUNT_DATABASE_TABLE, getAccountSqlSeq()
				, ACCOUNT_KEY_ROWID + "=" + rowIndex, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getAccountTitle(String account, boolean registed)
			throws SQLException {
		return getAccountTitle(account, registed?1:0);
	}
	
	public Cursor getAccountTitle(String account, int registed)
			throws SQLException {
		// The account is bound as a parameter; String.valueOf turns a null account into the text
		// "null", which is then matched literally.
		Cursor mCursor = db.query(true, ACCOUNT_DATABASE_TABLE, getAccountSqlSeq(), ACCOUNT_KEY_ACCOUNT
				+ "=?" + " and " + ACCOUNT_KEY_REGISTED
				+ "=" + registed, new String[] { String.valueOf(account) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor getAccountTitle(String account) throws SQLException {
		// Matches on account alone, so registered and unregistered rows with the same account are
		// both returned.
		Cursor mCursor = db.query(true, ACCOUNT_DATABASE_TABLE, getAccountSqlSeq(), ACCOUNT_KEY_ACCOUNT
				+ "=?", new String[] { String.valueOf(account) }, null, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// Functional operation
	// Return the user information
	public UserInfo getAccountInfoFromCursor(Cursor mCursor) {
		UserInfo mTmpUserInfo = new UserInfo();
		// Despite its name this counts columns, not rows. It walks positions 0 to 31 in the order
		// set by getAccountSqlSeq and reads only the cursor's current row.
		int rowIndex = 0;
		mTmpUserInfo.rowid = mCursor.getInt(rowIndex++);
		mTmpUserInfo.userID = mCursor.getString(rowIndex++);
		mTmpUserInfo.account = mCursor.getString(rowIndex++);
		mTmpUserInfo.password = mCursor.getString(rowIndex++);
		mTmpUserInfo.name = mCursor.getString(rowIndex++);
		mTmpUserInfo.birthday = mCursor.getInt(rowIndex++);
		mTmpUserInfo.sex = mCursor.getInt(rowIndex++);
		mTmpUserInfo.height = Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.weight = Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.province = mCursor.getString(rowIndex++);
		mTmpUserInfo.city = mCursor.getString(rowIndex++);
		mTmpUserInfo.address = mCursor.getString(rowIndex++);
		mTmpUserInfo.phone = mCursor.getString(rowIndex++);
		mTmpUserInfo.description = mCursor.getString(rowIndex++);
		mTmpUserInfo.bingshi=mCursor.getString(rowIndex++);
		mTmpUserInfo.heartRateMin=mCursor.getInt(rowIndex++);
		mTmpUserInfo.heartRateMax=mCursor.getInt(rowIndex++);
		mTmpUserInfo.SBPMin=mCursor.getInt(rowIndex++);
		mTmpUserInfo.SBPMax=mCursor.getInt(rowIndex++);
		mTmpUserInfo.DBPMin=mCursor.getInt(rowIndex++);
		mTmpUserInfo.DBPMax=mCursor.getInt(rowIndex++);
		mTmpUserInfo.earTempMin=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.earTempMax=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.tempMin=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.tempMax=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.glucoseMin=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.glucoseMax=Float.intBitsToFloat(mCursor.getInt(rowIndex++));
		mTmpUserInfo.pulseMin=mCursor.getInt(rowIndex++);
		mTmpUserInfo.pulseMax=mCursor.getInt(rowIndex++);
		mTmpUserInfo.so2Min=mCursor.getInt(rowIndex++);
		mTmpUserInfo.so2Max=mCursor.getInt(rowIndex++);
		mTmpUserInfo.registed = (mCursor.getInt(rowIndex++) > 0);
		
		return mTmpUserInfo;
	}

	// Get the user information
	public UserInfo getUserInfo(long rowIndex) {
		// Returns null when no row has this id; the cursor is closed either way.
		UserInfo mUserInfo = null;
		Cursor mCursor = getAccountTitle(rowIndex);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mUserInfo = getAccountInfoFromCursor(mCursor);
			}
			mCursor.close();
		}
		return mUserInfo;
	} 
	
	public UserInfo getUserInfo(String account, boolean registed) {
		UserInfo mUserInfo = null;
		// When several rows match, only the first is converted.
		Cursor mCursor = getAccountTitle(account, registed);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mUserInfo = getAccountInfoFromCursor(mCursor);
			}
			mCursor.close();
		}
		return mUserInfo;
	}
	
	/**
	 * Ignores the registered flag and returns the first row with this account, or null.
	 */
	public UserInfo getUserInfo(String account) {
		UserInfo mUserInfo = null;
		Cursor mCursor = getAccountTitle(account);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				mUserInfo = getAccountInfoFromCursor(mCursor);
			}
			mCursor.close();
		}
		return mUserInfo;
	}
	
	/**
	 * Returns an empty list, never null, when the table has no rows.
	 */
	public List<UserInfo> getAllUserInfos() {
		Cursor mCursor = getAllAccountTitles();
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				UserInfo mUserInfo;
				// This move is needed because getAllAccountTitles() does not position the cursor.
				mCursor.moveToFirst();
				do {
					mUserInfo = getAccountInfoFromCursor(mCursor);
					userInfos.add(mUserInfo);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return userInfos;
	}
	
	public List<UserInfo> getAllUserInfos(boolean registed) {
		Cursor mCursor = getAllAccountTitles(registed);
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				UserInfo mUserInfo;
				// getAllAccountTitles(int) already made this move; repeating it keeps the loop
				// starting from the first row.
				mCursor.moveToFirst();
				do {
					mUserInfo = getAccountInfoFromCursor(mCursor);
					userInfos.add(mUserInfo);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
		}
		return userInfos;
	}
	
	//////////////////////////////////////////////////////
	//
	// Alert reminder table
	//
	////////////////////////////////////////////////////////
	
	public void createTimeTable(String timeTabId)
	{
		// Creates a table named after the alert ID with _id, hour, minute and enable columns; "if
		// not exists" makes repeated calls for the same ID do nothing.
		String sql_timeTab = "create table if not exists "+timeTabId+
		"(_id integer primary key autoincrement, alertHour integer, alertMinute integer, alertEnable integer);";
		
		db.execSQL(sql_timeTab);
	}
	
	public void deleteTimeTable(String timeTabId)
	{
		
		// The existence check only chooses the log message; the drop below runs in both cases and
		// does nothing when the table is absent.
		if(timeTabExist(timeTabId))
		{
			CysaRenLog.d("deleteTimeTable","exits "+timeTabId);
		}
		else
		{
			CysaRenLog.d("deleteTimeTable","not exits "+timeTabId);
		}
		String sql = "DROP TABLE IF EXISTS "+timeTabId;
		db.execSQL(sql);
	}
	public boolean timeTabExist(String timeTabId){
		// Delegates to the helper, using the handle set by open().
		return DBHelper.tabExists(timeTabId, db);
	}
	/**
	 * Creates both fixed tables on first open and rebuilds everything when DATABASE_VERSION
	 * differs from the stored version.
	 */
	private static class DataBaseHelper extends SQLiteOpenHelper {
		public DataBaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {

			// Float-valued columns such as height and the temperature and glucose bounds are
			// declared integer because they hold float bit patterns.
			String sql_user = "create table if not exists "+ACCOUNT_DATABASE_TABLE + "(" + ACCOUNT_KEY_ROWID
					+ " integer primary key autoincrement, " +
					ACCOUNT_KEY_USERID+" text, "+
					ACCOUNT_KEY_ACCOUNT + " text not null, "
					+ ACCOUNT_KEY_PASSWORD + " text, " 
					+ ACCOUNT_KEY_NAME+ " text, "
					+ ACCOUNT_KEY_BIRTHDAY + " integer, " 
					+ ACCOUNT_KEY_SEX + " integer, "
					+ ACCOUNT_KEY_HEIGHT + " integer, " 
					+ ACCOUNT_KEY_WEIGHT + " integer, "
					+ ACCOUNT_KEY_PROVINCENAME+ " text, " 
					+ ACCOUNT_KEY_CITYNAME + " text, "
					+ ACCOUNT_KEY_ADDRESS + " text, " 
					+ ACCOUNT_KEY_PHONE + " text, "
					+ ACCOUNT_KEY_DESCRIPTION + " text, "
					+ ACCOUNT_KEY_BINGSHI + " text, "
					+ ACCOUNT_KEY_HRMIN + " integer, "
					+ ACCOUNT_KEY_HRMAX + " integer, "
					+ ACCOUNT_KEY_SBPMIN + " integer, "
					+ ACCOUNT_KEY_SBPMAX + " integer, "
					+ ACCOUNT_KEY_DBPMIN + " integer, "
					+ ACCOUNT_KEY_DBPMAX + " integer, "
					+ ACCOUNT_KEY_EARTEMPMIN + " integer, "
					+ ACCOUNT_KEY_EARTEMPMAX + " integer, "
					+ ACCOUNT_KEY_TEMPMIN + " integer, "
					+ ACCOUNT_KEY_TEMPMAX + " integer, "
					+ ACCOUNT_KEY_GLUMIN + " integer, "
					+ ACCOUNT_KEY_GLUMAX + " integer, "
					+ ACCOUNT_KEY_PRMIN + " integer, "
					+ ACCOUNT_KEY_PRMAX + " integer, "
					+ ACCOUNT_KEY_SO2MIN + " integer, "
					+ ACCOUNT_KEY_SO2MAX + " integer, "
					+ ACCOUNT_KEY_REGISTED
					+ " integer);";
			
			db.execSQL(sql_user);
	 		
			// Each alertId stored here also names a separate time table, which onUpgrade drops by
			// reading this table.
			String sql_alert = "create table if not exists "+ALERT_DATABASE_TABLE + "(" + ALERT_KEY_ROWID
					+ " integer primary key autoincrement, " +
					ALERT_KEY_ALERTID + " text not null, " +
					ALERT_KEY_NAME + " text, " +
					ALERT_KEY_USETYPE + " text, " +
					ALERT_KEY_COUNT + " integer, " +
					ALERT_KEY_UNIT + " text, " +
					ALERT_KEY_DESCRIPTION +" text, " +
					ALERT_KEY_ENABLE + " integer);";
			
		
			db.execSQL(sql_alert);

		}
		/**
		 * Order matters: the alert table must be read for its alertIds before it is dropped, or
		 * the per-alert time tables would be left behind. All stored accounts and alerts are
		 * discarded whatever the old and new versions are.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
			CysaRenLog.d(TAG,"onUpgrade");
			String sql = "DROP TABLE IF EXISTS "+ACCOUNT_DATABASE_TABLE;
			db.execSQL(sql);
			// Drop every per-alert time table listed in the alert table
			Cursor mCursor = db.query(ALERT_DATABASE_TABLE, new String[]{ALERT_KEY_ROWID,ALERT_KEY_ALERTID}, null, null, null, null, null);
			if(mCursor != null)
			{
				if(mCursor.getCount()>0)
				{
					mCursor.moveToFirst();
					do
					{
						// Column 1 is alertId in the two-column projection above.
						String timeAlertId = mCursor.getString(1);
						if(tabExists(timeAlertId,db))
						{
							CysaRenLog.d("onUpgrade","exits "+timeAlertId);
						}
						else
						{
							CysaRenLog.d("onUpgrade","not exits "+timeAlertId);
						}
						CysaRenLog.d("onUpgrade",timeAlertId.length()+" "+timeAlertId);
						sql = "DROP TABLE IF EXISTS "+timeAlertId;
						db.execSQL(sql);
					}while(mCursor.moveToNext());
				}
				mCursor.close();
			}
			sql = "DROP TABLE IF EXISTS "+ALERT_DATABASE_TABLE;
			db.execSQL(sql);
			// Recreates the two fixed tables empty; time tables come back only when
			// createTimeTable is called again.
			onCreate(db);
		}
		
		/**
		 * Counts sqlite_master entries of type table whose name equals the trimmed argument; a
		 * null name or any exception gives false.
		 */
		public boolean tabExists(String tableName, SQLiteDatabase db) {    

		        boolean result = false;

		        if(tableName == null){

		                return false;

		        }

		        try {    

		                String sql = "select count(*) as c from sqlite_master where type ='" + "table" + "' and name =? ";

		                // Because of the trim, a name with surrounding spaces still matches its
		                // table.
		                Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim() });

		                if(cursor.moveToNext()){

		                        int count = cursor.getInt(0);

		                        if(count>0){

		                                result = true; 

		                        }

		                }

		                cursor.close();

		        }catch (Exception e) {

		                result = false;

		        }

		        return result;

		}

	}
}

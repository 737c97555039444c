/*
 * Stores and reads medical measurement data on external storage for the active user. It also keeps
 * the active user's account in shared preferences and in a DBAdapter-backed user table. A single
 * DataManager from getInstance builds per-user, per-device folder paths and works with three
 * binary formats. The first is an indexed record file that holds up to 1000 records of 18 bytes,
 * ranked from newest to oldest. The second is an append-only trend file of 18-byte entries that
 * can be searched by a time field, and the third is a waveform file made of one 18-byte header
 * followed by raw sample bytes. The push* methods fill an 18-byte record and getValue and getTime
 * decode it; saves and deletes are reported to registered OnRecordChanged handlers, and saveRecord
 * also sends a broadcast.
 */
package com.CysaRen.cysaren;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DataManager {

    /**
     * Appended to the external storage directory; every per-user folder and file path below is
     * built under this folder.
     */
    public static final String ROOT_DIR = "/CysaRen";
    private static final String REGISTED_USER_DIR = "/RegistedUsers";
    private static final String LOCATE_USER_DIR = "/LocateUsers";
    private static final String RECORD_DIR = "/Record";

    /**
     * Extra key under which saveRecord puts the data type on its NEW_RECORD_SAVED_ACTION
     * broadcast.
     */
    public static final String RECORD_TYPE = "DataManager.RecordType";
    private static final String DEFAULT_USERACCOUNT = "User";
    /**
     * KEY_ACTIVE names the shared-preferences file that holds the active account; KEY_ACCOUNT and
     * KEY_ACCOUNT_REGISTED are the two keys inside it.
     */
    private static final String KEY_ACTIVE = "activeUser";
    private static final String KEY_ACCOUNT = "userAccount";
    private static final String KEY_ACCOUNT_REGISTED = "isRegisted";

    /**
     * Device type codes passed as the type argument throughout. Each one selects a folder in
     * getTypeDir and a file signature; any other value gives null paths and null signatures.
     */
    public static final int MEDICARE_DATA_TYPE_BPM = 1;
    public static final int MEDICARE_DATA_TYPE_BPMSPOT = 2;
    public static final int MEDICARE_DATA_TYPE_BGM = 3;
    public static final int MEDICARE_DATA_TYPE_BOX = 4;
    public static final int MEDICARE_DATA_TYPE_BOXSPOT = 5;
    public static final int MEDICARE_DATA_TYPE_TEMP = 6;
    public static final int MEDICARE_DATA_TYPE_ECG = 7;
    public static final int MEDICARE_DATA_TYPE_BMI = 8;

    private static final String BPM_DIR = "/BloodPressureMeter";
    private static final String BPM_DIRSPOT = "/BloodPressureMeterSpot";
    private static final String BGM_DIR = "/BloodGlucoseMeter";
    private static final String BOX_DIR = "/BloodOximeter";
    private static final String BOX_DIRSPOT = "/BloodOximeterSpot";
    private static final String TEMP_DIR = "/EarThermometer";
    private static final String ECG_DIR = "/Electrocardiogram";
    private static final String BMI_DIR = "/BMIRecords";

    /**
     * An indexed record file holds at most 1000 slots. Each record is RECORD_STANDARD_LEN = 8 + 10
     * = 18 bytes: the first 8 bytes hold the date and time and the last 10 hold the measured
     * values.
     */
    public static final int RECORD_CNT_MAX = 1000;
    public static final int RECORD_BYTES_LEN = 10;
    private static final int DT_BYTES_LEN = 8;
    private static final int RECORD_BYTES_START = DT_BYTES_LEN;
    public static final int RECORD_STANDARD_LEN = RECORD_BYTES_START + RECORD_BYTES_LEN;

    /**
     * The record file has the same name as its folder, so getRecordPath yields a path ending in
     * /Record/Record.
     */
    private static final String RECORD_PATH = RECORD_DIR;
    /**
     * Length of the signature at the start of record and trend files. A 2-byte big-endian total
     * (TOTALIND_LEN) follows it, and in record files there is then one 2-byte rank per slot
     * (INDEXIND_LEN).
     */
    private static final int FILE_CHECK_CHARACTOR_LEN = 10;
    private static final int INDEXIND_LEN = 2;
    private static final int TOTALIND_LEN = 2;

    /**
     * Field selectors for getValue. They are not byte offsets; for example BPM_SBP (7) reads
     * payload bytes 0-1, which are record bytes 8-9.
     */
    public static final byte DATE_Y = 0;
    public static final byte DATE_M = 1;
    public static final byte DATE_D = 2;
    public static final byte TIME_H = 3;
    public static final byte TIME_M = 4;
    public static final byte TIME_S = 5;
    public static final byte DATE_WEEK = 6;

    /**
     * Several selectors read the same bytes under different meanings. BPM_SBP and BPM_CUR_P both
     * read payload bytes 0-1, and BPM_ERR_CODE reads payload byte 0 alone.
     */
    public static final byte BPM_SBP = 7;
    public static final byte BPM_DBP = 8;
    public static final byte BPM_PULSE = 9;
    public static final byte BPM_IRRE = 10;
    public static final byte BPM_CUR_IRRE = 14;
    public static final byte BPM_CUR_PULSE = 12;
    public static final byte BPM_CUR_P = 11;
    public static final byte BPM_ERR_CODE = 13;
    public static final byte BGM_GLUCOSE = 16;
    public static final byte BGM_TIME_RE = 17;
    public static final byte BGM_BOXCODE = 15;
    public static final byte BOX_OXGEN = 18;
    public static final byte BOX_PULSE = 19;
    public static final byte BOX_TEMP = 20;
    public static final byte TMP_TMP = 21;
    public static final byte ECG_RATE = 22;
    public static final byte ECG_RESULT = 23;
    public static final byte ECG_STATUS = 24;
    public static final byte ECG_STOTAL = 25;
    public static final byte ECG_VALID = 26;
    public static final byte BMI_HEIGHT = 27;
    public static final byte BMI_WEIGHT = 28;
    public static final byte BMI_BMI = 29;
    /**
     * These two select the last two bytes of the 18-byte record (offsets 16 and 17). Those bytes
     * also lie inside the 10-byte payload area.
     */
    public static final byte TEST_CONDITION = 30;
    public static final byte RECORD_UPLOADED = 31;

    /**
     * Trend file layout: the same 10-byte signature and 2-byte total, then 2 bytes
     * (FIRSTTRENDIND_LEN) that are written as zero and skipped on read, then 18-byte entries
     * appended in order.
     */
    private static final String TREND_PATH = "/Trend";
    public static final int TREND_CNT_MAX = 100;

    private static final int FIRSTTRENDIND_LEN = 2;
    private static final int FIRSTINDEX_IND = 1;
    private static final int UNUSEDINDEX_IND = 0;

    /**
     * Tags for compareByTag and searchTrendIndex that choose which Time field is compared;
     * searchTrendIndex rejects any tag outside 1-6.
     */
    public static final int TIME_TAG_YEAR = 1;
    public static final int TIME_TAG_MONTH = 2;
    public static final int TIME_TAG_DAY = 3;
    public static final int TIME_TAG_HOUR = 4;
    public static final int TIME_TAG_MINUTE = 5;
    public static final int TIME_TAG_SECOND = 6;

    /**
     * Broadcast action that saveRecord sends after a record has been written successfully.
     */
    public static final String NEW_RECORD_SAVED_ACTION = "DataManager.Action.NewRecordSaved";
    public static final String OLD_RECORD_DELETED_ACTION = "DataManager.Action.OldRecordDeleted";

    /**
     * Change codes passed as the first argument of OnRecordChanged.onChanged.
     */
    public static final int NEW_RECORD_SAVED  = 0;
    public static final int OLD_RECORD_DELETED = 1;
    public static final int ALL_RECORD_DELETED = 2;

    /**
     * userDB is locked around every open/close pair. validActiveUser is false when the stored
     * active account had no row in the table and the default account is used instead.
     */
    private DBAdapter userDB;
    private Context mContext;
    private UserInfo mActiveUserInfo;
    private String activeUserAccount = null;
    private boolean isActiveUserRegisted;
    private boolean validActiveUser;
    /**
     * Handlers called by saveRecord, both deleting forms of deleteRecord, deleteAllRecord and
     * notifyRecordChange.
     */
    private List<OnRecordChanged> onChangedHandle;
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DataManager mDataManager = null;


    /**
     * Restores the active user from shared preferences. A missing or unknown account resolves,
     * through loadActiveUserInfo, to the default account "User" marked unregistered. The path
     * methods read activeUserAccount and isActiveUserRegisted, which are set here.
     */
    public DataManager(Context context) {
        super();
        mContext = context;
        userDB = DBAdapter.getInstance(mContext);
        SharedPreferences shps = mContext.getSharedPreferences(KEY_ACTIVE,Context.MODE_PRIVATE);
        String activeAccount = shps.getString(KEY_ACCOUNT, "");
        boolean actvieRegisted = shps.getBoolean(KEY_ACCOUNT_REGISTED, false);
        // A failed lookup also clears validActiveUser. insertOrUpdateUserInfo later checks that
        // flag before making a newly inserted user active.
        mActiveUserInfo = loadActiveUserInfo(activeAccount,actvieRegisted);
        activeUserAccount = mActiveUserInfo.account;
        isActiveUserRegisted = mActiveUserInfo.registed;
        onChangedHandle = new ArrayList<OnRecordChanged>();
    }

    /**
     * Null handlers are ignored. Adding the same handler twice makes it run twice for each change,
     * and each unregister call removes one occurrence.
     */
    public synchronized void RegisteRecordChangedHandler(OnRecordChanged handler){
        if(handler != null)
            onChangedHandle.add(handler);
    }

    public synchronized void UnregisteRecordChangedHandler(OnRecordChanged handler){
        if(handler != null)
            onChangedHandle.remove(handler);
    }


    /**
     * Creates the instance on the first call and keeps the context passed at that time; contexts
     * passed on later calls are ignored.
     */
    public static DataManager getInstance(Context context) {
        if(mDataManager == null)
            mDataManager = new DataManager(context);
        return mDataManager;
    }

    /**
     * Creates the record folder for the type, along with any missing parents, only when external
     * storage is mounted and the type is known. It does not create the TrendBin folder that
     * getCustomerTrendBinFile writes into.
     */
    public synchronized void createDir(int type) {
        if( getStorageStatus() ) {
            String path = getRecordDir(type);
            if( path != null ) {
                File RecordDir = new File( getRecordDir(type) );
                if( !RecordDir.isDirectory() )
                    RecordDir.mkdirs();
            }
        }
    }

    /**
     * An unset or empty account is replaced by DEFAULT_USERACCOUNT and written back into the
     * field, so later path methods see the same name.
     */
    public synchronized String getActiveUserAccount() {
        CysaRenLog.d("UserManager", "activeUserAccount:"+activeUserAccount);
        if( activeUserAccount == null || activeUserAccount.equals("") )
            activeUserAccount = DEFAULT_USERACCOUNT;
        return activeUserAccount;
    }

    public synchronized boolean getActivieUserRegisted(){
        CysaRenLog.d("UserManager", "isActiveUserRegisted:"+isActiveUserRegisted);
        return isActiveUserRegisted;
    }


    /**
     * Clears the preferences file before writing both keys and commits synchronously, so the
     * stored account and flag are written together. The user row is then reloaded; if no row
     * exists, the account falls back to the default while isActiveUserRegisted keeps the flag that
     * was passed in.
     */
    public synchronized void updateActiveUser(String account, boolean registed){
        SharedPreferences shps = mContext.getSharedPreferences(KEY_ACTIVE,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shps.edit();
        editor.clear();
        editor.putString(KEY_ACCOUNT, account);
        editor.putBoolean(KEY_ACCOUNT_REGISTED, registed);
        editor.commit();
        isActiveUserRegisted = registed;
        mActiveUserInfo = loadActiveUserInfo(account,isActiveUserRegisted);
        activeUserAccount = mActiveUserInfo.account;
    }
    //讀取主用戶註冊未註冊狀態
    public synchronized UserInfo loadActiveUserInfo(String activeAccount,boolean registed){
        // Called with this manager's lock held, then locks userDB for the lookup. Sets
        // validActiveUser as a side effect: true when the table has a row for the account and
        // flag, false when the default unregistered user is returned instead. Never returns null.
        UserInfo mUserInfo;
        synchronized(userDB){
            userDB.open();
            mUserInfo = userDB.getUserInfo(activeAccount,registed);
            validActiveUser = true;
            userDB.close();
            if(mUserInfo == null){
                mUserInfo = new UserInfo(DEFAULT_USERACCOUNT, false);
                validActiveUser = false;
            }
        }
        return mUserInfo;
    }



    public synchronized UserInfo getActiveUserInfo(){
        return mActiveUserInfo;
    }

    /**
     * Not synchronized; it reads the flag left by the most recent loadActiveUserInfo call.
     */
    public boolean getActiveValid(){
        return validActiveUser;
    }



    /**
     * Each user-table method below opens userDB, runs DBAdapter calls and closes it, all inside a
     * lock on userDB. This keeps calls from different threads from interleaving their open/close
     * pairs.
     */
    public List<UserInfo> getAllUserInfos(){
        List<UserInfo> infos;
        synchronized(userDB){
            userDB.open();
            infos = userDB.getAllUserInfos();
            userDB.close();
        }
        return infos;
    }

    public List<UserInfo> getAllUserInfos(boolean registed){
        List<UserInfo> infos;
        synchronized(userDB){
            userDB.open();
            infos = userDB.getAllUserInfos(registed);
            userDB.close();
        }
        return infos;
    }

    public UserInfo getUserInfoByRowId(long rowId){
        synchronized(userDB){
            userDB.open();
            UserInfo mUserInfo = userDB.getUserInfo(rowId);
            userDB.close();
            return mUserInfo;
        }
    }

    /**
     * When the edited account is the active one, the cached active UserInfo is replaced by the
     * passed object itself. Later changes to that object therefore show through getActiveUserInfo.
     */
    public boolean updateUserInfo(long rowId,UserInfo userInfo){
        boolean succ = false;
        synchronized(userDB){
            userDB.open();
            succ = userDB.updateAccountTitle(rowId, userInfo);
            if(userInfo.account.equals(activeUserAccount))
                mActiveUserInfo = userInfo;
            userDB.close();
            return succ;
        }
    }

    public long insertUserInfo(UserInfo userInfo){
        synchronized(userDB){
            long rowId;
            userDB.open();
            rowId = userDB.insertAccountTitle(userInfo);
            userDB.close();
            return rowId;
        }
    }

    /**
     * Returns -1 when a matching user already exists, otherwise the row id from
     * insertAccountTitle. With checkReg, a match needs the same account and the same registered
     * flag, so a row with that account but the other flag does not block the insert.
     */
    public long insertUserInfoIfNotExist(UserInfo userInfo, boolean checkReg){
        synchronized(userDB){
            userDB.open();
            long rowId = -1;
            UserInfo existInfo = null;
            if( checkReg )
                existInfo = userDB.getUserInfo(userInfo.account,userInfo.registed);
            else
                existInfo = userDB.getUserInfo(userInfo.account);
            if( existInfo == null )
                rowId = userDB.insertAccountTitle(userInfo);
            userDB.close();
            return rowId;
        }
    }

    // Synchronized like updateActiveUser, so both take this manager's lock before userDB's.
    public synchronized long insertOrUpdateUserInfo(UserInfo userInfo,boolean checkReg, boolean updateActive){
        // An existing row is overwritten through updateUserInfo, which locks userDB again on the
        // same thread, and its row id is returned. A new row becomes the active user only when
        // updateActive is set and the current active user was not found at the last load.
        synchronized(userDB){
            userDB.open();
            long rowId;
            UserInfo existInfo = null;
            if( checkReg )
                existInfo = userDB.getUserInfo(userInfo.account,userInfo.registed);
            else
                existInfo = userDB.getUserInfo(userInfo.account);
            if(existInfo != null){
                updateUserInfo(existInfo.rowid,userInfo);
                rowId = existInfo.rowid;
            }
            else{
                rowId = userDB.insertAccountTitle(userInfo);
                // getActiveValid is false only when the active account had no row at the last
                // loadActiveUserInfo call.
                if(updateActive && !getActiveValid())
                    updateActiveUser(userInfo.account,userInfo.registed);
            }
            userDB.close();
            return rowId;
        }
    }

    public void deleteUserInfo(long rowId){
        synchronized(userDB){
            userDB.open();
            userDB.deleteAccount(rowId);
            userDB.close();
        }
    }

    public UserInfo getUserInfo(String account,boolean registed){
        synchronized(userDB){
            userDB.open();
            UserInfo mUserInfo = userDB.getUserInfo(account,registed);
            userDB.close();
            return mUserInfo;
        }
    }

    public UserInfo getUserInfo(String account){
        synchronized(userDB){
            userDB.open();
            UserInfo mUserInfo = userDB.getUserInfo(account);
            userDB.close();
            return mUserInfo;
        }
    }

    /**
     * Most file methods check this first and return false, 0 or null without touching storage when
     * external storage is not mounted.
     */
    public boolean getStorageStatus() {
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) );
    }

    public String getRootDir(){
        String Dir;
        Dir = Environment.getExternalStorageDirectory()+ROOT_DIR;
        return Dir;
    }
    //判斷資料夾類別
    public String getUserDir(){
        // Example: a registered active account <acc> gives <external>/CysaRen/RegistedUsers/<acc>;
        // an unregistered one gives .../LocateUsers/<acc>. The field is read directly, not through
        // getActiveUserAccount.
        String Dir;
        Dir = getRootDir();
        if( getActivieUserRegisted() )
            Dir += REGISTED_USER_DIR+"/"+activeUserAccount;
        else
            Dir += LOCATE_USER_DIR+"/"+activeUserAccount;
        return Dir;
    }
    /**
     * Returns null for an unknown type; getRecordDir, getRecordPath and getTrendPath pass that
     * null through unchanged.
     */
    public String getTypeDir(int type){
        String Dir;
        Dir =  getUserDir();
        switch (type) {
            case MEDICARE_DATA_TYPE_BPM:
                Dir += BPM_DIR;
                break;
            case MEDICARE_DATA_TYPE_BPMSPOT:
                Dir += BPM_DIRSPOT;
                break;
            case MEDICARE_DATA_TYPE_BGM:
                Dir += BGM_DIR;
                break;
            case MEDICARE_DATA_TYPE_BOX:
                Dir += BOX_DIR;
                break;
            case MEDICARE_DATA_TYPE_BOXSPOT:
                Dir += BOX_DIRSPOT;
                break;
            case MEDICARE_DATA_TYPE_TEMP:
                Dir += TEMP_DIR;
                break;
            case MEDICARE_DATA_TYPE_ECG:
                Dir += ECG_DIR;
                break;
            case MEDICARE_DATA_TYPE_BMI:
                Dir += BMI_DIR;
                break;
            default:
                Dir = null;
                break;
        }
        return Dir;
    }
   //為Record資料夾
    public String getRecordDir(int type){
        String Dir;
        Dir =  getTypeDir(type);
        if( Dir != null )
            Dir += RECORD_DIR;
        return Dir;
    }



    /**
     * Full path of the indexed record file, e.g. .../BloodPressureMeter/Record/Record for
     * MEDICARE_DATA_TYPE_BPM.
     */
    public String getRecordPath(int type){
        String Dir;
        Dir = getRecordDir(type);
        if( Dir != null )
            Dir += RECORD_PATH;
        return Dir;
    }

    /**
     * The trend file lies directly in the type folder, e.g. .../BloodGlucoseMeter/Trend, not under
     * Record.
     */
    public String getTrendPath(int type){
        String Dir;
        Dir =  getTypeDir(type);
        if( Dir != null )
            Dir += TREND_PATH;
        return Dir;
    }

    /**
     * Builds a per-measurement file name inside the record folder from Time.format2445(), so two
     * files differ only when their times differ.
     */
    public String genRecordFilePath(int devType, Time t){
        String path = getRecordDir(devType)+"/"+t.format2445();
        return path;
    }
    //Header signature of a record file
    public byte[] RecordFileIndicator(int type) {
        // Returns a new 10-byte signature for each call. The two BPM types share one signature and
        // the two BOX types share another, so their files pass each other's check. Unknown types
        // get null.
        byte ret[];
        switch(type){
            case MEDICARE_DATA_TYPE_BPM:
            case MEDICARE_DATA_TYPE_BPMSPOT:
                byte[] bpmValidInd = {0x42, 0x50, 0x4D, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = bpmValidInd;
                break;
            case MEDICARE_DATA_TYPE_BGM:
                byte[] bgmValidInd = {0x42, 0x47, 0x4D, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = bgmValidInd;
                break;
            case MEDICARE_DATA_TYPE_BOX:
            case MEDICARE_DATA_TYPE_BOXSPOT:
                byte[] boxValidInd = {0x42, 0x4F, 0x58, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = boxValidInd;
                break;
            case MEDICARE_DATA_TYPE_TEMP:
                byte[] tempValidInd = {0x54, 0x4D, 0x50, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = tempValidInd;
                break;
            case MEDICARE_DATA_TYPE_ECG:
                byte[] ecgValidInd = {0x45, 0x43, 0x47, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = ecgValidInd;
                break;
            case MEDICARE_DATA_TYPE_BMI:
                byte[] bmiValidInd = {0x42, 0x4D, 0x49, 0x5F, 0x52, 0x45, 0x43, 0x4F, 0x52, 0x44};
                ret = bmiValidInd;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    /**
     * Compares the first 10 bytes of ind with the signature for the type. ind must hold at least
     * 10 bytes, and a file of an unknown type is never valid.
     */
    public boolean checkValidRecordFile(byte[] ind, int type) {
        boolean IsValid = false;
        byte[] validInd;
        validInd = RecordFileIndicator(type);
        if( validInd != null ) {
            IsValid = true;
            for( int i=0;i<FILE_CHECK_CHARACTOR_LEN;i++ )
                if( ind[i] != validInd[i] ) {
                    IsValid = false;
                    break;
                }
        }
        return IsValid;
    }

    /**
     * Same scheme as RecordFileIndicator but with different trailing bytes, so a trend file fails
     * the record check of its own type and the reverse.
     */
    public byte[] TrendFileIndicator(int type) {
        byte[] ret;
        switch(type){
            case MEDICARE_DATA_TYPE_BPM:
            case MEDICARE_DATA_TYPE_BPMSPOT:
                byte[] bpmValidInd = {0x42, 0x50, 0x4D, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = bpmValidInd;
                break;
            case MEDICARE_DATA_TYPE_BGM:
                byte[] bgmValidInd = {0x42, 0x47, 0x4D, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = bgmValidInd;
                break;
            case MEDICARE_DATA_TYPE_BOX:
            case MEDICARE_DATA_TYPE_BOXSPOT:
                byte[] boxValidInd = {0x42, 0x4F, 0x58, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = boxValidInd;
                break;
            case MEDICARE_DATA_TYPE_TEMP:
                byte[] tempValidInd = {0x54, 0x4D, 0x50, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = tempValidInd;
                break;
            case MEDICARE_DATA_TYPE_ECG:
                byte[] ecgValidInd = {0x45, 0x43, 0x47, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = ecgValidInd;
                break;
            case MEDICARE_DATA_TYPE_BMI:
                byte[] bmiValidInd = {0x42, 0x4D, 0x49, 0x5F, 0x54, 0x52, 0x45, 0x4E, 0x44, 0x44};
                ret = bmiValidInd;
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }

    public boolean checkValidTrendFile(byte[] ind, int type) {
        boolean IsValid = false;
        byte[] validInd;
        validInd = TrendFileIndicator(type);
        if( validInd != null ) {
            IsValid = true;
            for( int i=0;i < FILE_CHECK_CHARACTOR_LEN;i++ )
                if( ind[i] != validInd[i] ) {
                    IsValid = false;
                    break;
                }
        }
        return IsValid;
    }

    /**
     * Reads the 2-byte big-endian total after the signature; for example, bytes 0x01 0x2C give 256
     * + 44 = 300. Returns 0 for unmounted storage, an unknown type, a missing file, a bad
     * signature or a read error.
     */
    public int getRecordTotal(int type) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        String Path = getRecordPath(type);
        boolean storageStatus = getStorageStatus();
        int totalIdx = 0;
        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "r");
                record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidRecordFile(ind, type) ){
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;            //TotalLen
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalIdx;
    }

    /**
     * Same as getRecordTotal but for the trend file: the number of appended entries, or 0 on any
     * failure.
     */
    public int getTrendTotal(int type) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        String Path = getTrendPath(type);
        boolean storageStatus = getStorageStatus();
        int totalIdx = 0;
        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "r");
                record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidTrendFile(ind, type) ){
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;            //TotalLen
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalIdx;
    }

    /**
     * Offsets inside the record file: the signature at byte 0, the total at byte 10, the rank
     * table from byte 12, and the record slots after it.
     */
    public int getRecordFileIndSeek() {
        return 0;
    }

    public int getRecordTotalIndSeek() {
        return getRecordFileIndSeek() + FILE_CHECK_CHARACTOR_LEN;
    }

    /**
     * Rank entry of slot i is at byte 12 + 2*i, e.g. slot 5 at byte 22.
     */
    public int getRecordIndexIndSeek(int index) {
        return getRecordTotalIndSeek() + TOTALIND_LEN + INDEXIND_LEN * index;
    }

    /**
     * Records start after the whole rank table, at getRecordIndexIndSeek(1000) = 2012, so slot 3
     * is at 2012 + 54 = 2066.
     */
    public int getRecordSeek(int index) {
        return getRecordIndexIndSeek(RECORD_CNT_MAX) + RECORD_STANDARD_LEN * index;
    }

    /**
     * Writes to the active user's default record file; the 18 bytes starting at srcOffset are
     * stored as they are.
     */
    public boolean saveRecord(int type,byte[] data,int srcOffset) {
        return saveRecord(type, null, data, srcOffset);
    }

    /**
     * Stores one 18-byte record as the newest entry. Each slot's rank in the table gives its age:
     * 0 means empty, 1 the newest, n the nth newest. Below the 1000-record limit the first empty
     * slot takes the record; at the limit the slot ranked 1000 is overwritten, so the oldest
     * record is dropped. Returns true only after the record, the total and the ranks are written.
     */
    public boolean saveRecord(int type, String path, byte[] data, int srcOffset) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        byte[] index;
        boolean storageStatus = getStorageStatus();
        String Path = (path==null || path.equals(""))?getRecordPath(type):path;
        int opIndex = -1;
        int totalIdx = 0;
        int oldIndex = 0;
        int srchIdx = 0;
        boolean IsValid = false;
        boolean ret = false;

        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "rw");
                // A new or empty file first gets its signature, a zero total and 1000 zero ranks,
                // 2012 bytes in all.
                if( record.length() < 1 ) {
                    ind = RecordFileIndicator( type );
                    record.write(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                    record.writeByte(0);
                    record.writeByte(0);
                    for( int i=0;i<RECORD_CNT_MAX;i++ ) {
                        record.writeByte(0);
                        record.writeByte(0);
                    }
                    IsValid = true;
                }
                // An existing file must carry this type's signature; otherwise nothing is written
                // and false is returned.
                if( !IsValid ) {
                    record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                    if( checkValidRecordFile(ind, type) )
                        IsValid = true;
                }
                if( IsValid ) {
                    index = new byte[RECORD_CNT_MAX * INDEXIND_LEN];
                    // This seek is needed after the new-file branch, which leaves the pointer at
                    // byte 2012; for an existing file the pointer already stands at byte 10.
                    record.seek(getRecordTotalIndSeek());
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                    // oldIndex is the rank to replace. Below the limit it is 0 (an empty slot) and
                    // the total goes up by one; when the file is full it is 1000 (the oldest
                    // record) and the total stays the same.
                    if( totalIdx >= RECORD_CNT_MAX )
                        oldIndex = RECORD_CNT_MAX;
                    else
                        totalIdx = totalIdx + 1;
                    record.read(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                    // A single pass over the ranks: the first slot whose rank equals oldIndex
                    // becomes rank 1 and is chosen, and every other non-empty slot ages by one.
                    // Example: ranks {1,2,0,0} with total 2 become {2,3,1,0} with total 3, and the
                    // record goes to slot 2.
                    for( int i = 0;i < RECORD_CNT_MAX;i++ ) {
                        srchIdx =  TypeCast.Byte2UInt(index[i * INDEXIND_LEN]) << 8;
                        srchIdx += TypeCast.Byte2UInt(index[i * INDEXIND_LEN + 1]);
                        if( srchIdx == oldIndex ) {                         //Trace record offset of old data
                            index[i * INDEXIND_LEN] = 0;
                            index[i * INDEXIND_LEN + 1] = 1;
                            oldIndex = -1;                                  //Old index has been found
                            opIndex = i;                                    //Remember offset of oldest data when new data comming
                        }
                        else if( srchIdx != 0 ) {
                            srchIdx += 1;
                            index[i * INDEXIND_LEN] = (byte)(srchIdx >> 8);
                            index[i * INDEXIND_LEN + 1] = (byte)(srchIdx);
                        }
                    }
                    if( opIndex >= 0 ) {
                        record.seek( getRecordSeek(opIndex) );
                        record.write(data, srcOffset, RECORD_STANDARD_LEN);
                        // Writing the total leaves the pointer at byte 12, the start of the rank
                        // table, so the table is written without another seek.
                        record.seek(getRecordTotalIndSeek());
                        record.writeByte((byte) (totalIdx >> 8));
                        record.writeByte((byte) (totalIdx));
                        record.write(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                        ret = true;
                        // Handlers run on the caller's thread before the broadcast, with an empty
                        // path and index -1 for a new record.
                        if(onChangedHandle != null)
                        for(OnRecordChanged handler:onChangedHandle)                //新增紀錄
                            if(handler != null)
                                handler.onChanged(NEW_RECORD_SAVED, type, "", -1);
                        // The broadcast carries only the type, under RECORD_TYPE, and not the slot
                        // or age of the record.
                        Intent mIntent = new Intent(NEW_RECORD_SAVED_ACTION);
                        mIntent.putExtra(RECORD_TYPE, type);
                        mContext.sendBroadcast(mIntent);
                    }
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean readRecord(int type,int opIndex,byte[] data, int srcOffset) {
        return readRecord(type, opIndex, null, data, srcOffset);
    }

    /**
     * opIndex counts back from the newest record: 0 reads the newest, 1 the one before it, and so
     * on. The record is found by looking for the slot ranked opIndex+1. Fails when opIndex is not
     * below the stored total or the total is above 1000; data needs 18 free bytes from srcOffset.
     */
    public boolean readRecord(int type, int opIndex, String path, byte[] data, int srcOffset) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        byte[] index;
        boolean storageStatus = getStorageStatus();
        String Path = (path==null || path.equals(""))?getRecordPath(type):path;
        int totalIdx = 0;
        int srchIdx = 0;
        boolean IsValid = false;
        boolean ret = false;

        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "r");
                record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidRecordFile(ind, type) )
                    IsValid = true;
                if( IsValid ) {
                    index = new byte[RECORD_CNT_MAX * INDEXIND_LEN];
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                    if( opIndex < totalIdx && totalIdx <= RECORD_CNT_MAX ) {
                        // The pointer is already at byte 12 after the signature and the total have
                        // been read, so the rank table is read without a seek.
                        record.read(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                        for( int i = 0;i < RECORD_CNT_MAX;i++ ) {
                            srchIdx =  TypeCast.Byte2UInt(index[i * INDEXIND_LEN]) << 8;
                            srchIdx += TypeCast.Byte2UInt(index[i * INDEXIND_LEN + 1]);
                            if( srchIdx == opIndex + 1 ) {
                                record.seek( getRecordSeek(i) );
                                record.read(data,srcOffset,RECORD_STANDARD_LEN);
                                ret = true;
                                break;
                            }
                        }
                    }
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Finds the record by its age rank in the same way as readRecord, then rewrites it in place
     * with only its last byte set to 1 or 0 by pushUploadedBytes. Ranks and the total are left
     * unchanged.
     */
    public boolean setRecordUploaded(int type, String path, int opIndex, boolean uploaded) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        byte[] index;
        byte[] dataTemp = new byte[RECORD_STANDARD_LEN];
        boolean storageStatus = getStorageStatus();
        int totalIdx = 0;
        int srchIdx = 0;
        boolean IsValid = false;
        boolean ret = false;

        String Path = (path==null || path.equals(""))?getRecordPath(type):path;
        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "rw");
                record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidRecordFile(ind, type) )
                    IsValid = true;
                if( IsValid ) {
                    index = new byte[RECORD_CNT_MAX * INDEXIND_LEN];
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                    if( (opIndex < totalIdx) && (totalIdx <= RECORD_CNT_MAX) ) {
                        record.read(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                        for( int i = 0;i < RECORD_CNT_MAX;i++ ) {
                            srchIdx =  TypeCast.Byte2UInt(index[i * INDEXIND_LEN]) << 8;
                            srchIdx += TypeCast.Byte2UInt(index[i * INDEXIND_LEN + 1]);
                            if( srchIdx == opIndex + 1 ) {
					            //設定此介面上傳標籤
                                record.seek( getRecordSeek(i) );
                                record.read(dataTemp,0,RECORD_STANDARD_LEN);
                                pushUploadedBytes(dataTemp, uploaded);
                                record.seek( getRecordSeek(i) );
                                record.write(dataTemp, 0, RECORD_STANDARD_LEN);
                                ret = true;
                                break;
                            }
                        }
                    }
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Removes a whole file by path and calls the handlers with that path and index -1. Returns
     * true for any non-empty path, whether or not a file was deleted; no broadcast is sent.
     */
    public boolean deleteRecord(int dataType, String path){
        boolean ret;
        if( path == null || path.equals("") )
            ret = false;
        else{
            File file = new File(path);
            file.delete();
            if(onChangedHandle != null)
            for(OnRecordChanged handler:onChangedHandle)                        //刪除某一時間紀錄
                if(handler != null)
                    handler.onChanged(OLD_RECORD_DELETED, dataType, path, -1);
            ret = true;
        }
        return ret;
    }

    public boolean deleteRecord(int type,int opIndex) {
        return deleteRecord(type, null, opIndex);
    }

    /**
     * Removes the record of age opIndex by clearing its rank to 0, so the next save reuses that
     * slot, and moves every older record one step newer. Example: ranks {2,1,3} with total 3 and
     * opIndex 0 become {1,0,2} with total 2. The record bytes stay in the slot until they are
     * overwritten.
     */
    public boolean deleteRecord(int type, String path, int opIndex) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        byte[] index;
        boolean storageStatus = getStorageStatus();
        String Path = (path==null || path.equals(""))?getRecordPath(type):path;
        int totalIdx = 0;
        int srchIdx = 0;
        boolean IsValid = false;
        boolean ret = false;

        try {
            if( storageStatus && Path != null ) {
                RandomAccessFile record = new RandomAccessFile(Path, "rw");
                record.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidRecordFile(ind, type) )
                    IsValid = true;
                if( IsValid ) {
                    index = new byte[RECORD_CNT_MAX * INDEXIND_LEN];
                    totalIdx =  TypeCast.Byte2UInt(record.readByte()) << 8;
                    totalIdx += TypeCast.Byte2UInt(record.readByte());
                    if( ( opIndex < totalIdx )&&( totalIdx <= RECORD_CNT_MAX ) ) {
                        record.read(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                        for( int i = 0;i < RECORD_CNT_MAX;i++ ) {
                            srchIdx =  TypeCast.Byte2UInt(index[i * INDEXIND_LEN]) << 8;
                            srchIdx += TypeCast.Byte2UInt(index[i * INDEXIND_LEN + 1]);
                            if( srchIdx >= opIndex + 1 ) {
                                if( srchIdx == opIndex + 1 ) {
                                    index[i * INDEXIND_LEN] = 0;
                                    index[i * INDEXIND_LEN + 1] = 0;
                                }
                                else {
                                    srchIdx -= 1;
                                    index[i * INDEXIND_LEN] = (byte)(srchIdx >> 8);
                                    index[i * INDEXIND_LEN + 1] = (byte)(srchIdx);
                                }
                            }
                        }
                        // The guard keeps the stored total from going below 0.
                        if( totalIdx > 0 )
                            totalIdx = totalIdx - 1;
                        record.seek(getRecordTotalIndSeek());
                        record.writeByte((byte)(totalIdx >> 8));
                        record.writeByte((byte)(totalIdx));
                        record.seek(getRecordIndexIndSeek(0));
                        record.write(index, 0, RECORD_CNT_MAX * INDEXIND_LEN);
                        ret = true;
                        // Handlers receive the deleted age index; no broadcast is sent for
                        // deletions.
                        if(onChangedHandle != null)
                        for(OnRecordChanged handler:onChangedHandle)            //刪除某一時間紀錄
                            if(handler != null)
                                handler.onChanged(OLD_RECORD_DELETED, type, "", opIndex);
                    }
                }
                record.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Deletes the active user's whole record file for the type, so the next saveRecord starts a
     * fresh file. Handlers are told ALL_RECORD_DELETED whether or not anything was deleted.
     */
    public void deleteAllRecord(int type){
        String path = getRecordPath(type);
        File file = new File(path);
        file.delete();
        if(onChangedHandle != null)
        for(OnRecordChanged handler:onChangedHandle)                        //全部刪除結果
            if(handler != null)
                handler.onChanged(ALL_RECORD_DELETED, type, "", -1);
    }

    /**
     * Lets other classes send the same handler callbacks, for example after they have changed
     * record files themselves.
     */
    public void notifyRecordChange(int changeType, int dataType, String path, int index){
        if(onChangedHandle != null)
        for(OnRecordChanged handler:onChangedHandle)
            if(handler != null)
                handler.onChanged(changeType, dataType, path, index);
    }

    /**
     * Dispatches by type. BPM, BPM spot, BGM, TEMP and BMI keep their records in the indexed
     * record file, addressed by age index. BOX, BOX spot and ECG have the header of the file at
     * path changed, and index is ignored. Unknown types return false.
     */
    public boolean setRecordUploaded(int type, int index, String path, boolean uploaded){
        boolean ret = false;
        switch(type){
            case MEDICARE_DATA_TYPE_BPM:
            case MEDICARE_DATA_TYPE_BPMSPOT:
            case MEDICARE_DATA_TYPE_BGM:
            case MEDICARE_DATA_TYPE_TEMP:
            case MEDICARE_DATA_TYPE_BMI:
                ret = setRecordUploaded(type, path, index,uploaded);
                break;
            case MEDICARE_DATA_TYPE_BOX:
            case MEDICARE_DATA_TYPE_BOXSPOT:
            case MEDICARE_DATA_TYPE_ECG:
                ret = setRecordUploaded(path,uploaded);
                break;
        }
        return ret;
    }


    /**
     * Trend offsets: the signature at byte 0, the total at byte 10, two zero bytes at byte 12, and
     * entry i at 14 + 18*i, e.g. entry 2 at byte 50.
     */
    public int getTrendFileIndSeek() {
        return 0;
    }

    public int getTrendTotalIndSeek() {
        return getTrendFileIndSeek() + FILE_CHECK_CHARACTOR_LEN;
    }

    public int getTrendFirstIndSeek() {
        return getTrendTotalIndSeek() + TOTALIND_LEN;
    }

    public int getTrendSeek(int index) {
        return getTrendFirstIndSeek() + FIRSTTRENDIND_LEN + RECORD_STANDARD_LEN * index;
    }

    /**
     * Appends one 18-byte entry at position total and raises the total; a new file first gets its
     * signature and four zero bytes. Entries are never reordered, so searchTrendIndex depends on
     * entries being saved in time order.
     */
    public boolean saveTrend(int type, byte[] data,int srcOffset) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        boolean storageStatus;
        int total = 0; 
        int opIndex;
        boolean IsValid = false;
        boolean ret = false;
        String Path = getTrendPath(type);
        RandomAccessFile trend;
        storageStatus = getStorageStatus();

        try {
            if( storageStatus ) {
                trend = new RandomAccessFile(Path, "rw");
                if(trend.length() < 1) {
                    ind = TrendFileIndicator( type );
                    trend.write(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                    trend.writeByte(0);
                    trend.writeByte(0);
                    trend.writeByte(0);
                    trend.writeByte(0);
                    total = 0;
                    IsValid = true;
                }
                if(!IsValid) {
                    trend.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                    if( checkValidTrendFile(ind, type) ) {
                        IsValid = true;
                        total =  TypeCast.Byte2UInt(trend.readByte()) << 8;
                        total += TypeCast.Byte2UInt(trend.readByte());
                    }
                }
                if( IsValid ) {
                    opIndex = total;
                    total = total + 1;
                    // The total is rewritten before the entry. The seek is needed because a valid
                    // existing file leaves the pointer at byte 12 and a new file leaves it at byte
                    // 14.
                    trend.seek(getTrendTotalIndSeek());
                    trend.writeByte((byte)(total >> 8));
                    trend.writeByte((byte)total);
                    trend.seek(getTrendSeek(opIndex));
                    trend.write(data, srcOffset, RECORD_STANDARD_LEN);
                    ret = true;
                }
                trend.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A pair of Time values. The copy constructor copies field values into new Time objects, and a
     * null argument leaves both fields null.
     */
    public class TimeDuration {
        public Time startTime = null;
        public Time endTime = null;

        TimeDuration() {
            startTime = new Time();
            endTime = new Time();
        }

        TimeDuration(TimeDuration durat) {
            if( durat != null ) {
                startTime = new Time();
                startTime.set(durat.startTime);
                endTime = new Time();
                endTime.set(durat.endTime);
            }
        }
    }

    /**
     * Compares one Time field, chosen by tag, with value and returns -1, 0 or 1; an unknown tag
     * returns 0, meaning equal. For TIME_TAG_MONTH the field is Time's 0-based month, as stored by
     * pushDTBytes.
     */
    private int compareByTag(int tag, Time t, int value) {
        int ret = 0;
        switch( tag ) {
            case TIME_TAG_YEAR: {
                if(t.year == value)
                    ret = 0;
                else if(t.year < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
            case TIME_TAG_MONTH: {
                if(t.month == value)
                    ret = 0;
                else if(t.month < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
            case TIME_TAG_DAY: {
                if(t.monthDay == value)
                    ret = 0;
                else if(t.monthDay < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
            case TIME_TAG_HOUR: {
                if(t.hour == value)
                    ret = 0;
                else if(t.hour < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
            case TIME_TAG_MINUTE: {
                if(t.minute == value)
                    ret = 0;
                else if(t.minute < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
            case TIME_TAG_SECOND: {
                if(t.second == value)
                    ret = 0;
                else if(t.second < value)
                    ret = -1;
                else
                    ret = 1;
                break;
            }
        }
        return  ret;
    }

    /**
     * Inclusive range of trend positions, filled in by searchTrendIndex.
     */
    public class Index {
        public int start = 0;
        public int end = 0;

        Index(){
        }

        Index(Index index){
            start = index.start;
            end = index.end;
        }
    }

    /**
     * Finds the run of trend entries in positions Start..End whose tag field equals value, and
     * stores the first and last position in idx. The entries in that range must be sorted by that
     * field, because a binary search is used. idx is first reset to 0..0; false is returned for a
     * bad tag, Start > End, a total not above End, or no match.
     */
    public boolean searchTrendIndex(int type, int tag, int value, Index idx, int Start, int End) {
        boolean Ret = false;
        int total;
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        String path;
        boolean storageStatus;
        idx.end = 0;
        idx.start = 0;
        if((tag < TIME_TAG_YEAR) || (tag > TIME_TAG_SECOND))
            return Ret;
        if(Start > End)
            return Ret;

        path = getTrendPath(type);
        storageStatus = getStorageStatus();
        try {
            if( storageStatus ) {
                RandomAccessFile trend = new RandomAccessFile(path, "r");
                trend.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidTrendFile(ind, type) ) {
                    total =  TypeCast.Byte2UInt(trend.readByte()) << 8;
                    total += TypeCast.Byte2UInt(trend.readByte());

                    // End must be a stored position, that is, below the total.
                    if(total > End) {
                        byte[] firstdata;
                        firstdata = new byte[RECORD_STANDARD_LEN];
                        Time t = new Time();
                        for(int index_start = Start, index_end = End, index_mid;index_start <= index_end;) {
                            int res;
                            index_mid = (index_start+index_end)/2;
                            trend.seek(getTrendSeek(index_mid));
                            trend.read(firstdata, 0, RECORD_STANDARD_LEN);
                            t = getTime(firstdata);
                            res = compareByTag(tag, t, value);
                            //After find in value in trend range, then find start-index and end-index of trend in trend range
                            if(res == 0){
                                // Lower bound: search index_start..mid and move left on each
                                // match, so end+1 ends on the first matching entry.
                                int start = index_start;
                                int end = index_mid;
                                while(start <= end){
                                    int mid = (start+end)/2;
                                    trend.seek(getTrendSeek(mid));
                                    trend.read(firstdata, 0, RECORD_STANDARD_LEN);
                                    t = getTime(firstdata);
                                    res = compareByTag(tag, t, value);
                                    if(res == 0)
                                        end = mid-1;
                                    else
                                        start = mid+1;
                                }
                                idx.start = end+1;
                                // Upper bound: search mid..index_end and move right on each match,
                                // so start-1 ends on the last match. Example: months {0,0,1,1,1,2}
                                // at positions 0-5, searched for 1, give idx 2..4.
                                start = index_mid;
                                end = index_end;
                                while(start <= end){
                                    int mid = (start+end)/2;
                                    trend.seek(getTrendSeek(mid));
                                    trend.read(firstdata, 0, RECORD_STANDARD_LEN);
                                    t = getTime(firstdata);
                                    res = compareByTag(tag, t, value);
                                    if(res == 0)
                                        start = mid+1;
                                    else
                                        end = mid-1;
                                }
                                idx.end = start-1;
                                Ret = true;
                                break;
                            }
                            else if(res == -1) {
                                // A field smaller than value means the matching entries lie later
                                // in the range.
                                index_start = index_mid+1;
                            }
                            else{
                                index_end = index_mid-1;
                            }
                        }
                    }
                }
                trend.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Ret;
    }

    /**
     * Copies records consecutive trend entries, starting at position start, into blockData, which
     * must be exactly records*18 bytes long. The first and the last wanted entry must both be
     * below the stored total.
     */
    public boolean readTrendBlock(int type, int start, byte[] blockData, int records) {
        boolean ret = false;

        if( blockData.length != records * RECORD_STANDARD_LEN )
            return ret;

        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        String path = getTrendPath(type);
        boolean storageStatus = getStorageStatus();
        int total = 0;

        try {
            if( storageStatus ) {
                ind = new byte[FILE_CHECK_CHARACTOR_LEN];
                FileInputStream fin = new FileInputStream(path);
                fin.read(ind);
                if( checkValidTrendFile(ind, type) ) {
                    // FileInputStream.read returns the byte as 0-255, so the total is built from
                    // unsigned bytes without TypeCast.
                    total =  fin.read() << 8;
                    total += fin.read();
                    if( ( start < total )&&( start+records-1 < total ) ) {
                        long skipcnt = 0;
                        // Skips the two zero bytes after the total plus start entries, looping
                        // because skip may skip fewer bytes than asked. For example, start 2 skips
                        // 38 bytes and reaches byte 50, which is entry 2.
                        while( skipcnt < (start * RECORD_STANDARD_LEN + FIRSTTRENDIND_LEN) )
                            skipcnt += fin.skip( start * RECORD_STANDARD_LEN + FIRSTTRENDIND_LEN - skipcnt);
                        fin.read( blockData );
                        ret = true;
                    }
                }
                fin.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // Header: 12 blank bytes, version {0,1,1}, device code {7,1,4},
    // then year-2000, month (1~12), day, hour, minute, second
    public String getCustomerTrendBinFile(int dataType, Time t){
        // Creates or truncates <type folder>/TrendBin/<time>.bin and writes the 24-byte header.
        // Returns the path for saveCustomerTrendBinFile, or null when storage is unmounted or the
        // file cannot be opened, for example when TrendBin does not exist.
        String path = getTypeDir(dataType)+"/TrendBin/"+t.format2445()+".bin";
        boolean storageStatus = getStorageStatus();
        if( storageStatus ) {
            try {
                FileOutputStream bin = new FileOutputStream(path);
                byte[] ind;
                if(bin != null){
                    ind = new byte[]{0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20,0x20};
                    bin.write(ind);
                }
                ind = new byte[3];
                ind[1] = 1;
                ind[2] = 1;
                bin.write(ind);
                bin.write(7);
                bin.write(1);
                bin.write(4);
                bin.write(new byte[]{(byte)(t.year-2000),(byte)(t.month+1),(byte)t.monthDay,(byte)t.hour,(byte)t.minute,(byte)t.second});
                bin.flush();
                bin.close();
                return path;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Appends data at the end of the file at Path, after the header written by
     * getCustomerTrendBinFile. A missing file is created empty, with no header.
     */
    public void saveCustomerTrendBinFile(String Path, byte[] data){
        boolean storageStatus = getStorageStatus();
        if( storageStatus ) {
            try {
                RandomAccessFile  trend = new RandomAccessFile(Path, "rw");
                long len = trend.length();
                trend.seek(len);
                trend.write(data);
                trend.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads trend entry opIndex, counted from the first entry saved, when it is below the stored
     * total.
     */
    public boolean readTrend(int type, int opIndex, byte[] data, int srcOffset) {
        byte[] ind = new byte[FILE_CHECK_CHARACTOR_LEN];
        String path = getTrendPath(type);
        boolean storageStatus = getStorageStatus();
        int total = 0;
        boolean IsValid = false;

        boolean ret = false;

        try {
            if( storageStatus ) {
                RandomAccessFile trend = new RandomAccessFile(path, "r");
                trend.read(ind, 0, FILE_CHECK_CHARACTOR_LEN);
                if( checkValidTrendFile(ind, type) )
                    IsValid = true;
                if( IsValid ) {
                    total =  TypeCast.Byte2UInt(trend.readByte()) << 8;
                    total += TypeCast.Byte2UInt(trend.readByte());
                    if( opIndex < total ) {
                        trend.seek( getTrendSeek(opIndex) );
                        trend.read(data,srcOffset,RECORD_STANDARD_LEN);
                        ret = true;
                    }
                }
                trend.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Writes the 18-byte header at the start of a waveform file, creating the file if needed and
     * keeping any sample bytes after the header. writeSample appends only when the file length
     * equals the header count plus 18, so the count bytes of a new file's header must be 0.
     */
    public boolean writeHeader(String path, byte[] header, int srcOffset){
        boolean ret = false;
        if( getStorageStatus() ) {
            try {
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "rw");
                EcgRecord.write(header, srcOffset, RECORD_STANDARD_LEN);
                EcgRecord.close();
                ret = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    // Sets the uploaded flag in the header of a waveform record file
    public boolean setRecordUploaded(String path, boolean uploaded){
        // Reads the header, sets its last byte with pushUploadedBytes and writes it back at byte
        // 0; the samples are not touched. A missing file is created and given an all-zero header
        // with only that byte set.
        byte[] header = new byte[RECORD_STANDARD_LEN];
        boolean ret = false;
        if( getStorageStatus() ) {
            try {
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "rw");
                EcgRecord.read(header, 0, RECORD_STANDARD_LEN);
                pushUploadedBytes(header, uploaded);
                EcgRecord.seek(0);
                EcgRecord.write(header, 0, RECORD_STANDARD_LEN);
                EcgRecord.close();
                ret = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Appends length sample bytes and raises the header count by the same number, but only when
     * the file length equals count + 18, meaning the header and samples agree. Example: count 500
     * and file length 518 with 250 new bytes give count 750 and length 768. The count is kept in
     * two bytes by pushSampleCnt.
     */
    public boolean writeSample(String path, byte[] sample, int srcOffset, int length){
        boolean ret = false;
        if(getStorageStatus()){
            try {
                byte[] header = new byte[RECORD_STANDARD_LEN];
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "rw");
                long curLength = EcgRecord.length();
                if(curLength >= RECORD_STANDARD_LEN){
                    EcgRecord.read(header, 0, RECORD_STANDARD_LEN);
                    int total = (int)getValue(ECG_STOTAL, header);
                    if(curLength == total + RECORD_STANDARD_LEN){
                        total += length;                                    //Record Waveform record count
                        EcgRecord.seek(curLength);
                        EcgRecord.write(sample, srcOffset, length);
                        // The header is rewritten after the samples. If that write fails, the file
                        // becomes longer than the count says, and later appends and reads are
                        // refused.
                        EcgRecord.seek(0);
                        pushSampleCnt(total,header);
                        EcgRecord.write(header, 0, RECORD_STANDARD_LEN);
                        ret = true;
                    }
                }
                EcgRecord.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns the count stored in the header, or 0 when the file is shorter than a header or
     * cannot be read. It does not compare the count with the file length.
     */
    public int getWaveSampleTotal(String path){
        int total = 0;
        if(getStorageStatus()){
            try {
                byte[] header = new byte[RECORD_STANDARD_LEN];
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "r");
                if(EcgRecord.length() >= RECORD_STANDARD_LEN){
                    EcgRecord.read(header, 0, RECORD_STANDARD_LEN);
                    total = (int)getValue(ECG_STOTAL, header);
                }
                EcgRecord.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Copies the first 18 bytes without checking the file length; true means the file opened, not
     * that all 18 bytes were read.
     */
    public boolean readWaveHeader(String path, byte[] header, int srcOffset){
        boolean ret = false;
        if( getStorageStatus() ) {
            try {
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "r");
                EcgRecord.read(header, srcOffset, RECORD_STANDARD_LEN);
                EcgRecord.close();
                ret = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Reads into dec starting at its index 0.
     */
    public boolean readWaveSample(String path, byte[] dec, int srcOffset, int length){
        return readWaveSample(path,dec,0,srcOffset,length);
    }

    /**
     * srcOffset counts bytes after the header. The read is allowed only when the header count
     * matches the file length and srcOffset + length does not exceed the count. Example: count 750
     * allows srcOffset 700 with length 50, which reads file bytes 718-767.
     */
    public boolean readWaveSample(String path, byte[] dec,int decOffset, int srcOffset, int length){
        boolean ret = false;
        if(getStorageStatus()){
            try {
                byte[] header = new byte[RECORD_STANDARD_LEN];
                RandomAccessFile EcgRecord = new RandomAccessFile(path, "r");
                long curLength = EcgRecord.length();
                if(curLength >= RECORD_STANDARD_LEN){
                    EcgRecord.read(header, 0, RECORD_STANDARD_LEN);
                    int total = (int)getValue(ECG_STOTAL, header);
                    if( (curLength == total + RECORD_STANDARD_LEN) &&
                        ( total >= srcOffset+length) ){
                        EcgRecord.seek(RECORD_STANDARD_LEN+srcOffset);
                        int readLen = EcgRecord.read(dec, decOffset, length);
                        CysaRenLog.d("RecordUploaded", "readLen=" + readLen);
                        ret = true;
                    }

                }
                EcgRecord.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Packs the time into record bytes 0-6: the year's high and low bytes, then Time's 0-based
     * month, the day, hour, minute and second. Byte 7 is not written, and getTime reverses this
     * layout.
     */
    public void pushDTBytes(Time t, byte[] record){
        record[0] =  (byte)(t.year>>8);
        record[1] =  (byte)(t.year);
        record[2] =  (byte)(t.month);
        record[3] =  (byte)(t.monthDay);
        record[4] =  (byte)(t.hour);
        record[5] =  (byte)(t.minute);
        record[6] =  (byte)(t.second);
    }

    /**
     * Stores a 16-bit count in record bytes 8-9, the first payload bytes, where ECG_STOTAL reads
     * it back. Values above 65535 keep only their low 16 bits.
     */
    public void pushSampleCnt(int cnt, byte[]record){
        record[8] = (byte)(cnt >> 8);
        record[9] = (byte)(cnt);
    }

    /**
     * Rate goes to record byte 10 and status to byte 11, read back by ECG_RATE and ECG_STATUS.
     */
    public void pushEcgResult(byte rate, byte status, byte[] record){
        record[RECORD_BYTES_START + 2] = rate;
        record[RECORD_BYTES_START + 3] = status;
    }

    /**
     * Record byte 12, read back by ECG_VALID as 1 or 0.
     */
    public void pushSampleValid(boolean valid, byte[]record){
        record[RECORD_BYTES_START + 4] = (byte)((valid)?1:0);
    }
    //血氧
    public void pushBoxResult(byte SpO2, byte pulserate, float temp, byte[] record) {
        // SpO2 and pulse go to bytes 10-11, and the temperature's float bits to bytes 12-15;
        // BOX_OXGEN, BOX_PULSE and BOX_TEMP read them back.
        record[RECORD_BYTES_START + 2] = SpO2;
        record[RECORD_BYTES_START + 3] = pulserate;
        byte[] tmp = TypeCast.intTo4Bytes(Float.floatToIntBits(temp));
        record[RECORD_BYTES_START + 4] = tmp[0];
        record[RECORD_BYTES_START + 5] = tmp[1];
        record[RECORD_BYTES_START + 6] = tmp[2];
        record[RECORD_BYTES_START + 7] = tmp[3];
    }
    //BMI
    public void pushBMIRecord(int H,float W,float B,byte[] record){
        // Height goes in bytes 8-9, weight times 10 in bytes 10-11 and BMI times 100 in bytes
        // 12-13. Each scaled value is cut to an int, so further decimals are dropped: a weight of
        // 70.25 is stored as 702 and read back by BMI_WEIGHT as 70.2.
        record[RECORD_BYTES_START + 0] = (byte)(H >> 8);
        record[RECORD_BYTES_START + 1] = (byte)(H);
        int intW = (int)(W * 10);
        record[RECORD_BYTES_START + 2] = (byte)(intW >> 8);
        record[RECORD_BYTES_START + 3] = (byte)(intW);
        int intB = (int)(B * 100);
        record[RECORD_BYTES_START + 4] = (byte)(intB >> 8);
        record[RECORD_BYTES_START + 5] = (byte)(intB);
    }

    /**
     * Copies at most 10 bytes from result into the payload starting at byte 8. Those bytes include
     * 16-17, so call pushTestCondition and pushUploadedBytes after this when they are needed.
     */
    public void pushRecordBytes(byte[] record, byte[] result, int offset, int length){
        if(length > RECORD_BYTES_LEN)
            length = RECORD_BYTES_LEN;
        for( int i=0;i<length;i++ )
            record[RECORD_BYTES_START + i] = result[offset + i];
    }

    /**
     * Record byte 16, read back with TEST_CONDITION.
     */
    public void pushTestCondition(int tc, byte[]record){
        record[RECORD_STANDARD_LEN - 2] = (byte)(tc);
    }

    /**
     * Record byte 17, the last byte, read back with RECORD_UPLOADED; the boolean form stores 1 or
     * 0.
     */
    public void pushUploadedBytes(byte[] record, int uploaded){
        record[RECORD_STANDARD_LEN - 1] = (byte)(uploaded);
    }
    public void pushUploadedBytes(byte[] record, boolean uploaded){
        pushUploadedBytes(record, (uploaded)?1:0);
    }

    /**
     * Decodes the time written by pushDTBytes at offset and leaves the month 0-based, as in Time.
     * Returns null for a null record or one that fails the length check.
     */
    public Time getTime(byte[] record, int offset) {
        Time t = null;
        if(record == null || offset + DT_BYTES_LEN - 1 > record.length)
            t = null;
        else{
            t = new Time();
            t.year = ( TypeCast.Byte2UInt(record[offset]) << 8)+
                        TypeCast.Byte2UInt(record[offset+1]);
            t.month = TypeCast.Byte2UInt(record[offset+2]);
            t.monthDay = TypeCast.Byte2UInt(record[offset+3]);
            t.hour = TypeCast.Byte2UInt(record[offset+4]);
            t.minute = TypeCast.Byte2UInt(record[offset+5]);
            t.second = TypeCast.Byte2UInt(record[offset+6]);
        }
        return t;
    }

    /**
     * Same decoding at offset 0, without a null check; searchTrendIndex uses it on each trend
     * entry it reads.
     */
    public Time getTime(byte[] record) {
        Time t = null;
        if(record.length < DT_BYTES_LEN - 1)
            t = null;
        else{
            t = new Time();
            t.year = ( TypeCast.Byte2UInt(record[0]) << 8)+
                        TypeCast.Byte2UInt(record[1]);
            t.month = TypeCast.Byte2UInt(record[2]);
            t.monthDay = TypeCast.Byte2UInt(record[3]);
            t.hour = TypeCast.Byte2UInt(record[4]);
            t.minute = TypeCast.Byte2UInt(record[5]);
            t.second = TypeCast.Byte2UInt(record[6]);
        }
        return t;
    }

    //取得某一區域數值
    public float getValue(byte valueType, byte[] record, int offset){
        // Decodes one field, chosen by valueType, from the 18-byte record starting at offset: date
        // in bytes 0-6, payload from byte 8. Two-byte values are big-endian except TMP_TMP, and
        // some are scaled: glucose and temperature divided by 10, BMI weight by 10 and BMI by 100.
        // Unknown selectors, including DATE_WEEK, and a null record give 0.
        float valFloat = 0;

        if(record == null)
            return 0;
        switch(valueType){
            // Date part 0~5
            case DATE_Y:
                valFloat = (TypeCast.Byte2UInt(record[offset+0]) << 8) +    //8~16bits
                            TypeCast.Byte2UInt(record[offset+1]);           //1~8bits
                break;
            case DATE_M:
                valFloat = TypeCast.Byte2UInt(record[offset+2]) + 1;        //0~11月，轉為1~12
                break;
            case DATE_D:
                valFloat = TypeCast.Byte2UInt(record[offset+3]);
                break;
            case TIME_H:
                valFloat = TypeCast.Byte2UInt(record[offset+4]);
                break;
            case TIME_M:
                valFloat = TypeCast.Byte2UInt(record[offset+5]);
                break;
            case TIME_S:
                valFloat = TypeCast.Byte2UInt(record[offset+6]);
                break;
            // BPM
            case BPM_SBP:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]);
                break;
            case BPM_DBP:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+2]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+3]);
                break;
            case BPM_PULSE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+4]);
                break;
            case BPM_IRRE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+5]);
                break;
            case BPM_CUR_IRRE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+3]);
                break;
            case BPM_CUR_PULSE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+2]);
                break;
            case BPM_CUR_P:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]);
                break;
            case BPM_ERR_CODE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]);
                break;
            // BGM
            case BGM_GLUCOSE:
                // Example: bytes 0x04 0x1A give 1050, returned as 105.0.
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]);
                valFloat = valFloat/10;
                break;
            case BGM_TIME_RE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]);
                break;
            case  BGM_BOXCODE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]);
                break;
            // BOX
            case  BOX_OXGEN:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+2]);
                break;
            case  BOX_PULSE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+3]);
                break;
            case  BOX_TEMP:
                // Turns the four bytes written by pushBoxResult back into the float's bit pattern.
                valFloat = Float.intBitsToFloat(TypeCast.byteToInt(record, offset+RECORD_BYTES_START+4));
                break;
            // TEMP
            case  TMP_TMP:
                // Temperature is stored low byte first: bytes 0x6D 0x01 give 0x016D = 365,
                // returned as 36.5.
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]);
                valFloat = valFloat/10;
                break;
            // ECG
            case  ECG_RATE:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+2]);
                break;
            case  ECG_RESULT:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]);
                break;
            case  ECG_STATUS:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+3]);
                break;
            case  ECG_STOTAL:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]);
                break;
            case  ECG_VALID:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+4]);
                break;
            case BMI_HEIGHT:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+0]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+1]);
                break;
            case BMI_WEIGHT:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+2]) << 8)+
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+3]);
                valFloat = valFloat/10;
                break;
            case BMI_BMI:
                valFloat = (TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+4]) << 8) +
                            TypeCast.Byte2UInt(record[offset+RECORD_BYTES_START+5]);
                valFloat = valFloat/100;
                break;
            case  TEST_CONDITION:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_STANDARD_LEN-2]);
                break;
            case  RECORD_UPLOADED:
                valFloat = TypeCast.Byte2UInt(record[offset+RECORD_STANDARD_LEN-1]);
                break;
            default:
                valFloat = 0;
                break;
        }
        return valFloat;
    }

    public float getValue(byte valueType, byte[] record){
        return getValue(valueType,record,0);
    }


    //跟著APP本地檔案
    public void setAgreement(Context context) {
        // Writes a one-byte file, agree.dat, in app-private storage holding 1 and replaces any
        // earlier content; errors are only printed.
        try {
            FileOutputStream fout = context.openFileOutput("agree.dat",Context.MODE_PRIVATE);
            if( fout != null ) {
                byte[] dec = new byte[1];
                dec[0] = 0x01;
                fout.write(dec);
                fout.flush();
                fout.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //跟著APP本地檔案
    public boolean getAgreement(Context context) {
        // True only when agree.dat exists and its first byte is 1; a missing file counts as not
        // agreed.
        boolean ret = false;
        int agree = 0;
        try {
            FileInputStream fin = context.openFileInput("agree.dat");
            if( fin != null ) {
                if( fin.available() > 0 )
                    agree = fin.read();
                fin.close();
                if(agree == 1)
                    ret = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Holds one trend frame: date and time strings, a flag saying whether it carries a time tag,
     * and the values. clearTimeTag nulls the strings but leaves hasTimetag unchanged, and
     * getTrendData returns the array itself.
     */
    public class TrendFrame {
        private String Date;
        private String Time;
        private boolean IsLeadingTime;
        private float[][] Trend;
        public TrendFrame(String date, String time, boolean leading, float[][] trend) {
            Date = date;
            Time = time;
            IsLeadingTime = leading;
            Trend = trend;
        }
        public boolean hasTimetag() {
            return IsLeadingTime;
        }
        public String getDate() {
            return Date;
        }
        public String getTime() {
            return Time;
        }
        public void clearTimeTag() {
            Date = null;
            Time = null;
        }
        public float[][] getTrendData() {
            return Trend;
        }
    };
}

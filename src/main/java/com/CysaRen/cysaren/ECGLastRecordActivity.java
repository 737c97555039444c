/*
 * Shows the newest ECG records from the record directory in a table with test time, heart rate,
 * analysis status and an upload indicator, and lets the user send a chosen record to the upload
 * service. updateLastRecord builds a header row and five data rows once, then on each call lists
 * the directory, sorts the file names, reads each chosen file's header and rewrites the cells.
 * Record-change and upload-success callbacks only post messages to mHandler, which reruns
 * updateLastRecord on the handler's thread. A click on a data row looks up its path in
 * lastRecordsPaths, asks for confirmation and then starts the upload.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ECGLastRecordActivity extends Activity implements OnRecordChanged,OnDataUploadResponse,OnTableCellClickListener{

	private DataManager mDataManager;
	/**
	 * Used for the directory lookup and the upload request, and to drop change and upload
	 * callbacks for other record types.
	 */
	private final static int myDataType = DataManager.MEDICARE_DATA_TYPE_ECG;
	private RecordUploaded mRecordUploaded;
	/**
	 * Cleared in onResume and set in onPause; showToast shows nothing while it is true.
	 */
	private boolean isPause;
	
	/**
	 * Number of data rows; row 0 is the header, so data row i sits at mTableRows index i+1.
	 */
	private static final int LAST_RECORD_NUM = 5;
	/**
	 * Column indices into each row's cells; they must match the order in which updateLastRecord
	 * adds the cells.
	 */
	private static final int LAST_RECORD_TESTTIME_COL = 0;
	private static final int LAST_RECORD_HEARTRATE_COL = 1;
	private static final int LAST_RECORD_STATUS_COL = 2;
	private static final int LAST_RECORD_TABLE_BTN_COL = 3;
	private CusTableLayout mTableLayout;
	/**
	 * Null until the first updateLastRecord, which uses that null to build the rows and attach a
	 * new TableChild.
	 */
	private List<TableRowCells> mTableRows;
	
	/**
	 * onClick ignores clicks while this is true.
	 */
	private boolean tableLoading = false;	

	/**
	 * Created during construction, so it runs its messages on the activity's thread; both message
	 * kinds lead to the same full table refresh, and the arg1 set on upload success is not read.
	 */
	private Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg) 
    	{
    		switch(msg.what)
    		{
    		case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
    				updateLastRecord();
				break;
			case MainActivity.RECORD_CHANGE_HANDLE_MSG:
					updateLastRecord();
				break;
    		}
    	}
    	
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mDataManager = DataManager.getInstance(this);
		mRecordUploaded = RecordUploaded.getInstance(this);

		setContentView(R.layout.activity_ecglastrecord);
		setTitle(R.string.app_deviceTypeECG);

		mTableLayout = (CusTableLayout) findViewById(R.id.tabLastRecords);
		// Forces updateLastRecord to build the rows instead of refreshing.
		mTableRows = null;
		updateLastRecord();
		
		// Registered after the first fill, so change callbacks only ever trigger refreshes of a
		// table that already exists.
		mDataManager.RegisteRecordChangedHandler(this);
	}
	
	@Override
	public void onResume() 
	{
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
	public void onDestroy()
	{
		// Stops change callbacks into this activity and closes any open confirmation dialog before
		// the window goes away.
		mDataManager.UnregisteRecordChangedHandler(this);
		if(dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}
	
	
	/**
	 * Rebuilds the table from the record files on every call, reusing the same row and cell
	 * objects so a later call only needs Refresh.
	 */
	protected void updateLastRecord()
	{
		tableLoading = true;
		boolean uninit = false;
		final int colorWhite = ECGLastRecordActivity.this.getResources().getColor(R.color.White);
		final int colorBlack = ECGLastRecordActivity.this.getResources().getColor(R.color.Black);
		final int colorBlue = ECGLastRecordActivity.this.getResources().getColor(R.color.Blue);
		final int colorRed = ECGLastRecordActivity.this.getResources().getColor(R.color.Red);
		
		// First call: a header of four text labels, then five rows of three text cells and one
		// button cell.
		if(mTableRows==null)
		{
			uninit = true;
			mTableRows = new ArrayList<TableRowCells>();

			List<TableCell> mCells = new ArrayList<TableCell>();
			mCells.add(new TableCell(TableCell.STRING,R.string.app_testTime,null,colorBlack,null));
			mCells.add(new TableCell(TableCell.STRING,R.string.app_heartRate,null,colorBlack,null));
			mCells.add(new TableCell(TableCell.STRING,R.string.app_status,null,colorBlack,null));
			mCells.add(new TableCell(TableCell.STRING,R.string.pt_upload,null,colorBlack,null));
			mTableRows.add(new TableRowCells(mCells));
	
	
			for(int i=0;i<LAST_RECORD_NUM;i++)
			{
				List<TableCell> mCells1 = new ArrayList<TableCell>();
				mCells1.add(new TableCell(TableCell.STRING));
				mCells1.add(new TableCell(TableCell.STRING));
				mCells1.add(new TableCell(TableCell.STRING));
				mCells1.add(new TableCell(TableCell.BUTTON));
				mTableRows.add(new TableRowCells(mCells1));
			}
		}
		

		//get last records path name
		List<String> tmplist = new ArrayList<String>();		
		String dirPath = mDataManager.getRecordDir(myDataType);
        File userdir = new File(dirPath);
        FileFilter filter = null;
        // A null filter makes listFiles return every entry; only regular files are kept below.
        File[] files=userdir.listFiles(filter);		
        for(int i=0;i<files.length;i++)
        {
            if(files[i].isFile()) 
            {
            	tmplist.add(files[i].getName());
            }
        }
        // Names sort ascending and the loop reads from the end, so the largest names are shown
        // first; with 7 files, index runs 6, 5, 4, 3, 2.
        Collections.sort(tmplist);
        
        List<String> newLastRecordsPaths = new ArrayList<String>();
        newLastRecordsPaths.clear();
        int i=0,total = tmplist.size(),index=tmplist.size()-1;		
		for(i=0;i<LAST_RECORD_NUM && i < total;i++,index--)
		{
			// Header buffer filled from offset 0 by readWaveHeader, then read field by field with
			// getValue.
			byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
			final String filaName = tmplist.get(index);
			final String filePath = dirPath + "/" + filaName;
			newLastRecordsPaths.add(filePath);

			mDataManager.readWaveHeader(filePath,record,0);

			// header fields DATE_Y..TIME_S: year, month, date, hour, minute, second
			final String testTime = String.format("%04d-%02d-%02d %02d:%02d:%02d", 
					((int)mDataManager.getValue(DataManager.DATE_Y,record)),
					((int)mDataManager.getValue(DataManager.DATE_M,record)),
					((int)mDataManager.getValue(DataManager.DATE_D,record)),
					((int)mDataManager.getValue(DataManager.TIME_H,record)),
					((int)mDataManager.getValue(DataManager.TIME_M,record)),
					((int)mDataManager.getValue(DataManager.TIME_S,record)));
			
			// ECG_RATE: pulse rate, ECG_STATUS: analyse result, RECORD_UPLOADED: upload status
			final String hr = "" + (int)mDataManager.getValue(DataManager.ECG_RATE, record);
			final String status = getString(TypeCast.ecgStatus2StrId((int)mDataManager.getValue(DataManager.ECG_STATUS, record)));
			final boolean uploaded = mDataManager.getValue(DataManager.RECORD_UPLOADED, record) > 0;			
			
			mTableRows.get(i+1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0,testTime,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_HEARTRATE_COL).setContent(0,hr,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_STATUS_COL).setContent(0,status,colorBlack,null);
			// The activity is the button's click listener; blue text marks an uploaded record, red
			// text one not yet uploaded.
			if(uploaded)
			{
				mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_uploadedInd,null,colorBlue,ECGLastRecordActivity.this);
			}
			else
			{
				mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(R.string.pt_unUploadedInd,null,colorRed,ECGLastRecordActivity.this);
			}
		}
		// Replaced as a whole after the loop, so entry k is always the file shown in data row k+1.
		lastRecordsPaths = newLastRecordsPaths;
		// Blanks rows without a file: with total 2, i runs 2 to 4 and clears table rows 3 to 5,
		// and their button cells get no listener; with 5 or more files this loop does not run.
		for(i=total;i<LAST_RECORD_NUM;i++)
		{
			mTableRows.get(i+1).getCell(LAST_RECORD_TESTTIME_COL).setContent(0,null,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_HEARTRATE_COL).setContent(0,null,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_STATUS_COL).setContent(0,null,colorBlack,null);
			mTableRows.get(i+1).getCell(LAST_RECORD_TABLE_BTN_COL).setContent(0,null,colorBlue,null);
		}
		mTableLayout.setStretchAllColumns(true);
		
		// Without a registered active user the upload column is collapsed and hidden.
		boolean uploadAllow = mDataManager.getActivieUserRegisted();
		mTableLayout.setColumnCollapsed(LAST_RECORD_TABLE_BTN_COL,!uploadAllow);	
		
		// The first call attaches a new TableChild; later calls only refresh it, since the cells
		// were changed in place.
		if(uninit == true)
		{
			mTableLayout.setChild(new TableChild(this,mTableLayout,mTableRows,colorBlack,colorWhite));
		}
		else
		{
			mTableLayout.getChild().Refresh();
		}
		tableLoading = false;
	}
	
	/**
	 * The open confirmation dialog, kept so a new one replaces it and onDestroy can dismiss it.
	 */
	private Dialog dialog = null;
	
	
	/**
	 * Path read by the OK listener when it fires, set just before the dialog is shown.
	 */
	private String confirmPath = null;
	private void CurrentRecordUpload(String recordPath)
	{
		
		// Index -1 and the active account are passed; this activity receives the response
		// callbacks, and the toast reports whether the request was accepted.
		final boolean uploadStarted = mRecordUploaded.RecordPost(myDataType,-1,mDataManager.getActiveUserAccount(),recordPath,this);
		if(uploadStarted)
			showToast(R.string.pt_uploadStart);
		else
			showToast(R.string.pt_uploadReject);
	}
	
	/**
	 * Replaces any open dialog; OK dismisses it and uploads confirmPath, Cancel only dismisses it.
	 */
	private void CurrentRecordUploadNotice(int msgId,int okID,int cancelID,String recordPath)
	{			
		if(dialog!=null)
			dialog.dismiss();
		
		confirmPath = recordPath;
		dialog = ConfirmDialog.getInstance().ShowDialog(this, msgId, okID, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(dialog != null)
				{			
					dialog.dismiss();
					CurrentRecordUpload(confirmPath);
				}
			}		
		}, cancelID, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(dialog != null)
				{
					dialog.dismiss();
				}				
			}			
		});
	}
	
	@Override
	public void onChanged(int changeType, int recordType, String recordPath,int recordIdx) 
	{
		// Change type, path and index are ignored; any change to an ECG record refreshes the whole
		// table.
		if(recordType == myDataType)
		{
			mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG).sendToTarget();
		}
	}

	@Override
	public void onSuccessed(String response, int dataType, int recordIdx,String recordPath) 
	{
		// Posts a refresh so the uploaded record's indicator turns blue.
		if(dataType == myDataType)
		{
			Message msg = mHandler.obtainMessage();
			msg.what = MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
			msg.arg1 = recordIdx;
			msg.sendToTarget();
		}
		
	}

	@Override
	public void onFailed(int dataType, int recordIdx,String recordPath) 
	{
		
	}

	@Override
	public void onException(Exception e, int dataType, int recordIdx,String recordPath) 
	{
		
	}

	@Override
	public void onTimeOut(int dataType, int recordIdx,String recordPath) 
	{
		
	}
	
	private List<String> lastRecordsPaths;
	@Override
	public void onClick(View v, int row, int col) 
	{
		if(!tableLoading)
		{
			// Row r maps to path r-1 because row 0 is the header; rows past the list of shown
			// paths are ignored.
			if(lastRecordsPaths != null && row-1<lastRecordsPaths.size())
			{
				final String path = lastRecordsPaths.get(row-1);
				
				// The header is read again so the message fits the current state: a flag of
				// exactly 0 asks for a first upload, anything else for an upload again.
				int uploadConfirm = R.string.pt_uploadAgainConfirm;
				byte[] record = new byte[DataManager.RECORD_STANDARD_LEN];
				mDataManager.readWaveHeader(path,record,0);
				if(mDataManager.getValue(DataManager.RECORD_UPLOADED, record) == 0.0f)
					uploadConfirm = R.string.pt_uploadConfirm;
				
				CurrentRecordUploadNotice(uploadConfirm, R.string.app_ok, R.string.app_cancel,path);
			}
		}
	}
	
	
	/**
	 * One toast is reused, so a new message replaces the shown text instead of stacking another
	 * toast.
	 */
	private Toast mToast;
	private void showToast(int strId)
	{
		showToast(getString(strId));
	}
	
	
	private void showToast(String str)
	{
		if(!isPause){
			if(mToast==null){
				// Created on first use and placed from the top at half of the screen height minus
				// the toast view's height.
				mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
				DisplayMetrics dm = new DisplayMetrics();
		        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		        int y = (dm.heightPixels-mToast.getView().getHeight())/2;
		        mToast.setGravity(Gravity.TOP, 0, y);
			}
			else{
				mToast.setText(str);
			}
			mToast.show();
		}
	}
	
	private void cancelToast(){
		if(mToast!=null){
			mToast.cancel();
		}
	}
}

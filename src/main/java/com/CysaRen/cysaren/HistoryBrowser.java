/*
 * Shows the stored measurement history for one data type, chosen by the "DataType" intent extra,
 * as a list with an uploaded marker on each row, and lets the user view, upload or delete a record
 * through a long-press context menu. ECG, BOX and BOXSPOT records are separate files in dirPath,
 * listed by file name; the other types are indexed records in DataManager, listed by their
 * formatted time. mlist holds the row labels and uploaded holds the markers, and the two stay
 * index-aligned. Later changes come from DataManager and the uploader as listener callbacks, which
 * post messages to mHandler, and mHandler edits both lists and refreshes the adapter. A long click
 * records the chosen row in optionIndex, and for file types also its name in RecordPath, before
 * the context menu reads them.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryBrowser extends Activity implements AdapterView.OnItemLongClickListener, View.OnCreateContextMenuListener
{   
	private static final String TAG = " HistoryBrowser";
	public static final String RECORD_PATH_KEY = "recordPath";
	public static final int RECORD_UPLOAD_SUCC_HANDLE = 1;

	/**
	 * Row labels: file names for the file-based types, formatted record times for the indexed
	 * types. Every insert or removal must be matched at the same index in uploaded, because
	 * getView reads both lists by position.
	 */
	private List<String> mlist = new ArrayList<String>();
    private List<Boolean> uploaded;
    private HistoryListAdapter mAdapter;
    private ListView mLstHistory = null;
    private DataManager mDataManager = null;
    /**
     * Taken from the intent in onCreate. It picks the storage model (files or indexed records),
     * the title, and which change and upload callbacks this screen acts on.
     */
    private int dataType;
    private String dirPath;
    private String recordFullPath;
    /**
     * File name of the row last long-pressed, used only by the file-based types. It is reset to ""
     * when that file or all records are deleted, and the view, delete and upload actions then
     * build dirPath + "/" + RecordPath from it.
     */
    private String RecordPath;
    /**
     * Position of the row last long-pressed. The context menu, view, upload and delete actions all
     * read it, so the change handler shifts it whenever rows are inserted or removed ahead of it.
     */
    private int optionIndex;
    private boolean mInitFlag = false;
    private boolean registed = false;
    private RecordUploaded mRecordUploaded;
    private String activeUser;
    private Toast mToast;
    
    /**
     * Broadcast sent by the "view" menu action. It carries EXTRA_DATATYPE, plus EXTRA_FILENAME for
     * the file-based types or EXTRA_ITEMINDEX and EXTRA_ITEMNAME for the indexed types.
     */
    public static final String  ACTION_SELECTED = "com.CysaRen.cysaren.HistoryBrowser.ACTION_SELECTED";
	public static final String  ACTION_DELETED = "com.CysaRen.cysaren.HistoryBrowser.ACTION_DELETED";
	public static final String EXTRA_DATATYPE = "com.CysaRen.cysaren.HistoryBrowser.EXTRA_DATATYPE";
	public static final String EXTRA_ITEMNAME = "com.CysaRen.cysaren.HistoryBrowser.EXTRA_ITEMNAME";
	public static final String EXTRA_ITEMINDEX = "com.CysaRen.cysaren.HistoryBrowser.ITEMINDEX";
	public static final String EXTRA_FILENAME = "com.CysaRen.cysaren.HistoryBrowser.FILENAME";

	 /**
	  * Both lists change only here, on the thread that created the activity. The listener objects
	  * below only post messages, so they can be called from any thread. MainActivity.RECORD_CHANGE_HANDLE_MSG carries a
	  * record-list change and MainActivity.RECORD_UPLOAD_SUCC_HANDLE an upload success; these must match the ones the
	  * listeners send.
	  */
	 private Handler mHandler = new Handler()
	 {
	        public void handleMessage(Message msg)
	        {
	        	int messageType;
	        	messageType = msg.what;
	        	switch(messageType)
	        	{
	        		// record list changed
	        		case MainActivity.RECORD_CHANGE_HANDLE_MSG:
	        		{
		            	// arg1 carries the kind of change and arg2 the data type, matching how
		            	// onRecordChanged fills the message.
		            	int changeType = msg.arg1;
		            	int recordType = msg.arg2;
		            	Bundle data = msg.getData();
		            	String changePath = data.getString("changePath");
		            	int changeIndex = data.getInt("changeIndex");
		            	switch(changeType)
		            	{
			            	// record added
			            	case DataManager.NEW_RECORD_SAVED:
			            	{
			            		if(dataType == recordType)
			            		{
			            			// A new record is inserted at the top, so the remembered
			            			// selection moves down one row and keeps pointing at the same
			            			// record.
			            			optionIndex++;
			            			if(dataType == DataManager.MEDICARE_DATA_TYPE_ECG ||
			            			   dataType == DataManager.MEDICARE_DATA_TYPE_BOX ||
			            			   dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT)
			            			{
			            				String fullPath;
			            				byte[] tmpRec = new byte[DataManager.RECORD_STANDARD_LEN];
			            				// For a new record, changePath is joined onto dirPath, so
			            				// it is treated as a bare file name. The delete branch
			            				// below compares it to full paths instead.
			            				fullPath = dirPath + "/" + changePath;
			            				// If the header cannot be read, no row is added at all, so
			            				// both lists stay unchanged and aligned.
			            				if(mDataManager.readWaveHeader(fullPath,  tmpRec, 0))
			            				{
			            					int tmpVal = (int) mDataManager.getValue(DataManager.RECORD_UPLOADED, tmpRec);
			        						Boolean tmpBoolean;
			        						if(tmpVal > 0)
			        						{
			        							tmpBoolean = new Boolean(true);
			        						}
			        						else
			        						{
			        							tmpBoolean = new Boolean(false);
			        						}
			            					mlist.add(0, changePath);
			            					uploaded.add(0, tmpBoolean);
			            					mAdapter.notifyDataSetChanged();
			            				}
			            			}
			            			else
			            			{
				            			byte[] tmpRec = new byte[DataManager.RECORD_STANDARD_LEN];
				            			// Index 0 is read as the newest record; its time becomes
				            			// the label of the new top row.
				            			mDataManager.readRecord(dataType, 0, tmpRec, 0);
				            			String newItem = mDataManager.getTime(tmpRec).format2445();
				            			int tmpVal = (int) mDataManager.getValue(DataManager.RECORD_UPLOADED, tmpRec);
				        				Boolean tmpBoolean;
				        				if(tmpVal > 0)
				        				{
				        					tmpBoolean = new Boolean(true);
				        				}
				        				else
				        				{
				        					tmpBoolean = new Boolean(false);
				        				}
			            				uploaded.add(0, tmpBoolean);
				            			mlist.add(0, newItem);
				            			// The list is capped at RECORD_CNT_MAX rows. Once an
				            			// insert pushes the size one past the cap, the entry at
				            			// index RECORD_CNT_MAX, the last and oldest one, is
				            			// dropped from both lists.
				            			if(mlist.size() > DataManager.RECORD_CNT_MAX)
				            			{
				            				uploaded.remove(DataManager.RECORD_CNT_MAX);
					            			mlist.remove(DataManager.RECORD_CNT_MAX);
				            			}
				            			mAdapter.notifyDataSetChanged();
			            			}
			            		}
				
			            		break;
			            	}
			            	// all records cleared
			            	case DataManager.ALL_RECORD_DELETED:
			            	{
			            		if(dataType == recordType)
			            		{
			            			uploaded.clear();
			            			mlist.clear();
			            			// Clearing the remembered file means a later view or delete no
			            			// longer targets a file that is gone.
			            			RecordPath = "";
			            			mAdapter.notifyDataSetChanged();
			            		}
			            		break;
			            	}
			            	// record deleted
			            	case DataManager.OLD_RECORD_DELETED:
			            	{
			            		if(dataType == recordType)
			            		{
			            			if(dataType == DataManager.MEDICARE_DATA_TYPE_ECG ||
					            	   dataType == DataManager.MEDICARE_DATA_TYPE_BOX ||
					            	   dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT)
			            			{
			            				// Here changePath is a full path. An empty or null path
			            				// ends the case through this break without touching the
			            				// lists or calling notifyDataSetChanged.
			            				if((changePath == null) || changePath.equals(""))
			            				{
			            					break;
			            				}
		            					if(RecordPath != null)
		            					{
		            						// If the deleted file is the one last long-pressed,
		            						// the selection is cleared so the menu actions cannot
		            						// reuse a stale name.
		            						if(changePath.equals(dirPath + "/" + RecordPath))
		            						{
		            							RecordPath = "";
		            						}
		            					}
			            				int totalSize = mlist.size();
			            				// Rows are matched by rebuilding each full path: with
			            				// dirPath "d" and row "f", the candidate is "d/f". Only
			            				// the first match is removed, and the loop then stops.
			            				for(int i=0; i<totalSize; i++)
			            				{
			            					String filePath = dirPath+"/"+mlist.get(i);
			            					if(changePath.equals(filePath))
			            					{
			            						mlist.remove(i);
			            						uploaded.remove(i);
			            						break;
			            					}
			            				}
			            			}
			            			else
			            			{
				            			// changeIndex is an int, so List.remove(int) removes by
				            			// position rather than looking for an equal Boolean
				            			// object.
				            			uploaded.remove(changeIndex);
				            			mlist.remove(changeIndex);
				            			// Removing a row above the selection shifts it up by one.
				            			// For example, deleting row 1 while optionIndex is 3
				            			// leaves optionIndex at 2, still on the same record.
				            			if(changeIndex < optionIndex)
				            			{
				            				optionIndex--;
				            			}
				            		}
			            			mAdapter.notifyDataSetChanged();
			            		}
			            		break;
			            	}
			            	default:
			            	{
			            		break;
			            	}
		            	}
		            	break;
	        		}
	        		// upload finished successfully
	        		case MainActivity.RECORD_UPLOAD_SUCC_HANDLE:
	        		{
	        			int index;
	        			String path;
	        			index = msg.arg1;
	        			Bundle data = msg.getData();
	        			path = data.getString(RECORD_PATH_KEY);
	        			if((path == null) || path.equals(""))
	        			{
	        				break;
	        			}
        				switch(dataType)
        				{
	        				case DataManager.MEDICARE_DATA_TYPE_BPM:
	        				case DataManager.MEDICARE_DATA_TYPE_BGM:
	        				case DataManager.MEDICARE_DATA_TYPE_BPMSPOT:
	        				case DataManager.MEDICARE_DATA_TYPE_TEMP:
	        				{
	        					// For the indexed types, only an upload of this type's record
	        					// store (recordFullPath) counts, and msg.arg1 is the row index
	        					// that was sent.
	        					if(path.equals(recordFullPath))
	        					{
	        						if(index < uploaded.size())
	        						{
		        						Boolean tmpBoolean = new Boolean(true);
	            						// Removing and re-adding at the same index sets the marker
	            						// in place. The bounds check above protects against a row
	            						// that vanished after the upload began.
	            						uploaded.remove(index);
	            						uploaded.add(index, tmpBoolean);
	            						mAdapter.notifyDataSetChanged();	        							
	        						}
	        					}
	        					break;
	        				}
	        				case DataManager.MEDICARE_DATA_TYPE_BOX:
	        				case DataManager.MEDICARE_DATA_TYPE_BOXSPOT:
	        				case DataManager.MEDICARE_DATA_TYPE_ECG:
	        				{
	        					int totalSize = mlist.size();
	        					// For the file-based types, the row is found by full path rather
	        					// than by index, because file rows can be inserted or removed
	        					// while an upload runs.
	        					for(int i=0; i<totalSize; i++)
	        					{
	        						String it;
	        						it = dirPath+"/"+mlist.get(i);
	        						if(path.equals(it))
	        						{
	        							Boolean tmpBoolean = new Boolean(true);
		            						uploaded.remove(i);
		            						uploaded.add(i, tmpBoolean);
		            						mAdapter.notifyDataSetChanged();	        							
	        							break;
	        						}
	        					}
	        					break;
	        				}
	        				default:
	        				{
	        					break;
	        				}
        				}
	        			break;
	        		}
	        	}
	        }
    };
    private OnRecordChanged onRecordChanged = new OnRecordChanged()
    {
    	public synchronized void onChanged(int changeType, int tardgetType, String changePath, int changeIndex)
        {
        	// Changes for other data types are dropped here, before a message is built, so
        	// mHandler only sees changes for this screen's type.
        	if(tardgetType != dataType)
        	{
        		return;
        	}
        	// The Bundle keys "changePath" and "changeIndex" must match the keys that
        	// handleMessage reads.
        	Message msg = mHandler.obtainMessage(MainActivity.RECORD_CHANGE_HANDLE_MSG);
        	msg.arg1 = changeType;
        	msg.arg2 = tardgetType;
        	Bundle data = new Bundle();
        	data.putString("changePath", changePath);
        	data.putInt("changeIndex", changeIndex);
        	msg.setData(data);
        	msg.sendToTarget();
        }
    };
    
    
    private OnDataUploadResponse onResponse = new OnDataUploadResponse()
    {
    	public synchronized void onSuccessed(String response, int dataType, int rowIndex, String path)
        {
    		// The outer activity's dataType is named explicitly because the parameter of the same
    		// name hides the field.
    		if(dataType != HistoryBrowser.this.dataType)
    		{
    			return;
    		}
    		Message msg = mHandler.obtainMessage();
	       	msg.what = MainActivity.RECORD_UPLOAD_SUCC_HANDLE;
	       	msg.arg1 = rowIndex;
	       	Bundle data = new Bundle();
	       	data.putString(HistoryBrowser.RECORD_PATH_KEY, path);
	       	msg.setData(data);
	       	msg.sendToTarget();
        }
        // Failure, exception and timeout callbacks do nothing here, so the row keeps its previous
        // marker. The user is told only by the start or reject toast.
        public synchronized void onFailed(int dataType, int rowIndex, String path)
        {
        }
        public synchronized void onException(Exception e, int dataType, int rowIndex, String path)
        {
        }
        public synchronized void onTimeOut(int dataType, int rowIndex, String path)
        {
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); 
        mDataManager = DataManager.getInstance(this);
        mRecordUploaded = RecordUploaded.getInstance(this);
        setContentView(R.layout.activity_history);  
        // A missing extra gives -1. dirPath, recordFullPath and the title below all depend on
        // dataType, so it must be read first.
        dataType = getIntent().getIntExtra("DataType", -1); 
        dirPath = mDataManager.getRecordDir(dataType);
        recordFullPath = mDataManager.getRecordPath(dataType);
        activeUser = mDataManager.getActiveUserAccount();
        registed = mDataManager.getActivieUserRegisted();
        mlist = new ArrayList<String>();
        uploaded = new ArrayList<Boolean>();
        switch(dataType)
        {
	        case DataManager.MEDICARE_DATA_TYPE_BOX:
	        {
	        	setTitle(getString(R.string.app_deviceTypeBOX) + " " + getString(R.string.app_boxLong) + " " + getString(R.string.menu_history));
	        	break;
	        }
	        case DataManager.MEDICARE_DATA_TYPE_BOXSPOT:
	        {
	        	setTitle(getString(R.string.app_deviceTypeBOX) +  " " + getString(R.string.app_boxSpot) + " " + getString(R.string.menu_history));
	        	break;
	        }
	        case DataManager.MEDICARE_DATA_TYPE_BPM:
	        {
	        	setTitle(getString(R.string.app_deviceTypeBPM) +  " " + getString(R.string.app_boxLong) + " " + getString(R.string.menu_history));
	        	break;
	        }
	        case DataManager.MEDICARE_DATA_TYPE_BPMSPOT:
	        {
	        	setTitle(getString(R.string.app_deviceTypeBPM) +  " " + getString(R.string.app_boxSpot) + " " + getString(R.string.menu_history));
	        	break;
	        }
        	case DataManager.MEDICARE_DATA_TYPE_BGM:
        	{
        		setTitle(getString(R.string.app_deviceTypeBGM) + getString(R.string.menu_history));
        		break;
        	}
        	case DataManager.MEDICARE_DATA_TYPE_TEMP:
        	{
        		setTitle(getString(R.string.app_deviceTypeTEMP) + getString(R.string.menu_history));
        		break;
        	}
        	case DataManager.MEDICARE_DATA_TYPE_ECG:
        	{
        		setTitle(getString(R.string.app_deviceTypeECG) + getString(R.string.menu_history));
        		break;
        	}
        	case DataManager.MEDICARE_DATA_TYPE_BMI:
        	{
        		setTitle(getString(R.string.app_bmiRecord) + getString(R.string.menu_history));
        		break;
        	}
        	default:
        	{
        		break;
        	}
        }
 
        // The ListView must be found before loadListItems, which attaches the adapter to it. The
        // two listeners together make a long press set the selection and then open the menu.
        mLstHistory = (ListView)findViewById(R.id.lstHistory);
        mLstHistory.setOnItemLongClickListener(this);
        mLstHistory.setOnCreateContextMenuListener(this);
        loadListItems(); 
        // Registration comes after the initial load and is undone in onDestroy, so the callback
        // never outlives the activity.
        mDataManager.RegisteRecordChangedHandler(onRecordChanged);
    }
     
    @Override
    public synchronized void onResume()
    {
    	super.onResume();
    	// isPause gates showToastMsg, so toasts are only shown between onResume and onPause.
    	isPause = false;
    	if(!mInitFlag)
    	{
    		mInitFlag = true;
    	}
    }
    
    @Override
    public synchronized void onPause()
    {
    	isPause = true;
    	super.onPause();
    }
    
    @Override
    public void onDestroy() 
    {
    	// Unregistering stops DataManager from calling into, and keeping a reference to, a
    	// destroyed activity.
    	mDataManager.UnregisteRecordChangedHandler(onRecordChanged);
    	super.onDestroy();
    }
    
    public void loadListItems()
    {
    	
        // Rebuilds the rows from storage and then installs a new adapter over them.
        mlist.clear();
        List<String> tmplist = new ArrayList<String>();
    	if((dataType == DataManager.MEDICARE_DATA_TYPE_ECG) ||
    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOX) ||
    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT))
    	{
    		File userdir = new File(dirPath);
    		// A null filter accepts every entry. Subdirectories are then skipped by the isFile
    		// check, so only plain files become rows.
    		File[] files = userdir.listFiles((FileFilter) null);
    		for(int i=0; i<files.length; i++)
    		{
    			if(files[i].isFile())
    			{
    				tmplist.add(files[i].getName());
    			}
    		}
    		Collections.sort(tmplist);
    		// newest file names first
    		for(int i=tmplist.size()-1; i>=0; i--)
    		{
    			String filaName = tmplist.get(i);
    			byte[] tmpRec = new byte[DataManager.RECORD_STANDARD_LEN];
    			
    			String fullPath = dirPath + "/" + filaName;
    			mDataManager.readWaveHeader(fullPath, tmpRec, 0);
    			
    			int tmpVal;
    			// BOX rows are always shown as not uploaded, whatever their header says. This
    			// matches the menu, which never offers upload for BOX.
    			if(dataType == DataManager.MEDICARE_DATA_TYPE_BOX)
    			{
    				tmpVal = 0;
    			}
    			else
    			{
        			tmpVal = (int) mDataManager.getValue(DataManager.RECORD_UPLOADED, tmpRec);
    			}
				Boolean tmpBoolean;
				if(tmpVal > 0)
				{
					tmpBoolean = new Boolean(true);
				}
				else
				{
					tmpBoolean = new Boolean(false);
				}
    			mlist.add(filaName);
    			uploaded.add(tmpBoolean);
    		}
    	}
    	else
   		{
    		// The indexed types read records 0 to total-1 in the order DataManager returns them.
    		// BPM rows are always shown as not uploaded.
    		int total = mDataManager.getRecordTotal(dataType);
    		for(int i=0; i<total; i++)
    		{
    			byte[] tmpRec = new byte[DataManager.RECORD_STANDARD_LEN];
    			mDataManager.readRecord(dataType, i, tmpRec, 0);
    			String it = mDataManager.getTime(tmpRec).format2445();
    			int tmpVal;
    			if(dataType == DataManager.MEDICARE_DATA_TYPE_BPM)
    			{
    				tmpVal = 0;
    			}
    			else
    			{
        			tmpVal = (int) mDataManager.getValue(DataManager.RECORD_UPLOADED, tmpRec);
    			}
				Boolean tmpBoolean;
				if(tmpVal > 0)
				{
					tmpBoolean = new Boolean(true);
				}
				else
				{
					tmpBoolean = new Boolean(false);
				}
    			mlist.add(it);
    			uploaded.add(tmpBoolean);
    		}
   		}
        // The adapter reads mlist and uploaded directly, so later changes need only
        // notifyDataSetChanged, not a new adapter.
        mAdapter = new HistoryListAdapter(this);
        mLstHistory.setAdapter(mAdapter);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id)
    {    	
    	if((dataType == DataManager.MEDICARE_DATA_TYPE_ECG) ||
    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOX) ||
    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT))
    	{
    		// getItemId returns the position, so id and position name the same row here.
    		RecordPath = mlist.get((int)id);
    		optionIndex = position;
    	}
    	else
    	{
    		optionIndex = position;
    	}
        // Returning false leaves the event unconsumed, so the ListView goes on to open the context
        // menu after the selection fields are set.
        return false;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	// Relies on onItemLongClick having set optionIndex just before, because the menu is opened
    	// by that same long press.
    	menu.setHeaderTitle(mlist.get(optionIndex));
    	getMenuInflater().inflate(R.menu.activity_history, menu);
    	// Upload is offered only to a registered user, and never for MEDICARE_DATA_TYPE_BOX.
    	if(registed && (dataType != DataManager.MEDICARE_DATA_TYPE_BOX))
    	{
    		;
    	}
    	else
    	{
    		menu.removeItem(R.id.menu_upload);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
	        case R.id.menu_view:
	        {
				Intent intent = new Intent(ACTION_SELECTED);
	        	// File types send the full path of the chosen file; indexed types send the row
	        	// index and its label.
	        	if((dataType == DataManager.MEDICARE_DATA_TYPE_ECG) ||
		    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOX) ||
		    	   (dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT))
		    	{
		    		intent.putExtra(EXTRA_FILENAME, dirPath + "/" + RecordPath);
		    	}
		    	else
		   		{
		    		intent.putExtra(EXTRA_ITEMINDEX, optionIndex);
		    		intent.putExtra(EXTRA_ITEMNAME, mlist.get(optionIndex));
		   		}
	        	intent.putExtra(EXTRA_DATATYPE, dataType);
				this.sendBroadcast(intent);
				
				// The activity closes right after broadcasting, so a receiver elsewhere has to
				// handle showing the record.
				HistoryBrowser.this.finish();
	            break;         
	        }
	        case R.id.menu_upload:
	        {
	        	int msgId = R.string.pt_uploadAgainConfirm;
	        	// The confirmation text depends on the row's marker: an already-uploaded row gets
	        	// the "upload again" prompt.
	        	Boolean tmpBoolean = uploaded.get(optionIndex);
	        	if(!tmpBoolean)
	        	{
	        		msgId = R.string.pt_uploadConfirm;
	        	}
	        	CurrentRecordUploadNotice(msgId, R.string.app_ok, R.string.app_cancel);
	            break;
	        }
	        case R.id.menu_delete:
	        {
	        	String fullPath;
	        	if(dataType == DataManager.MEDICARE_DATA_TYPE_ECG ||
	        	   dataType == DataManager.MEDICARE_DATA_TYPE_BOX ||
	        	   dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT)
	        	{
	        		// The file is deleted by full path. This branch does not touch the lists; the
	        		// row disappears only when an OLD_RECORD_DELETED change for this type reaches
	        		// mHandler.
	        		fullPath = dirPath + "/" + RecordPath;
		            mDataManager.deleteRecord(dataType, fullPath);
	        	}
	        	else
	        	{
		            // Indexed records are deleted by position, so optionIndex must still match
		            // DataManager's ordering.
		            mDataManager.deleteRecord(dataType, optionIndex);
	        	}
	            break;
	        }
	        default:
	        {
	            break;
	        }
        }
        return true;
    }

    private void CurrentRecordUpload()
    {
    	String fullPath = "";
    	if(dataType == DataManager.MEDICARE_DATA_TYPE_ECG ||
    	   dataType == DataManager.MEDICARE_DATA_TYPE_BOX ||
    	   dataType == DataManager.MEDICARE_DATA_TYPE_BOXSPOT)
    	{
    		// File types upload the selected file itself, while indexed types upload the whole
    		// record store at recordFullPath together with the row index.
    		fullPath = dirPath + "/" + RecordPath;
    	}
    	else
    	{
    		fullPath = recordFullPath;
    	}
    	// optionIndex and fullPath are passed to the uploader, and onSuccessed sends them back as
    	// rowIndex and path. mHandler uses them to find the row to mark.
    	boolean launchSuccess = mRecordUploaded.RecordPost(dataType, optionIndex, activeUser, fullPath, onResponse);
    	if(launchSuccess)
    	{
    		showToastMsg(R.string.pt_uploadStart);
    	}
    	else
    	{
    		showToastMsg(R.string.pt_uploadReject);
    	}
    }
    
    private Dialog dialog = null;
    private void CurrentRecordUploadNotice(int stringResId, int positiveButResId, int negativeButResId)
    {
    	// Any dialog still open is dismissed first, so only one confirmation is shown at a time.
    	if(dialog != null)
    	{
    		dialog.dismiss();
    	}
    	dialog = ConfirmDialog.getInstance().ShowDialog(this,
    													stringResId,
    													positiveButResId,
									        		  new View.OnClickListener()
										              {
									        			  public void onClick(View v)
									        			  {
									        				  // The OK button closes the dialog before starting
									        				  // the upload, so a second tap cannot start another
									        				  // upload from the same dialog.
									        				  if(dialog != null)
									        				  {
									        					  dialog.dismiss();
									        					  CurrentRecordUpload();
									        				  }
									        			  }
									        		  },
									        		  negativeButResId,
									        		  new View.OnClickListener()
										              {
									        			  public void onClick(View v)
									        			  {
									        				  if(dialog != null)
									        				  {
										        					dialog.dismiss();
									        				  }
									        			  }
									        		  });
    }
    
    private boolean isPause = false;
    public void showToastMsg(int stringResourceId)
    {
    	// While paused, the message is dropped rather than queued.
    	if(!isPause)
    	{
	    	// One Toast is reused, so a new message replaces the text of the current one instead
	    	// of stacking a second toast.
	    	if(mToast == null)
			{
	    		mToast = Toast.makeText(this, stringResourceId, Toast.LENGTH_SHORT);
			}
			else
			{
				mToast.setText(stringResourceId);
			}
			// Toasts are placed near the top of the screen, offset 220 pixels down.
			mToast.setGravity(Gravity.TOP, 0, 220);
			mToast.show();
    	}
    }
    
    public void showToastMsg(String str)
    {
    	if(!isPause)
    	{
	    	if(mToast == null)
			{
	    		mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
			}
			else
			{
				mToast.setText(str);
			}
			mToast.setGravity(Gravity.TOP, 0, 220);
			mToast.show();
    	}
    }
    
    public void cancelToast()
    {
    	if(mToast != null)
    	{
    		mToast.cancel();
    	}
    }
    
    /**
     * Caches a row's two text views; HistoryListAdapter stores it as the row view's tag.
     */
    private class listHolder
    {
    	private TextView mName;
    	private TextView mInd;
    }
    private class HistoryListAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;
        private Context mContext;

        public HistoryListAdapter(Context context)
        {
        	mContext = context;
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() 
        {
            return mlist.size();
        }

        public Object getItem(int position)
        {
            return mlist.get(position);
        }

        public long getItemId(int position)
        {
            return (long) position;
        }

        /**
         * Recycled rows bring their holder in the tag, but both views are looked up again on every
         * call, so a new holder and a recycled one end up the same.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	listHolder mListHolder;

            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.history_item, null);
                mListHolder = new listHolder();
            }
            else
            {
            	mListHolder = (listHolder)convertView.getTag();
            }
            mListHolder.mName = (TextView)convertView.findViewById(R.id.itemName);
            mListHolder.mInd = (TextView)convertView.findViewById(R.id.itemInd);
            mListHolder.mName.setText(mlist.get(position));
        	if(uploaded.get(position))
        	{
        		mListHolder.mInd.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		// INVISIBLE rather than GONE keeps the marker's space, so labels line up whether
        		// or not a row is marked.
        		mListHolder.mInd.setVisibility(View.INVISIBLE);
        	}
            convertView.setTag(mListHolder);

            return convertView;
        }
    }
    
    /**
     * Writes ten synthetic 19-byte records for the BPM, BPMSPOT, BGM and TEMP types, saving each
     * through both saveRecord and saveTrend. Any other type only gets createDir.
     */
    protected void dummyTrend(int dataType)
    {
    	int i;
    	int year = 2013;
    	byte month = 0;
    	byte day = 1;
    	byte hour = 1;
    	byte minute = 0;
    	byte second = 0;
    	byte[] dummy = new byte[19];
    	mDataManager.createDir(dataType);
    	switch(dataType)
    	{
	    	case DataManager.MEDICARE_DATA_TYPE_BPM:
	    	case DataManager.MEDICARE_DATA_TYPE_BPMSPOT:
	    	{
	    		int sys = 120;
	        	int dia = 80;
	        	byte pls = 60;
	        	CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_BPM");
	        	// The same buffer is reused on each pass. Day and hour rise from 1 to 10, and
	        	// bytes 7 and 13 to 18 are never written, so they stay 0.
	        	for(i=0; i<10; i++)
	        	{
	        		CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_BPM i=" + i);
	        		dummy[0] = (byte)0x07;
	        		dummy[1] = (byte)year;
	        		dummy[2] = month;
	        		// Only BPM advances the month. BPMSPOT records all keep month 0 and differ
	        		// only in day, hour and values.
	        		if(dataType == DataManager.MEDICARE_DATA_TYPE_BPM)
	        		{
	        			month++;
	        		}
	        		dummy[3] = day++;
	        		dummy[4] = hour++;
	        		dummy[5] = minute;
	        		dummy[6] = second;
	        		// The value is stored high byte first: sys 120 gives bytes 8 and 9 of 0 and
	        		// 120, and each pass adds one to sys, dia and pls.
	        		dummy[8] = (byte)(sys >> 8);
	        		dummy[9] = (byte)sys++;
	        		dummy[10] = (byte)(dia >> 8);
	        		dummy[11] = (byte)dia++;
	        		dummy[12] = pls++;
	        		mDataManager.saveRecord(dataType, dummy, 0);
	        		mDataManager.saveTrend(dataType, dummy, 0);
	        	}
	        	break;
	    	}
	    	case DataManager.MEDICARE_DATA_TYPE_BGM:
	    	{
	    		int bg = 45;
	        	CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_BGM");
	        	for(i=0; i<10; i++)
	        	{
	        		CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_BGM i=" + i);
	        		dummy[0] = (byte)0x07;
	        		dummy[1] = (byte)year;
	        		dummy[2] = month++;
	        		dummy[3] = day++;
	        		dummy[4] = hour++;
	        		dummy[5] = minute;
	        		dummy[6] = second;
	        		dummy[8] = (byte)(bg >> 8);
	        		dummy[9] = (byte)bg++;
	        		mDataManager.saveRecord(dataType, dummy, 0);
	        		mDataManager.saveTrend(dataType, dummy, 0);
	        	}
	        	break;
	    	}
	    	case DataManager.MEDICARE_DATA_TYPE_TEMP:
	    	{
	    		int tmp = 365;
	        	CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_TEMP");
	        	for(i=0; i<10; i++)
	        	{
	        		CysaRenLog.d("RecordUploaded", "DataManager.MEDICARE_DATA_TYPE_TEMP i=" + i);
	        		dummy[0] = (byte)0x07;
	        		dummy[1] = (byte)year;
	        		dummy[2] = month++;
	        		dummy[3] = day++;
	        		dummy[4] = hour++;
	        		dummy[5] = minute;
	        		dummy[6] = second;
	        		// TEMP stores its value low byte first, the opposite order to BPM and BGM: 365
	        		// gives byte 8 = 109 (365 - 256) and byte 9 = 1.
	        		dummy[8] = (byte)tmp;
	        		dummy[9] = (byte)(tmp >> 8);
	        		tmp++;
	        		mDataManager.saveRecord(dataType, dummy, 0);
	        		mDataManager.saveTrend(dataType, dummy, 0);
	        	}
	        	break;
	    	}
    	}
    }
}

/*
 * Shows device names found during a scan with a progress bar and a cancel button, and reports the
 * user's choice through ScanDialogCallback. The caller adds names with add as they arrive and
 * calls hideProgressbar when the scan ends. The mDiscoveryFinished flag set there decides whether
 * cancelling asks for confirmation. Choosing an item calls itemClickCallback and closes the
 * dialog, while cancel or Back goes through askDismiss, which calls dismissCallback before
 * closing.
 */
package com.CysaRen.cysaren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ScanDialog extends Dialog {
    /**
     * dismissCallback runs only on the cancel path; closing after a selection, or after the
     * single-device auto-pick, does not call it.
     */
    public interface ScanDialogCallback {
        public void itemClickCallback( String item );
        public void dismissCallback();
    }
    private static final String TAG = " ScanDialog";
    
    /** Context 对话框 */
    private Context mContext;
    /** 标题 */
    private TextView mTitle;
    /** 进度条 */
    private ProgressBar mProgBar;
    /** 停止搜索按钮 */
    private Button mBtnCancel;
    /** 对话框显示的列表 */
    private ListView mList;
    /** 当前找到的设备列表 */
    private ArrayList<String> mFoundList = new ArrayList<String>();
    /** 是否搜索结束标志 */
    private boolean mDiscoveryFinished = false;
    /** 回调 */
    private ScanDialogCallback mCallback;

    private AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick( android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3 ) {
            CysaRenLog.d("CysaRen ScanDialog" , "click " + arg2 );
            // arg2 is the clicked position, which matches mFoundList order because the adapter is
            // built from that list.
            mCallback.itemClickCallback( mFoundList.get(arg2) );
            dismiss();
        };
    }; 
    private View.OnClickListener OnClick = new View.OnClickListener() {
        
        @Override
        public void onClick( View v ) {
            CysaRenLog.d("CysaRen ScanDialog" , "user click cancel botton" );
            askDismiss();
        }
    }; 
    /**
     * Only the release of Back is consumed; it goes through askDismiss instead of the dialog's
     * default cancel.
     */
    private DialogInterface.OnKeyListener OnKey = new DialogInterface.OnKeyListener() { 
        @Override
        public boolean onKey( DialogInterface arg0, int arg1, KeyEvent arg2 ) { 
            boolean result = false;
            if ( (arg1 == KeyEvent.KEYCODE_BACK) && ( arg2.getAction() == KeyEvent.ACTION_UP ) ) {
                askDismiss();
                result = true;
            }else{
                result = false;
            }
            return result;
        }
    };
    
    /**
     * 构造函数，完成对话框的初始化
     * @param context       Context 对话框
     * @param callback      ScanDialogCallback 回调
     */
    public ScanDialog( Context context, ScanDialogCallback callback ) {
        super( context, R.style.Dialog );
        CysaRenLog.d("CysaRen ScanDialog" , "constructor" );
        mContext = context;
        mCallback = callback;           
        LayoutInflater inflater = LayoutInflater.from(context);
        final View addView = inflater.inflate(R.layout.btscan_listdialog,  
                null);  
        mTitle = (TextView)addView.findViewById(R.id.btscan_title);
        mProgBar = (ProgressBar)addView.findViewById(R.id.btscan_progscan);
        mBtnCancel = (Button)addView.findViewById(R.id.btscan_btncancel);
        mBtnCancel.setOnClickListener( OnClick );
        mList = (ListView)addView.findViewById(R.id.btscan_list);
        mList.setOnItemClickListener( OnItemClick );
        ViewGroup.LayoutParams dlgParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        // With touch-outside cancelling off, the dialog closes only by selection, the cancel
        // button, Back, or hideProgressbar.
        setCanceledOnTouchOutside(false);
        addContentView(addView, dlgParams);
        setOnKeyListener( OnKey );
    }
    
    /**
     * 向对话框中添加一个设备
     * @param item      要添加的设备
     */
    public void add( String item ) {
        CysaRenLog.d("CysaRen ScanDialog" , "add device " + item );
        // Each add builds a new adapter from the whole list; duplicate names are listed again.
        mFoundList.add( item );
        String[] foundList = new String[ mFoundList.size() ];
        for( int i = 0; i < mFoundList.size(); i++ ) {
            foundList[i] = mFoundList.get(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( mContext, android.R.layout.simple_expandable_list_item_1, foundList );
        mList.setAdapter( adapter );      
    }
    
    /**
     * 关闭对话框
     */
    private void dodismiss()
    {   
        CysaRenLog.d("CysaRen ScanDialog" , "dismiss" );
        if( mCallback != null ) {
            mCallback.dismissCallback();
        } 
        dismiss();
    }
    
    /**
     * 显示确认关闭对话框
     */
    private void askDismiss()
    {
        // While the scan is still running, the user must confirm; the negative button does
        // nothing, so the scan dialog stays open.
        if( mDiscoveryFinished == true ) {
            dodismiss();
        }else{ 
            new AlertDialog.Builder( mContext ).setTitle( R.string.app_notify ).setMessage( R.string.app_stopScanning ).setPositiveButton(
                    R.string.app_ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick( DialogInterface arg0, int arg1 ) {
                            dodismiss();
                        }
                    } ).setNegativeButton( R.string.app_cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick( DialogInterface arg0, int arg1 ) {
                                  
                        }
                    } ).show(); 
        }
    }
    
    /**
     * 隐藏进度条
     */
    public void hideProgressbar() {
        // Marks the scan finished. With no devices it shows a not-found title and stays open; with
        // exactly one it picks that device and closes; with more it asks the user to choose.
        CysaRenLog.d("CysaRen ScanDialog" , "hide progress bar" );
        mProgBar.setVisibility( View.INVISIBLE ); 
        mDiscoveryFinished = true;
        if( mFoundList.isEmpty() ) {
            mTitle.setText(R.string.app_notfound); 
        } else if( mFoundList.size() == 1 ) {
            mCallback.itemClickCallback( mFoundList.get( 0 ) );
            dismiss();
        }else{
            mTitle.setText(R.string.app_PlsSelDev); 
        }
    }
}

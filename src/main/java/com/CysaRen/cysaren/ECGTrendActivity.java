/*
 * Plots ECG heart rate over time in a TrendWidget, with a spinner picking the display mode and
 * drags on the widget paging through stored records. onCreate sets up one trace, takes the full
 * time range and full index range of stored ECG records, and starts a TrendLoader thread holding
 * the widget, the spinner and mHandler. The handler answers MESSAGE_TRENDWIDGET_READY by selecting
 * spinner item 4, which runs onSelected and does the first load. mTrendDurat drives the time-based
 * modes and mTrendIndex drives the one-hour mode; TrendLoader moves or widens them before each
 * reload.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.CysaRen.cysaren.DataManager.Index;
import com.CysaRen.cysaren.DataManager.TimeDuration;
import com.CysaRen.cysaren.TrendWidget.OnTouchCallback;

public class ECGTrendActivity extends Activity {
	private String TAG = "TrendActivity";
	/**
	 * One trace, heart rate only; the color and descriptor arrays each hold one entry to match.
	 */
	private final static int ECG_TREND_CNT = 1;
	
	/**
	 * Value bounds and span passed to setParameters.
	 */
	private final static int TREND_MAX_RATE = 200;
	private final static int TREND_MIN_RATE = 0;
	private final static int TREND_SPAN_RATE = 10;
	
	private TrendWidget mTrend;
	private Spinner mSpinner;
	private DataManager mDataManager;	
	private TimeDuration mTrendDurat;
	private Index mTrendIndex;
	
	/**
	 * Each message carries in obj the view it acts on.
	 */
	private Handler mHandler = new Handler()
    {
    	public void handleMessage(Message msg) 
    	{
    		switch(msg.what)
    		{
    			case MainActivity.MESSAGE_TRENDWIDGET_READY:
    				
    				Spinner s = (Spinner) msg.obj;
    				s.setSelection(4);
    				break;
    			case MainActivity.MESSAG_UPDATE_TRENDWIDGET:
    				TrendWidget t = (TrendWidget) msg.obj;
    				t.update();
    				break;
    			default:
    				break;
    		}
    	}
    	
    };
	
	
	private TrendWidget.OnTouchCallback onTrendTouchCallback = new OnTouchCallback(){
		
		@Override
		public void onMove(View o, boolean left) {
			if(o.getId()==R.id.mECGTrendView){
				// mode 1 is the 1-hour mode
				if(mTrend.getMode()!=TrendWidget.TREND_MODE_1HOUR){
					TimeDuration alldurat = TrendLoader.getStartAndEndDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG);
					if((mTrendDurat.startTime.after(alldurat.startTime)&&!left) || (mTrendDurat.endTime.before(alldurat.endTime)&&left)){
						mTrendDurat = TrendLoader.moveDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, mTrend.getMode(), mTrendDurat, left);
						// No reload if moveDurat returns a window with a missing end.
						if(mTrendDurat.startTime!=null && mTrendDurat.endTime!=null){
							TrendLoader.trendLoad(mTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, new byte[]{DataManager.ECG_RATE}, mTrendDurat);
						}
					}
				}else{
					// One-hour mode pages by index: getIndexBy10Mins shifts mTrendIndex using the
					// widget's frame count, and data is loaded only while the new end does not
					// pass the last stored index.
					Index allIndex = TrendLoader.getStartAndEndIndex(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG);
					mTrendIndex = TrendLoader.getIndexBy10Mins(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, mTrendIndex, mTrend.getMaxFrames(), left);
					if(mTrendIndex.end<=allIndex.end){
						TrendLoader.trendLoadBy1Hour(mTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, new byte[]{DataManager.ECG_RATE}, mTrendIndex);						
					}
				}
			}
		}

		@Override
		public void onCursorGrab(View v) 
		{
			// The redraw goes through the handler instead of calling update here.
			mHandler.obtainMessage(MainActivity.MESSAG_UPDATE_TRENDWIDGET,v).sendToTarget();
		}
	};
	
	private OnItemSelectedListener onSelected = new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) 
		{
			if(parent.getId()==R.id.ecgTrend_Spinner){
				// Position p selects mode p+1, so positions 0 to 8 give modes 1 to 9, and the
				// initial selection 4 gives mode 5.
				if(position>=0 && position<=8){
					// Nothing loads until the widget is ready and stored records give both ends of
					// the range.
					if(mTrendDurat.startTime!=null&&mTrendDurat.endTime!=null && mTrend.isReady()){
						if(position+1!=TrendWidget.TREND_MODE_1HOUR){
							mTrend.setMode(position+1);
							
							// widen the duration to fit the new mode
			    			 mTrendDurat = TrendLoader.adjustDurat2CurrMode(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, position+1, mTrend.getMaxFrames(), mTrendDurat);
							
							
							TrendLoader.trendLoad(mTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, new byte[]{DataManager.ECG_RATE}, mTrendDurat);
						}
						else
						{
							// The one-hour mode loads from the index window instead of the time
							// window.
							mTrend.setMode(TrendWidget.TREND_MODE_1HOUR);
							TrendLoader.trendLoadBy1Hour(mTrend, mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG, new byte[]{DataManager.ECG_RATE}, mTrendIndex);
						}
					}
				}
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ecgtrend);
		setTitle(R.string.app_deviceTypeECG);
		
		mTrend = (TrendWidget)findViewById(R.id.mECGTrendView);
		mDataManager = DataManager.getInstance(this);

		mTrend.setParameters(ECG_TREND_CNT,TREND_MAX_RATE,TREND_MIN_RATE,TREND_SPAN_RATE,5);
		
		int[] color = new int[]{R.color.SteelBlue};
		mTrend.setResColors(color);
		
		
		String[] strs = new String[]{getString(R.string.trend_RATE)};		
		mTrend.setDescriptor(strs);

		mTrend.setDotResColor(R.color.bantouming3);
		mTrend.setTouchCallback(onTrendTouchCallback);
		
		// Both windows start out spanning every stored ECG record.
		mTrendIndex = TrendLoader.getStartAndEndIndex(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG);
		
		mTrendDurat = TrendLoader.getStartAndEndDurat(mDataManager, DataManager.MEDICARE_DATA_TYPE_ECG);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.trendspinnerarray, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    mSpinner = (Spinner) findViewById(R.id.ecgTrend_Spinner);
	    mSpinner.setAdapter(adapter);
	    mSpinner.setOnItemSelectedListener(onSelected);
	    
	    
	      
	    // The thread is an inner class, so it needs a TrendLoader instance to create it.
	    TrendLoader.WaitForTrendWidgetReadyThread wftwr =  (new TrendLoader()) .new WaitForTrendWidgetReadyThread(mTrend, mSpinner, mHandler);	    
		wftwr.start();
	}
}

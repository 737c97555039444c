/*
 * Shows a title, subtitle and body whose string resource ids arrive as intent extras, with an
 * optional agreement checkbox. When the askAgreement extra is true, the button label follows the
 * checkbox and pressing it returns RESULT_FIRST_USER if checked or RESULT_CANCELED otherwise.
 * Without that extra the checkbox is hidden and the button simply closes the screen.
 */
package com.CysaRen.cysaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class ContentViewer extends Activity{
	
	/**
	 * Intent extra keys: Title, SubTitle and Content carry int string resource ids, askAgreement a
	 * boolean.
	 */
	public static final String Title = "com.CysaRen.cysaren.ContentView.TITLE";
	public static final String SubTitle = "com.CysaRen.cysaren.ContentView.SUB_TITLE";
	public static final String Content = "com.CysaRen.cysaren.ContentView.CONTENT";
	public static final String askAgreement = "com.CysaRen.cysaren.ContentView.ASKAGREEMENT";
	private TextView mTitle;
	private TextView mSubTitle;
	private TextView mContent;
	private Button mBtnOk;
	private CheckBox mAgreebox;
	private Boolean mAsk = false;
	private Boolean mAgreement = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int idResource;
		Intent intent = getIntent();

		setContentView(R.layout.contentview);
		
		mTitle = (TextView) findViewById(R.id.txt_Title);
		idResource = intent.getIntExtra(Title, 0);
		// 0 means the extra was absent, so the layout's own text stays.
		if(idResource != 0)
			mTitle.setText(idResource);
		mSubTitle = (TextView) findViewById(R.id.txt_SubTitle);
		idResource = intent.getIntExtra(SubTitle, 0);
		if(idResource != 0)
			mSubTitle.setText(idResource);
		mContent = (TextView) findViewById(R.id.multitxt_content);
		idResource = intent.getIntExtra(Content, 0);
		if(idResource != 0)
			mContent.setText(idResource);
		mBtnOk = (Button) findViewById(R.id.content_btn_OK);
		mBtnOk.setOnClickListener(onClick);
		mAgreebox = (CheckBox) findViewById(R.id.check_agree);
		
		mAsk = intent.getBooleanExtra(askAgreement, false);
		
		if(!mAsk){
			// INVISIBLE keeps the checkbox's space in the layout.
			mAgreebox.setVisibility(View.INVISIBLE);
		}else{
			mBtnOk.setText(R.string.app_next);
			mBtnOk.setText(R.string.app_cancel);
			// The button starts labelled cancel, matching the unchecked box and mAgreement false.
			mAgreebox.setOnCheckedChangeListener(onCheck);
			mAgreebox.setChecked(false);
		}	
	}
	 private View.OnClickListener onClick = new View.OnClickListener(){   
	        @Override
	        public void onClick(View v) {
	            if(v.getId() == R.id.content_btn_OK){
	            	// Without mAsk no result is set, so the caller receives Activity's default
	            	// RESULT_CANCELED.
	            	if(mAsk)
	            		setResult(mAgreement ?  Activity.RESULT_FIRST_USER : Activity.RESULT_CANCELED);
	                finish();
	            }
	        }
	 };
	 private CompoundButton.OnCheckedChangeListener  onCheck = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(buttonView.getId() == R.id.check_agree) {
				if(isChecked) {
					// mAgreement decides the result returned when the button is pressed.
					mAgreement = true;
					mBtnOk.setText(R.string.app_next);
				}else {
					mAgreement = false;
					mBtnOk.setText(R.string.app_cancel);
				}
			}
		} 
	 }; 
}

/*
 * Shows one warning dialog at a time, optionally with a looping alarm sound, using static state
 * shared by every caller. showWarning either updates the message of a dialog still held for the
 * same screen and starts or stops the sound, or builds a new dialog. Confirming or cancelling
 * stops the sound, posts a cancel message if a handler is set, runs the confirm callback and
 * clears the stored dialog. The callback overload must set its callback after calling the plain
 * overload, because that overload clears it.
 */
package com.CysaRen.cysaren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

import java.util.HashMap;

public class WarningDialog {
    public interface OnConfirmCallback {
        void onConfirm();
    }
    
	private static AlertDialog mPreDialog = null;
	private static SoundPool sp = null;
	private static boolean playing = false;
	private static HashMap<Integer, Integer> spMap = null;
	private static Handler handler = null;
	private static OnConfirmCallback mOnConfirmCallBack = null; 
	
	/**
	 * Creates the sound pool only when none exists, so a call while one is set up does nothing.
	 * Playback starts once loading finishes and loops without end at the music stream's current
	 * volume as a share of its maximum; for example 6 of 15 gives 0.4 on both channels.
	 */
	private static void play(Context context) {
		if (sp == null) {
			final Context cont = context;
			sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			if(null != sp) {
				spMap = new HashMap<Integer, Integer>();
				spMap.put(1, sp.load(context, 
						R.raw.warning, 1));
				sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
					@Override
					public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
						AudioManager am = (AudioManager) cont.getSystemService(Context.AUDIO_SERVICE);                      
		                float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);   
		                float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);              
		                float volumnRatio = audioCurrentVolumn / audioMaxVolumn;        
		                if(null != sp) {
		                	sp.play(            
		                		spMap.get(1), //播放的声音资源          
		                        volumnRatio,        //左声道            
		                        volumnRatio,        //右声道            
		                        1,                  //优先级，0最低，数值越大优先级越高           
		                        -1,                  //循环次数，0是不循环，-1是永远循环         
		                        1                   //回放速度 ，该值在0.5-2.0之间，1为正常速度          
		                        );
		                }
					}
				});
			}
		}
	}
	/**
	 * Nulls the pool and the map so the next play builds and loads them again.
	 */
	private static void stop() {
		if (sp != null ) {
			sp.unload(spMap.get(1));
			sp.release();
			sp.stop(spMap.get(1));			
		}
		sp = null;
		spMap = null;
	}
	
	public static void showWarning(Context context, String content, boolean mute, OnConfirmCallback callback) {
	    showWarning(context, content, mute);
	    // Set after the call above, which resets the callback to null.
	    mOnConfirmCallBack = callback;
	}
	
	public static void showWarning(final Context context, String content, boolean mute) {
		// Each call clears the handler and the callback, so a dialog shown through the plain
		// overload calls nothing back.
		handler = null;
		mOnConfirmCallBack = null;
		// A dialog is reused only by the screen that showed it. One left by another screen (one
		// that has closed or been made again) is no longer seen: it is dropped for a new one.
		if (mPreDialog != null && mPreDialog.getOwnerActivity() != context) {
			mPreDialog = null;
		}
		if (mPreDialog != null) {
			mPreDialog.setMessage(content);
			// A reused dialog keeps its buttons and listeners; only its text and the sound change.
			if (mute) {				
				stop();
			} else {
				play(context);
			}
		} else {			
			if (!mute)
				play(context);
			mPreDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.app_warning)
				.setMessage(content)
				.setPositiveButton(R.string.app_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							stop();
							if (handler != null) {
								handler.obtainMessage(MainActivity.MESSAGE_WANNINGDIALOG_CANCEL).sendToTarget();
							}
							if (mOnConfirmCallBack != null) {
							    mOnConfirmCallBack.onConfirm();
							}
							dialog.dismiss();
							// Clearing the stored dialog makes the next showWarning build a new
							// one instead of updating a closed one.
							mPreDialog = null;
						}
					}
				).setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						// Same steps as the confirm button, so cancelling also runs the confirm
						// callback.
						stop();
						if (handler != null) {
							handler.obtainMessage(MainActivity.MESSAGE_WANNINGDIALOG_CANCEL).sendToTarget();
						}
						if (mOnConfirmCallBack != null) {
                            mOnConfirmCallBack.onConfirm();
                        }
						dialog.dismiss();
						mPreDialog = null;
					}
				}).create();	
			// Taps outside do not close it; the back key still goes through the cancel listener
			// above.
			mPreDialog.setCanceledOnTouchOutside(false);
			mPreDialog.show();
		}
	}
}

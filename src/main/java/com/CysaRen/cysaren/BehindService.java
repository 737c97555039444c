/*
 * Runs in the background and does two jobs driven by broadcasts. It keeps a one-second repeating
 * timer that counts up to an interval read from the BPM auto-test preferences and broadcasts
 * START_BPM_AUTO_TEST each time the count is reached. A BPM_AUTO_TEST_CHANGED broadcast rereads
 * those settings and starts or stops the timer. An ACTION_ENTER_DEVICE_ACTIVITY broadcast launches
 * the activity for the given device type and wakes the screen. onCreate must get the PowerManager
 * before registering the receiver, and onDestroy unregisters it and stops the timer.
 */
package com.CysaRen.cysaren;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class BehindService extends Service {

    private String TAG = "BehindService";

    public static final String START_BPM_AUTO_TEST = "START_BPM_AUTO_TEST";

    private TimerTask autoStartBPMTest = null;
    private Timer timerBPMAutoTick = null;
    /**
     * Guards start and stop so that calling either one twice in a row does nothing the second
     * time.
     */
    private boolean timerWorking = false;
    /**
     * Seconds counted by the timer task since the last broadcast or reset; second_set is the
     * target in seconds.
     */
    private int second_count;
    private int second_set;
    private PowerManager mPowerManager;

    protected void initReceiver() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(BPMActivity.BPM_AUTO_TEST_CHANGED);
        ifilter.addAction(MainActivity.ACTION_ENTER_DEVICE_ACTIVITY);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver
        // these actions to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(onReceive, ifilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(onReceive, ifilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps a device type to its activity. An unknown type, such as the -1 default when the extra
     * is missing, starts nothing and takes no wake lock.
     */
    private void startDeviceActivity(int devType,boolean startwork){

        Context c = getBaseContext();
        Intent startIntent = null;
        switch(devType){

            case UartHandleService.MEDICARE_DEVICE_TYPE_BPM:
                startIntent = new Intent(c, BPMActivity.class);
                break;
            case UartHandleService.MEDICARE_DEVICE_TYPE_BGM:
                startIntent = new Intent(c, BGMActivity.class);
                break;
            case UartHandleService.MEDICARE_DEVICE_TYPE_BOX:
                startIntent = new Intent(c, BOXActivity.class);
                break;
            case UartHandleService.MEDICARE_DEVICE_TYPE_TEMP:
                startIntent = new Intent(c, TMPActivity.class);
                break;
            case UartHandleService.MEDICARE_DEVICE_TYPE_ECG:
                startIntent = new Intent(c, ECGActivity.class);
                break;
            default:break;
        }

        if(startIntent != null){
            startIntent.putExtra("StartWork",startwork);
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
            // instance already in the task by removing the activities above it.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            BehindService.this.startActivity(startIntent);
            // Turn the screen on for a short while so the started activity is visible
            PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            // The timed acquire releases the lock by itself after 10000 ms, that is 10 seconds, so
            // no release call is needed.
            mWakeLock.acquire(10000);
        }
    }

    protected void bpmAutoTestTimerStop(){
        CysaRenLog.d(TAG,"bpmAutoTestTimerStop");
        if(timerWorking) {
            if (timerBPMAutoTick != null) {
                // A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled
                // here and built fresh by the next start.
                timerBPMAutoTick.purge();
                timerBPMAutoTick.cancel();
                timerBPMAutoTick = null;
            }

            if(autoStartBPMTest!=null){
                autoStartBPMTest.cancel();
                autoStartBPMTest=null;
            }

            timerWorking = false;
        }
    }

    protected void bpmAutoTestTimerStart() {
        CysaRenLog.d(TAG,"bpmAutoTestTimerStart");
        if(!timerWorking) {
            timerWorking = true;
            if (autoStartBPMTest == null) {
                autoStartBPMTest = new TimerTask() {
                    @Override
                    public void run() {

                        CysaRenLog.d(TAG, "autoStartBPMTest,run=" + second_count);
                        // Example: with second_set 300 the broadcast goes out on the 300th tick,
                        // about five minutes after start, and the count returns to 0.
                        second_count++;

                        if (second_count >= second_set) {
                            second_count = 0;
                            CysaRenLog.d(TAG, "start bpm auto test");
                            Intent intent = new Intent(START_BPM_AUTO_TEST);
                            BehindService.this.sendBroadcast(intent);
                        }
                    }
                };
            }
            if (timerBPMAutoTick == null) {
                timerBPMAutoTick = new Timer(true);
                // The first run comes after 1000 ms and then every 1000 ms on the timer's daemon
                // thread; the task sends its broadcast from that thread.
                timerBPMAutoTick.schedule(autoStartBPMTest, 1000, 1000);
            }
        }
    }

    protected void bpmAutoTestTimerSet() {
        SharedPreferences shps = getSharedPreferences(BPMActivity.AUTO_TEST_CONFIG,
                Context.MODE_PRIVATE);
        int enable = shps.getInt(BPMActivity.AUTO_TEST_ENABLE, 0);
        second_set = shps.getInt(BPMActivity.AUTO_TEST_TIME, 0);
        // stored in minutes, the timer ticks every second
        second_set *= 60;
        // The timer needs both the enable flag and a positive time; a missing time reads as 0 and
        // stops it. second_count is reset even when the timer already runs, so a changed setting
        // restarts the interval from zero.
        if (enable > 0 && second_set > 0) {
            second_count = 0;
            bpmAutoTestTimerStart();
        }
        else
        {
            bpmAutoTestTimerStop();
        }
    }

    private BroadcastReceiver onReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BPMActivity.BPM_AUTO_TEST_CHANGED)) {
                bpmAutoTestTimerSet();
            }else if(action.equals(MainActivity.ACTION_ENTER_DEVICE_ACTIVITY)){
                int devType = intent.getIntExtra("deviceType",-1);
                boolean start = intent.getBooleanExtra("startWork",false);
                startDeviceActivity(devType,start);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        CysaRenLog.d(TAG, "ExampleService-->onCreate");

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        initReceiver();
        bpmAutoTestTimerSet();
    }

    @Override
    public void onDestroy() {
        BehindService.this.unregisterReceiver(onReceive);
        bpmAutoTestTimerStop();
        super.onDestroy();
        CysaRenLog.d(TAG, "ExampleService-->onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        CysaRenLog.d(TAG, "ExampleService-->onStart");
    }
}

/*
 * Robolectric tests of the pulse oximeter screen against a stub device. They cover live readings
 * and pulse beeps, spot and continuous records with their alarms, and the history browser's view,
 * scroll, zoom, upload and delete. They also cover losing the device mid-record. Records are files
 * kept per type, 5 for spot and 4 for continuous as the history test sets them up, each with an
 * 18-byte header that the helpers read through DataManager. Private widget and activity state is
 * read by reflection where the screen does not show it.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;
import com.CysaRen.cysaren.stubs.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BOXTest {
    private final Phone phone = new Phone();
    private final DataManager dm = DataManager.getInstance(phone.app);

    private String s(int id) {
        return phone.app.getString(id);
    }

    /** The active user, with SpO2 limits as given; the main screen with the terms agreed. */
    private void user(String account, boolean registed, int so2Min) {
        // Only the SpO2 lower limit is set. The spot test raises it to 98 so that its 97 average
        // warns.
        UserInfo u = new UserInfo(account, registed);
        u.name = account;
        u.so2Min = so2Min;
        dm.insertUserInfo(u);
        dm.updateActiveUser(account, registed);
        dm.setAgreement(phone.app);
        phone.launch(MainActivity.class);
    }

    /** Connects the oximeter from the main screen: the app opens its screen; then the mode button. */
    private BOXActivity connect(int mode) {
        // Waits up to 20000 ms for the oximeter screen, then up to 10000 ms for the
        // signal-strength label, before the mode button is pressed.
        phone.click(s(R.string.app_connect));
        assertTrue(phone.until(() -> phone.top() instanceof BOXActivity, 20000));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_sigStrength)), 10000));
        phone.click(s(mode));
        return (BOXActivity) phone.top();
    }

    private boolean shows(String text) {
        return phone.screen().contains(text);
    }

    private void await(String text, long ms) {
        assertTrue("no \"" + text + "\" on:\n" + phone.screen(), phone.until(() -> shows(text), ms));
    }

    /** Picks the options menu item that reads title, from the menu the screen prepares. */
    private void menu(Activity a, int title) {
        // A fresh menu is prepared on each call, so the items reflect the screen's current mode.
        // Items are matched by title text and selected directly.
        RoboMenu menu = new RoboMenu(a);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(s(title))) {
                a.onOptionsItemSelected(menu.getItem(i));
                phone.step();
                return;
            }
        }
        // Fails when the current screen offers no item with that title.
        throw new AssertionError("no menu item " + s(title));
    }

    private File[] records(int type) {
        // File.listFiles gives null for a missing directory, so callers rely on the directory
        // already existing.
        return new File(dm.getRecordDir(type)).listFiles();
    }

    private float value(String path, int item) {
        // Only the 18-byte header is read, and the item code picks the field.
        byte[] header = new byte[18];
        dm.readWaveHeader(path, header, 0);
        return dm.getValue((byte) item, header);
    }

    /** Whether a trend widget holds a point of that value (what it draws). */
    private static boolean trendHolds(View trend, float value) {
        List<DataManager.TrendFrame> frames = ReflectionHelpers.getField(trend, "mTrendFrameList");
        for (DataManager.TrendFrame f : frames) {
            for (float v : f.getTrendData()[0]) {
                // This is an exact float comparison; the checks use whole values such as 97 and
                // 120.
                if (v == value) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int field(Object o, String name) {
        return ReflectionHelpers.<Integer>getField(o, name);
    }

    @Test
    public void liveReadingShowsTheValuesWaveAndPulseBarAndBeepsUnlessMuted() {
        // The stub sends SpO2 96, pulse 75 and temperature 36.7, which appear below with their
        // labels and units.
        Device box = Device.box().oximetry(96, 75, 36.7).inRange();
        user("alice", false, 90);
        BOXActivity a = connect(R.string.app_boxSpot);
        await(s(R.string.app_boxOlabel) + ": 96%", 10000);
        assertTrue(shows(s(R.string.app_boxPlabel) + ": 75 " + s(R.string.app_PulseUnit)));
        assertTrue(shows(s(R.string.app_Templabel) + ": 36.7 " + s(R.string.app_TempUnit)));
        assertTrue(shows(s(R.string.app_sigStrength) + "8"));
        View wave = a.findViewById(R.id.box_waveSaO2);
        View bar = a.findViewById(R.id.box_barGraph);
        // Wave and bar are checked through their private fields: more than 50 wave points and a
        // bar value above zero.
        assertTrue(phone.until(() -> field(wave, "mWaveLength") > 50 && field(bar, "mValue") > 0, 10000));
        // The beep count is taken before waiting, so at least two new pulse sounds are required.
        int beeps = Sound.plays(R.raw.pulse);
        assertTrue(phone.until(() -> Sound.plays(R.raw.pulse) >= beeps + 2, 10000));

        Button volume = a.findViewById(R.id.box_btnVolume);
        // Muting switches the button icon, and no pulse sound plays for 2000 ms; unmuting restores
        // both.
        volume.performClick();
        assertEquals(R.drawable.volumeoff, shadowOf(volume.getCompoundDrawables()[0]).getCreatedFromResId());
        int muted = Sound.plays(R.raw.pulse);
        phone.run(2000);
        assertEquals(muted, Sound.plays(R.raw.pulse));
        volume.performClick();
        assertEquals(R.drawable.volumeon, shadowOf(volume.getCompoundDrawables()[0]).getCreatedFromResId());
        assertTrue(phone.until(() -> Sound.plays(R.raw.pulse) > muted, 10000));

        // With the sensor off, the screen shows the no-sensor text.
        box.sensorOff(true);
        await(s(R.string.app_nosensor), 10000);
    }

    @Test
    public void spotRecordKeepsAveragesAndConditionAndWarnsOutsideTheUsersLimits() {
        // The stub sends its default readings, and the user's SpO2 minimum of 98 sits above their
        // 97 average.
        Device.box().inRange();
        user("alice", false, 98);
        BOXActivity a = connect(R.string.app_boxSpot);
        phone.click(s(R.string.app_start));
        assertTrue(shows(s(R.string.app_selectTestCondition)));
        phone.click(s(R.string.app_testCondition1));
        assertTrue(shows(s(R.string.app_stop)));
        // Choosing a condition creates the record file at once; stopping before the spot is done
        // deletes it.
        assertEquals(1, records(5).length);
        phone.click(s(R.string.app_stop));
        assertEquals(0, records(5).length);

        phone.click(s(R.string.app_start));
        phone.click(s(R.string.app_testCondition2));
        // A full spot runs until the title reports it is done, waited for up to 90000 ms.
        assertTrue(phone.until(() -> a.getTitle().toString().contains(s(R.string.app_spotDone)), 90000));
        String path = records(5)[0].getPath();
        assertEquals(97, value(path, DataManager.BOX_OXGEN), 0);
        assertEquals(72, value(path, DataManager.BOX_PULSE), 0);
        assertEquals(36.5, value(path, DataManager.BOX_TEMP), 0.01);
        assertEquals(2, value(path, DataManager.TEST_CONDITION), 0);
        // The header keeps the averages, condition 2 and more than 500 samples.
        assertTrue(value(path, DataManager.ECG_STOTAL) > 500);
        // 97 is below the minimum of 98, so it raises the low-SpO2 alarm, while pulse 72 raises
        // none.
        await(s(R.string.alarm_SpO2L), 2000);
        assertFalse(shows(s(R.string.alarm_pulseH)));
        phone.click(s(R.string.app_ok));
        // After OK, the record's averages appear in the list and the SpO2 trend holds 97.
        assertTrue(shows("97\n72\n36.5\n"));
        assertTrue(trendHolds(a.findViewById(R.id.box_SaO2Trend), 97));
    }

    @Test
    public void continuousRecordSavesTrendPointsAndWarnsOutsideItsOwnLimits() {
        Device.box().oximetry(97, 120, 36.5).inRange();
        user("alice", false, 90);
        BOXActivity a = connect(R.string.app_boxLong);
        assertEquals(s(R.string.app_OximeterContinuousMode), a.getTitle().toString());
        // Continuous mode has its own alarm settings. Enabling the pulse alarm with a max of 110
        // stores both values in shared preferences.
        menu(a, R.string.alarm_setting);
        phone.click(s(R.string.app_pulse));
        ((TextView) phone.dialogs().get(0).findViewById(R.id.eTxtPulseMax)).setText("110");
        phone.click(s(R.string.app_ok));
        assertTrue(phone.app.getSharedPreferences(BOXActivity.CONTINUOUS_COLLECTION_CONFIG, 0)
                .getBoolean(BOXActivity.CONTINUOUS_PULSEALERT_ENABLE, false));
        assertEquals(110, phone.app.getSharedPreferences(BOXActivity.CONTINUOUS_COLLECTION_CONFIG, 0)
                .getInt(BOXActivity.CONTINUOUS_PULSEALERT_MAX, 0));

        phone.click(s(R.string.app_start));
        long started = SystemClock.uptimeMillis();
        // Pulse 120 exceeds 110, so the alarm shows soon after start.
        await(s(R.string.alarm_pulseH), 10000);
        phone.click(s(R.string.app_ok));
        // Trend points are saved while recording. Point 0 holds pulse 120, and the dismissed alarm
        // does not come back meanwhile.
        assertTrue(phone.until(() -> dm.getTrendTotal(4) >= 2, 30000));
        byte[] point = new byte[18];
        dm.readTrend(4, 0, point, 0);
        assertEquals(120, dm.getValue(DataManager.BOX_PULSE, point), 0);
        assertFalse(shows(s(R.string.alarm_pulseH)));
        // Stopping asks for confirmation; after OK, one continuous record exists.
        phone.click(s(R.string.app_stop));
        phone.click(s(R.string.app_ok));
        assertTrue(shows(s(R.string.app_start)));
        assertEquals(1, records(4).length);

        // Switching to spot mode and back keeps the continuous trends.
        menu(a, R.string.app_boxSpot);
        assertTrue(a.getTitle().toString().startsWith(s(R.string.app_OximeterSpotMode)));
        menu(a, R.string.app_boxLong);
        assertEquals(s(R.string.app_OximeterContinuousMode), a.getTitle().toString());
        assertTrue(trendHolds(a.findViewById(R.id.box_PulseTrend), 120));

        // Leaving from spot mode keeps the finished continuous record.
        menu(a, R.string.app_boxSpot);
        // Back from spot mode leaves without a prompt.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        phone.step();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(1, records(4).length);
        // Opened again, the continuous button shows the continuous trends.
        phone.click(s(R.string.app_deviceTypeBOX));
        BOXActivity again = (BOXActivity) phone.top();
        phone.click(s(R.string.app_boxLong));
        assertTrue(phone.until(() -> trendHolds(again.findViewById(R.id.box_PulseTrend), 120), 5000));

        // records are named by their start second on the phone's clock
        assertTrue(phone.until(() -> SystemClock.uptimeMillis() > started + 1000, 10000));
        phone.click(s(R.string.app_start));
        // Back during a running record asks for confirmation; after OK the record is kept, making
        // two.
        again.onKeyUp(KeyEvent.KEYCODE_BACK, null);
        phone.click(s(R.string.app_ok));
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(2, records(4).length);
    }

    /** A record as the screen stores one: header with the averages and condition, then the pleth. */
    private String store(int type, int spo2, int pulse, float temp, int samples, int second) {
        // Only the second argument varies between records, which gives each its own file name.
        Time t = new Time();
        t.set(second, 0, 10, 1, 0, 2025);
        byte[] header = new byte[18];
        // The header starts with the time and a zero sample count before the samples go to the
        // file.
        dm.pushDTBytes(t, header);
        dm.pushSampleCnt(0, header);
        String path = dm.genRecordFilePath(type, t);
        dm.writeHeader(path, header, 0);
        // The pleth samples cycle from 10 to 59.
        byte[] wave = new byte[samples];
        for (int i = 0; i < samples; i++) {
            wave[i] = (byte) (i % 50 + 10);
        }
        dm.writeSample(path, wave, 0, samples);
        // The header is read back after the samples are written. The averages and condition 3 are
        // then added, and the header is written again.
        dm.readWaveHeader(path, header, 0);
        dm.pushBoxResult((byte) spo2, (byte) pulse, temp, header);
        dm.pushTestCondition(3, header);
        dm.writeHeader(path, header, 0);
        return path;
    }

    private void touch(View v, int action, float... xy) {
        // xy holds one x,y pair per pointer, and pointer ids run 0, 1 and so on in order.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event is dispatched straight to the view rather than through the activity.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void historyViewsScrollsZoomsAndDeletesAndASpotRecordUploads() throws Exception {
        HealthServer server = new HealthServer().pointApp(phone.app);
        user("bob", true, 90);
        // Creates the record directories that store() writes into and records() lists.
        dm.createDir(4);
        dm.createDir(5);
        // Spot records are stored at seconds 1 and 2 and a continuous one at second 3; the history
        // is then opened for each mode.
        String older = store(5, 95, 66, 36.2f, 800, 1);
        String newer = store(5, 98, 70, 36.6f, 800, 2);
        String continuous = store(4, 97, 72, 36.5f, 800, 3);
        phone.click(s(R.string.app_deviceTypeBOX));
        BOXActivity a = (BOXActivity) phone.top();
        menu(a, R.string.menu_history);
        phone.click(s(R.string.app_boxLong));
        // The continuous history lists only the continuous record.
        assertTrue(shows(new File(continuous).getName()) && !shows(new File(older).getName()));
        phone.top().onBackPressed();
        phone.step();
        menu(a, R.string.menu_history);
        phone.click(s(R.string.app_boxSpot));
        assertTrue(phone.top() instanceof HistoryBrowser);
        String name = new File(older).getName();
        assertTrue(shows(name) && shows(new File(newer).getName()) && !shows(new File(continuous).getName()));
        phone.longClick(name);
        phone.click(s(R.string.menu_historyView));
        // Viewing returns to the same oximeter screen with the record's values and file name.
        assertTrue(phone.top() == a);
        await(s(R.string.app_boxOlabel) + ": 95%", 2000);
        assertTrue(shows(s(R.string.app_boxPlabel) + ": 66 "));
        assertTrue(shows(name));
        WaveWidget wave = a.findViewById(R.id.box_waveSaO2);
        // The wave holds a full display buffer of samples from the record.
        assertEquals(wave.getShowBuffLength(), field(wave, "mWaveLength"));

        // A drag from x 200 to x 100 sets the view offset to 100.
        touch(wave, MotionEvent.ACTION_DOWN, 200, 50);
        touch(wave, MotionEvent.ACTION_MOVE, 100, 50);
        touch(wave, MotionEvent.ACTION_UP, 100, 50);
        assertEquals(100, field(a, "mViewWaveOffset"));
        touch(wave, MotionEvent.ACTION_DOWN, 100, 50);
        // A second pointer goes down 40 px from the first, then both spread to 120 px apart, which
        // sets zoom scale 2.
        touch(wave, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 50, 140, 50);
        touch(wave, MotionEvent.ACTION_MOVE, 60, 50, 180, 50);
        assertEquals(2, wave.getZoomScale());

        // For a registered user, viewing a record that has not been uploaded yet prompts for
        // upload.
        assertTrue(shows(s(R.string.pt_needUploadNotice)));
        phone.click(s(R.string.pt_yes));
        assertTrue(phone.until(() -> !server.uploads.isEmpty(), 10000));
        // Splitting with -1 keeps the empty fields, so positions stay fixed: field 5 is pulse 66
        // and field 9 is SpO2 95.
        String[] data = server.uploads.get(0).split("@", -1);
        assertEquals("66", data[5]);
        assertEquals("95", data[9]);
        // After the upload, the file's header marks the record as uploaded.
        assertTrue(phone.until(() -> value(older, DataManager.RECORD_UPLOADED) == 1, 5000));
        server.stop();

        phone.click(s(R.string.app_back));
        menu(a, R.string.menu_history);
        phone.click(s(R.string.app_boxSpot));
        phone.longClick(name);
        // Deleting removes the file and its row, leaving the newer spot record.
        phone.click(s(R.string.menu_historyDelete));
        assertFalse(new File(older).exists());
        assertFalse(shows(name));
        assertEquals(1, records(5).length);
    }

    @Test
    public void losingTheOximeterDropsThePartialSpotRecordAndStartThenFindsNoDevice() {
        Device box = Device.box().inRange();
        user("alice", false, 90);
        connect(R.string.app_boxSpot);
        phone.click(s(R.string.app_start));
        phone.click(s(R.string.app_testCondition1));
        assertEquals(1, records(5).length);
        // Losing the device mid-spot returns the screen to idle and drops the partial record.
        box.outOfRange();
        await(s(R.string.app_deviceIdle), 10000);
        assertEquals(0, records(5).length);
        assertTrue(shows(s(R.string.app_boxOlabel) + ": --%"));
        // Start with no device reports not found and does not offer conditions.
        phone.click(s(R.string.app_start));
        assertTrue(shows(s(R.string.app_notfound)));
        assertFalse(shows(s(R.string.app_selectTestCondition)));
    }
}

/*
 * Drives the ECG screens end to end under Robolectric. A simulated phone launches activities and
 * clicks by visible text, a scripted ECG device streams a wave, and a local health server takes
 * uploads. Helpers build state through DataManager the way the app does: a user with heart-rate
 * limits, and record files written header first, then samples, then a trend point. They read it
 * back through DataManager or through private view fields via reflection. Each test reaches the
 * ECG screen either through a device connection or from the main grid without one, then checks
 * status text, record files, trend data and what the wave and trend widgets hold.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ECGTest {
    private final Phone phone = new Phone();
    /**
     * The helpers and the app under test share this DataManager instance, so records written here
     * are the ones the activities list and read.
     */
    private final DataManager dm = DataManager.getInstance(phone.app);

    /**
     * Looks a string resource up in the app, so assertions compare against whatever text the
     * current resources yield.
     */
    private String s(int id) {
        return phone.app.getString(id);
    }

    /** An active user, stored as the users screen stores one, with these heart-rate limits. */
    private void user(String account, boolean registed, int hrMin, int hrMax) {
        UserInfo u = new UserInfo(account, registed);
        u.name = account;
        u.city = "Hangzhou";
        u.userID = "id-" + account;
        // With limits 50 and 70, a measured rate of 75 lies above the maximum, which is what makes
        // the first test expect the high-rate warning.
        u.heartRateMin = hrMin;
        u.heartRateMax = hrMax;
        dm.insertOrUpdateUserInfo(u, true, true);
    }

    private ECGActivity ecg() {
        return (ECGActivity) phone.top();
    }

    private String status() {
        return ((TextView) ecg().findViewById(R.id.ecg_txtStatus)).getText().toString();
    }

    private WaveWidget wave() {
        return ecg().findViewById(R.id.ecg_wave);
    }

    private byte[] waveShown() {
        // Reads the widget's private buffer and length fields; only the first mWaveLength bytes
        // are valid, so the copy stops there and can be compared with a record file's samples.
        byte[] buff = ReflectionHelpers.getField(wave(), "mWaveBuff");
        return Arrays.copyOf(buff, (Integer) ReflectionHelpers.getField(wave(), "mWaveLength"));
    }

    private String[] records() {
        // Directory 7 is the one every helper here writes ECG records to. Sorting fixes the order,
        // and the tests take index 0 as the only record and index 5 as the newest of six, relying
        // on name order following record time.
        String[] names = new File(dm.getRecordDir(7)).list();
        Arrays.sort(names);
        return names;
    }

    private byte[] header(String path) {
        byte[] h = new byte[18];
        // A header is 18 bytes; a failed read fails the test at once instead of handing back an
        // unread array.
        assertTrue(dm.readWaveHeader(path, h, 0));
        return h;
    }

    private byte[] samples(String path) {
        // Sized from the sample count DataManager reports for the file, so the array holds every
        // sample written after the header.
        byte[] d = new byte[dm.getWaveSampleTotal(path)];
        dm.readWaveSample(path, d, 0, d.length);
        return d;
    }

    /** The main screen, terms agreed (and, with no user yet, the prompt to add one closed). */
    private void main() {
        dm.setAgreement(phone.app);
        phone.launch(MainActivity.class);
        // The add-user prompt appears only when no valid user exists, so it is closed only if a
        // dialog is showing; a test that stored a user first finds none.
        if (!phone.dialogs().isEmpty()) {
            phone.click(s(R.string.app_cancel));
        }
    }

    /** The main screen with the stand-in ECG connected: the app opens the ECG screen by itself. */
    private void connected(Device device) {
        main();
        phone.click(s(R.string.app_connect));
        // Polls until the app opens the ECG screen by itself after connecting, failing after 10
        // seconds.
        assertTrue(phone.until(() -> phone.top() instanceof ECGActivity, 10000));
        phone.click(s(R.string.app_start)); // the guide picture goes away
        // Measurement tests start from this device-ready status.
        assertTrue(phone.until(() -> s(R.string.app_deviceReady).equals(status()), 5000));
    }

    /** The ECG screen without a device, from the main screen's grid. */
    private void offline() {
        main();
        phone.click(s(R.string.app_deviceTypeECG));
        assertTrue(phone.top() instanceof ECGActivity);
    }

    /** Picks the options menu item that reads title, from the menu the activity inflates. */
    private void menu(Activity activity, int title) {
        // A fresh RoboMenu filled by the activity's own onCreateOptionsMenu gives the items and
        // titles a user would see. Stepping the phone after selecting one lets any screen it
        // starts come to the top before the caller checks it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(s(title))) {
                activity.onOptionsItemSelected(menu.getItem(i));
                phone.step();
                return;
            }
        }
        throw new AssertionError("no menu item " + s(title));
    }

    private static byte[] signal(int n, int phase) {
        byte[] d = new byte[n];
        for (int i = 0; i < n; i++) {
            // A sine around 128 with amplitude 60 and a period of about 56.5 samples (2π·9).
            // Values run from 68 to 188, and the byte cast wraps those above 127, so i = 0 with
            // phase 0 gives 128, stored as -128.
            d[i] = (byte) (128 + 60 * Math.sin((i + phase) / 9.0));
        }
        return d;
    }

    /** A record kept as ECGActivity keeps one: the wave file (header, samples) and its trend point. */
    private String keep(int day, int hour, int rate, int status, byte[] samples) {
        Time t = new Time();
        // Time.set takes second, minute, hour, day of month, month and year, so each record sits
        // at the given hour of the given day, month index 0; distinct days or hours give distinct
        // file paths.
        t.set(0, 0, hour, day, 0, 1970);
        byte[] h = new byte[18];
        dm.createDir(7);
        // The header is assembled in one 18-byte array: time, a sample count of 0, rate and
        // status, then test condition 1.
        dm.pushDTBytes(t, h);
        dm.pushSampleCnt(0, h);
        dm.pushEcgResult((byte) rate, (byte) status, h);
        dm.pushTestCondition(1, h);
        String path = dm.genRecordFilePath(7, t);
        // The header is written before the samples, the same layout the first test checks as 18
        // header bytes followed by the samples.
        dm.writeHeader(path, h, 0);
        dm.writeSample(path, samples, 0, samples.length);
        // The trend point comes from the same header, so the trend screens see this record's time
        // and rate.
        dm.saveTrend(7, h, 0);
        return path;
    }

    private static void touch(View v, int action, float... xy) {
        // Pairs in xy become pointers in order, pointer i with id i; an odd trailing value is
        // dropped by the integer halving.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        // Dispatching through dispatchTouchEvent runs the view's touch handling and child hit
        // testing as the framework would, with zero times and unit precision.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aMeasurementDrawsTheWaveKeepsTheRecordShowsTheResultAndWarns() {
        user("ann", false, 50, 70);
        // The device reports rate 75 with status 3, and status 3 is what later yields the third
        // abnormal result text.
        Device device = Device.ecg().inRange().heart(75, 3);
        connected(device);
        device.pressStart();
        assertTrue(phone.until(() -> s(R.string.app_working).equals(status()), 5000));
        // The wave holds what the record file holds so far, frame by frame.
        String path = dm.getRecordDir(7) + "/" + records()[0];
        // Checked while measuring, so this holds only if the widget shows exactly the samples
        // already on disk, at least 100 of them.
        assertTrue(phone.until(() -> {
            byte[] kept = samples(path);
            return kept.length >= 100 && Arrays.equals(kept, waveShown());
        }, 5000));
        assertTrue(phone.until(() -> s(R.string.app_parsing).equals(status()), 5000));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_testCondition4)), 5000));
        // The condition picked here is the value the header's test condition field must then hold.
        phone.click(s(R.string.app_testCondition4));

        byte[] h = header(path);
        assertEquals(75, (int) dm.getValue(DataManager.ECG_RATE, h));
        assertEquals(3, (int) dm.getValue(DataManager.ECG_STATUS, h));
        assertEquals(4, (int) dm.getValue(DataManager.TEST_CONDITION, h));
        assertEquals(450, dm.getWaveSampleTotal(path));
        // 450 samples plus the 18-byte header give a 468-byte file.
        assertEquals(450 + 18, new File(path).length());
        byte[] trend = new byte[18];
        // One measurement leaves exactly one trend point, carrying the same rate as the header.
        assertEquals(1, dm.getTrendTotal(7));
        assertTrue(dm.readTrend(7, 0, trend, 0));
        assertEquals(75, (int) dm.getValue(DataManager.ECG_RATE, trend));

        String screen = phone.screen();
        assertTrue(screen, screen.contains("75 " + s(R.string.app_rateUnit)));
        assertTrue(screen.contains(s(R.string.app_Succ)));
        assertEquals(s(R.string.app_rate) + ":75 " + s(R.string.app_rateUnit) + ", " + s(R.string.app_status)
                + s(R.string.app_resultAbnormal3), ReflectionHelpers.getField(wave(), "mStrDesc"));
        // The warning line appears because 75 exceeds the user's maximum of 70.
        assertTrue(screen.contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_heartRateH)));
    }

    @Test
    public void poorSignalAFailedTestOrAConfirmedStopKeepNoRecord() {
        // Device status 16 makes the app report a poor signal, and no file is written for it.
        Device device = Device.ecg().inRange().heart(75, 16);
        connected(device);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> s(R.string.app_signalPoor).equals(status()), 8000));
        assertEquals(0, records().length);

        // The next test is set to fail, and again nothing is kept.
        device.heart(75, 0).fail(1);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> s(R.string.app_Failed).equals(status()), 8000));
        assertEquals(0, records().length);

        phone.click(s(R.string.app_start));
        // A running measurement has already created its file, which the confirmed stop must then
        // delete.
        assertTrue(phone.until(() -> s(R.string.app_working).equals(status()) && records().length == 1, 5000));
        phone.click(s(R.string.app_cancel));
        assertTrue(phone.screen().contains(s(R.string.app_boxStopConfirm)));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.until(() -> s(R.string.app_deviceReady).equals(status()), 5000));
        // Stopping sends the device the command text "D1", and both the file and any trend point
        // are gone.
        assertTrue(device.received().contains("D1"));
        assertEquals(0, records().length);
        assertEquals(0, dm.getTrendTotal(7));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void lastRecordsShowTheNewestFiveAndUploadOneForARegisteredUser() throws Exception {
        // Pointing the app at the local server makes uploads land in server.uploads; the finally
        // block stops the server even when an assertion fails.
        HealthServer server = new HealthServer().pointApp(phone.app);
        try {
            user("bob", true, 60, 100);
            byte[] wave = signal(30, 0);
            for (int day = 1; day <= 6; day++) {
                // Rates are 61 to 66 for days 1 to 6. Only day 6 has status 2, so the newest row
                // shows the second abnormal text and the others show normal.
                keep(day, 10, 60 + day, day == 6 ? 2 : 0, wave);
            }
            offline();
            menu(ecg(), R.string.app_lastRecords);
            assertTrue(phone.top() instanceof ECGLastRecordActivity);
            String screen = phone.screen();
            // Rows run newest first, day 6 then day 5, each giving time, rate, status and upload
            // mark; day 6 starts out marked not uploaded.
            assertTrue(screen, screen.contains(s(R.string.app_testTime) + "\n" + s(R.string.app_heartRate) + "\n"
                    + s(R.string.app_status) + "\n" + s(R.string.pt_upload) + "\n"
                    + "1970-01-06 10:00:00\n66\n" + s(R.string.app_resultAbnormal2) + "\n" + s(R.string.pt_unUploadedInd)
                    + "\n1970-01-05 10:00:00\n65\n" + s(R.string.app_resultNormal) + "\n"));
            assertTrue(screen.contains("1970-01-02 10:00:00\n62\n"));
            // Six records but five rows: day 1, the oldest, is left out.
            assertFalse(screen.contains("1970-01-01"));

            // The upload cell lies beyond the display's edge until the table is scrolled sideways.
            View table = phone.top().findViewById(R.id.tabLastRecords);
            ArrayList<View> cells = new ArrayList<>();
            table.findViewsWithText(cells, s(R.string.pt_unUploadedInd), View.FIND_VIEWS_WITH_TEXT);
            ((View) table.getParent()).scrollBy(table.getWidth(), 0);
            phone.step();
            Rect r = new Rect();
            // Fully visible means the visible rectangle is as wide as the cell, so a tap at its
            // centre lands on it.
            assertTrue(cells.get(0).getGlobalVisibleRect(r) && r.width() == cells.get(0).getWidth());
            View window = phone.top().getWindow().getDecorView();
            // Tapped through the window's decor view so hit testing picks whatever lies at that
            // point, as a finger would.
            touch(window, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(window, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
            phone.step();
            assertTrue(phone.screen().contains(s(R.string.pt_uploadConfirm)));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_testTime) + "\n"
                    + s(R.string.app_heartRate) + "\n" + s(R.string.app_status) + "\n" + s(R.string.pt_upload)
                    + "\n1970-01-06 10:00:00\n66\n" + s(R.string.app_resultAbnormal2) + "\n"
                    + s(R.string.pt_uploadedInd) + "\n"), 10000));
            StringBuilder hex = new StringBuilder();
            for (byte b : wave) {
                // "%02x" on a Byte adds 256 to negative values, so -128 becomes "80", giving two
                // hex digits per sample.
                hex.append(String.format("%02x", b));
            }
            // Exactly one upload, for day 6's record; its body is '@'-separated fields ending with
            // the sample bytes in hex.
            assertEquals(Arrays.asList("bob@@@@19700106100000@66@1@2@150@" + hex), server.uploads);
            // Sorted index 5 is day 6's record, whose header flag must now be set.
            assertEquals(1, (int) dm.getValue(DataManager.RECORD_UPLOADED, header(dm.getRecordDir(7) + "/" + records()[5])));
        } finally {
            server.stop();
        }
    }

    @Test
    public void historyViewsARecordsWaveWithDragAndPinchAndDeletesOne() {
        // 600 samples for the newer record, so the window can move 100 on and still be full.
        byte[] wave = signal(600, 0);
        String older = keep(2, 9, 72, 0, signal(400, 5));
        String newer = keep(3, 9, 88, 1, wave);
        offline();
        menu(ecg(), R.string.app_historyView);
        assertTrue(phone.top() instanceof HistoryBrowser);
        String newerName = new File(newer).getName();
        // Newest first: the day 3 file is listed above the day 2 file.
        assertTrue(phone.screen().contains(newerName + "\n" + new File(older).getName() + "\n"));

        phone.longClick(newerName);
        phone.click(s(R.string.menu_historyView));
        phone.step();
        assertTrue(phone.top() instanceof ECGActivity);
        // When a stored record is viewed, the status line shows its file name instead of a device
        // state.
        assertEquals(newerName, status());
        assertTrue(phone.screen().contains("88 " + s(R.string.app_rateUnit)));
        // Status 1 in the header gives the first abnormal text.
        assertTrue(((String) ReflectionHelpers.getField(wave(), "mStrDesc")).endsWith(s(R.string.app_resultAbnormal1)));
        int shown = wave().getShowBuffLength();
        // Viewing starts at sample 0 with as many samples as the widget shows at zoom 1.
        assertArrayEquals(Arrays.copyOfRange(wave, 0, shown), waveShown());

        // Drag left by 100 px: the window moves 100 samples on.
        touch(wave(), MotionEvent.ACTION_DOWN, 200, 50);
        touch(wave(), MotionEvent.ACTION_MOVE, 100, 50);
        touch(wave(), MotionEvent.ACTION_UP, 100, 50);
        assertArrayEquals(Arrays.copyOfRange(wave, 100, 100 + shown), waveShown());

        // Pinch out around x = 150: twice the zoom, half the samples, from 75 samples further on.
        touch(wave(), MotionEvent.ACTION_DOWN, 100, 50);
        // The second finger is pointer index 1, encoded in the action's pointer-index bits.
        touch(wave(), MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 50, 200, 50);
        // The fingers go from 100 px apart to 200 px apart, which doubles the zoom.
        touch(wave(), MotionEvent.ACTION_MOVE, 50, 50, 250, 50);
        assertEquals(2, wave().getZoomScale());
        assertEquals(shown / 2, wave().getShowBuffLength());
        byte[] now = waveShown();
        // The drag had already moved the window to sample 100, so 100 + 75 puts the first shown
        // sample at 175. Only the last shown / 2 entries are compared, since the valid length can
        // exceed what is shown.
        assertArrayEquals(Arrays.copyOfRange(wave, 175, 175 + shown / 2),
                Arrays.copyOfRange(now, now.length - shown / 2, now.length));
        // The drawn wave starts at the first sample shown.
        List<Float> ys = new ArrayList<>();
        // The canvas records only black drawLine calls, which are the wave's strokes, keeping each
        // start y in order.
        wave().draw(new Canvas(Bitmap.createBitmap(wave().getWidth(), wave().getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                if (paint.getColor() == Color.BLACK) {
                    ys.add(y0);
                }
            }
        });
        // WaveFCalc, called reflectively, maps a sample byte to a y coordinate. The first recorded
        // y must equal it for the first shown sample, which lies getShowBuffLength entries back
        // from the buffer's valid end.
        assertEquals((int) ReflectionHelpers.callInstanceMethod(wave(), "WaveFCalc", ClassParameter.from(byte.class,
                now[now.length - wave().getShowBuffLength()])), ys.get(0), 0);

        menu(ecg(), R.string.app_historyView);
        phone.longClick(new File(older).getName());
        phone.click(s(R.string.menu_historyDelete));
        // Deleting removes the file from disk and its row from the list, leaving the newer record.
        assertFalse(new File(older).exists());
        assertFalse(phone.screen().contains(new File(older).getName()));
        assertTrue(phone.screen().contains(newerName));
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> plotted(TrendWidget trend) {
        List<Integer> values = new ArrayList<>();
        for (DataManager.TrendFrame f : (List<DataManager.TrendFrame>) ReflectionHelpers.getField(trend, "mTrendFrameList")) {
            for (float v : f.getTrendData()[0]) {
                if (v > 0) {
                    values.add((int) v);
                }
            }
        }
        return values;
    }

    @Test
    public void heartRateTrendOpensOnAWeekAndFollowsTheSpinnerAndSwipes() {
        // Rates 70, 80 and 90 on days 1, 3 and 5.
        keep(1, 8, 70, 0, signal(10, 0));
        keep(3, 12, 80, 0, signal(10, 0));
        keep(5, 20, 90, 0, signal(10, 0));
        offline();
        menu(ecg(), R.string.menu_trend);
        assertTrue(phone.top() instanceof ECGTrendActivity);
        TrendWidget trend = phone.top().findViewById(R.id.mECGTrendView);
        Spinner span = phone.top().findViewById(R.id.ecgTrend_Spinner);
        // Trend data is waited for rather than read at once, since the first value may come later.
        assertTrue(phone.until(() -> !plotted(trend).isEmpty(), 5000));
        assertEquals(TrendWidget.TREND_MODE_WEEK, trend.getMode());
        assertTrue(phone.screen().contains("1 week"));
        // One week covers all three records.
        assertEquals(Arrays.asList(70, 80, 90), plotted(trend));

        // Spinner position 3 selects day mode, which opens on the newest day, day 5 with 90.
        span.setSelection(3);
        assertTrue(phone.until(() -> trend.getMode() == TrendWidget.TREND_MODE_DAY, 5000));
        assertEquals(Arrays.asList(90), plotted(trend));

        // Two swipes to the right: back to the day before, then to the 3rd.
        for (int i = 0; i < 2; i++) {
            touch(trend, MotionEvent.ACTION_DOWN, 250, 100);
            // Each drag moves 50 px to the right.
            touch(trend, MotionEvent.ACTION_MOVE, 300, 100);
            touch(trend, MotionEvent.ACTION_UP, 300, 100);
            phone.step();
        }
        // Day 4 holds no record, so the second swipe's day shows only 80.
        assertEquals(Arrays.asList(80), plotted(trend));
    }

    @Test
    public void aTrendTakesFramesAndModesBeforeItIsFirstDrawn() {
        // Built but never attached or drawn, to show that the widget accepts data and mode changes
        // before its first layout.
        TrendWidget unseen = new TrendWidget(phone.app);
        unseen.setParameters(1, 200, 0, 10, 5);
        // appendTrend adds at the end and insertTrend at the front, so 60 precedes 70.
        unseen.appendTrend(dm.new TrendFrame("1970-01-02", null, true, new float[][] {{70}}));
        unseen.insertTrend(dm.new TrendFrame("1970-01-01", null, true, new float[][] {{60}}));
        assertEquals(Arrays.asList(60, 70), plotted(unseen));
        // Walks every mode constant from hour to year as consecutive ints; the test passes when
        // none of them throws.
        for (int mode = TrendWidget.TREND_MODE_1HOUR; mode <= TrendWidget.TREND_MODE_YEAR; mode++) {
            unseen.setMode(mode);
        }
    }
}

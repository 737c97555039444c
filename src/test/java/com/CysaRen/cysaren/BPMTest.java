/*
 * Robolectric tests that drive the blood-pressure screen against a stub device, phone and health
 * server. Each test uses open to connect from the main screen and waits for the BPM screen to read
 * ready. It then runs spot or continuous measurements and checks the records DataManager stores,
 * the screen text, warnings, history, upload and trend plots. The helpers share one Phone and the
 * DataManager singleton of its app, so records written by the app are read back directly. spot and
 * the screen helpers assume the BPM screen is on top, so open must run first.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;
import com.CysaRen.cysaren.stubs.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BPMTest {
    private final Phone phone = new Phone();
    /**
     * The same DataManager singleton the app writes to. Reading it back checks stored records, and
     * writing it seeds readings before the screen opens.
     */
    private final DataManager dm = DataManager.getInstance(phone.app);

    private String s(int id) {
        return phone.app.getString(id);
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    private String condition(int i) {
        // Entry i of the test-condition list built with argument 1. Tests click it by its text, so
        // index i is its place in the list the screen shows.
        return TestCondistion.getInstance(phone.app, 1).getConditions().get(i);
    }

    /** The main screen connects the device; BehindService opens the BPM screen, which reads ready. */
    private BPMActivity open(Device bpm) {
        // The agreement is stored before launch. A dialog still shown at launch is cancelled so
        // the Connect button can be clicked.
        dm.setAgreement(phone.app);
        phone.launch(MainActivity.class);
        if (!phone.dialogs().isEmpty()) {
            phone.click(s(R.string.app_cancel));
        }
        phone.click(s(R.string.app_connect));
        // Both conditions must hold at once within 20 s: the BPM screen is on top and its status
        // already reads device-ready.
        assertTrue(phone.until(() -> phone.top() instanceof BPMActivity
                && text(R.id.bpm_txtStatus).equals(s(R.string.app_deviceReady)), 20000));
        return (BPMActivity) phone.top();
    }

    /** Start, then the test condition picked from the list the result opens. */
    private void spot(int condition) {
        phone.click(s(R.string.app_start));
        // Waits up to 10 s for the condition list to open after the result, then picks entry
        // condition by its text, which saves the record.
        assertTrue(phone.until(() -> phone.screen().contains("| " + s(R.string.app_selectTestCondition)), 10000));
        phone.click(condition(condition));
    }

    private String result(int sbp, int dbp, int pulse) {
        // Each line ends in \r\n, so result(128, 82, 71) is three lines of label plus value and
        // unit. Callers that add "\r\n" and a time get an empty line between the values and the
        // time.
        return s(R.string.app_resultSBP) + sbp + " mmHg\r\n" + s(R.string.app_resultDBP) + dbp + " mmHg\r\n"
                + s(R.string.app_resultPulse) + pulse + " bpm\r\n";
    }

    /** SBP, DBP, pulse, test condition and uploaded mark of stored record i (0 = newest). */
    private int[] record(int type, int i) {
        // Stored records are read into an 18-byte buffer throughout these tests.
        byte[] r = new byte[18];
        // readRecord must succeed, so asking for an index past the stored records fails here
        // instead of decoding an empty buffer.
        assertTrue(dm.readRecord(type, i, r, 0));
        int[] v = new int[5];
        byte[] items = {7, 8, 9, 30, 31};
        for (int k = 0; k < 5; k++) {
            v[k] = (int) dm.getValue(items[k], r);
        }
        return v;
    }

    private String time(int type, int i) {
        byte[] r = new byte[18];
        dm.readRecord(type, i, r, 0);
        // Items 3, 4 and 5 fill the clock part and items 0, 1 and 2 the date part. The two spaces
        // between them are what the regex in the spot test splits on.
        return String.format("%02d:%02d:%02d  %04d/%02d/%02d", (int) dm.getValue((byte) 3, r),
                (int) dm.getValue((byte) 4, r), (int) dm.getValue((byte) 5, r), (int) dm.getValue((byte) 0, r),
                (int) dm.getValue((byte) 1, r), (int) dm.getValue((byte) 2, r));
    }

    /** The history's name of stored record i: its time. */
    private String name(int type, int i) {
        byte[] r = new byte[18];
        dm.readRecord(type, i, r, 0);
        // format2445 of the record's Time is the text a history row shows, so tests click and find
        // rows by this string.
        return dm.getTime(r).format2445();
    }

    /** The values the trend widget plots, sorted. */
    private List<Integer> plotted(int trend) {
        // The widget's private frame list is read by reflection. Each frame gives rows of floats
        // from getTrendData.
        List<DataManager.TrendFrame> frames = ReflectionHelpers.getField(phone.top().findViewById(trend), "mTrendFrameList");
        List<Integer> values = new ArrayList<>();
        for (DataManager.TrendFrame f : frames) {
            for (float[] row : f.getTrendData()) {
                for (float v : row) {
                    // Only positive values count, so empty slots add nothing. Sorting removes
                    // series order, so one 128/82 reading gives [82, 128].
                    if (v > 0) {
                        values.add((int) v);
                    }
                }
            }
        }
        values.sort(null);
        return values;
    }

    /** The screen's options menu as it is offered. */
    private RoboMenu menu() {
        // A new menu is built on each call and onPrepareOptionsMenu fills it, so a missing item
        // means the screen hides it in its current state.
        RoboMenu m = new RoboMenu(phone.top());
        phone.top().onPrepareOptionsMenu(m);
        return m;
    }

    private void menu(int id) {
        // The item must be offered before it is selected. step lets work posted by the selection
        // run before the caller goes on.
        assertNotNull(menu().findItem(id));
        phone.top().onOptionsItemSelected(menu().findItem(id));
        phone.step();
    }

    /**
     * Sets the text of the view id in the newest open dialog.
     */
    private void type(int id, String value) {
        ((TextView) phone.dialogs().get(phone.dialogs().size() - 1).findViewById(id)).setText(value);
    }

    private String notification() {
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the ticker text of the first posted notification, or null when none is posted,
        // so an until on it keeps polling.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null
                : String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText);
    }

    private void registeredUser(String account) {
        // The account is also the user's name and becomes the active user. The upload string in
        // the upload test begins with this account.
        UserInfo u = new UserInfo(account, true);
        u.name = account;
        u.userID = "1000";
        dm.insertUserInfo(u);
        dm.updateActiveUser(account, true);
    }

    @Test
    public void spotMeasurementIsSavedShownTabledAndPlotted() {
        Device bpm = Device.bpm().inRange();
        bpm.pressure(128, 82, 71);
        open(bpm);
        phone.click(s(R.string.app_boxSpot));
        phone.click(s(R.string.app_start));
        List<Integer> cuff = new ArrayList<>();
        assertTrue(phone.until(() -> {
            String[] d = text(R.id.bpm_txtDetail).split("\r\n");
            // Only samples whose first detail line is the current-pressure label are collected.
            // While it shows, the status must read working.
            if (d[0].equals(s(R.string.app_Cur_p))) {
                assertEquals(s(R.string.app_working), text(R.id.bpm_txtStatus));
                cuff.add(Integer.parseInt(d[1].split(" ")[0]));
            }
            return phone.screen().contains("| " + s(R.string.app_selectTestCondition));
        }, 10000));
        int top = cuff.indexOf(Collections.max(cuff));
        // The peak must come after the first sample and be above it, so the cuff pressure rose
        // during the measurement.
        assertTrue(cuff.toString(), top > 0 && cuff.get(0) < cuff.get(top));
        // Entry 6 being listed means the condition list holds at least seven entries.
        assertTrue(phone.screen().contains(condition(6)));
        phone.click(condition(0));

        // In these tests spot readings are stored as record type 2 and continuous ones as type 1.
        assertEquals(1, dm.getRecordTotal(2));
        assertEquals(0, dm.getRecordTotal(1));
        // Picking the first condition stores 1 in the condition item, and the uploaded mark starts
        // at 0.
        assertArrayEquals(new int[] {128, 82, 71, 1, 0}, record(2, 0));
        assertEquals(result(128, 82, 71) + "\r\n" + time(2, 0), text(R.id.bpm_txtDetail));
        // Only the date part is compared with today's, so the check does not depend on the clock
        // at the second.
        assertTrue(time(2, 0).endsWith(new SimpleDateFormat("  yyyy/MM/dd").format(new Date()))); // taken today
        assertEquals(s(R.string.app_viewRecord), text(R.id.bpm_txtStatus));
        assertEquals(s(R.string.app_back), text(R.id.bpm_BtnS2));
        // No user is registered here, unlike the upload test, which clicks this button.
        assertEquals(View.GONE, phone.top().findViewById(R.id.uploadBtn).getVisibility());
        // Reorders the record time into the table's form, e.g. "09:05:07  2024/03/10" becomes
        // "2024-03-10 09:05:07", followed by SBP, DBP and pulse rows.
        String row = time(2, 0).replaceAll("(.*)  (\\d+)/(\\d+)/(\\d+)", "$2-$3-$4 $1");
        assertTrue(phone.screen().contains(row + "\n128\n82\n71\n"));
        // The BP trend plots both SBP and DBP of the reading, and the pulse trend plots only its
        // pulse.
        assertEquals(Arrays.asList(82, 128), plotted(R.id.bpm_BPTrend));
        assertEquals(Arrays.asList(71), plotted(R.id.bpm_PlsTrend));
    }

    @Test
    public void aResultOutsideTheUsersLimitsWarnsWithASoundUntilOk() {
        UserInfo u = new UserInfo("ann", false);
        // A limit of 125 is below the reading's 128, and a pulse minimum of 75 is above its 71.
        // Both are breached, and the warning lists them in that order.
        u.SBPMax = 125;
        u.pulseMin = 75;
        dm.insertUserInfo(u);
        dm.updateActiveUser("ann", false);
        Device bpm = Device.bpm().inRange();
        bpm.pressure(128, 82, 71);
        open(bpm);
        phone.click(s(R.string.app_boxSpot));
        spot(0);
        String warning = s(R.string.alarm_SBPH) + "\r\n" + s(R.string.alarm_heartRateL);
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + warning + "\n"));
        assertTrue(phone.until(() -> Sound.plays(R.raw.warning) > 0, 5000));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.dialogs().isEmpty());
        // After OK the dialog closes and WarningDialog's static sp field is null again.
        assertNull(ReflectionHelpers.getStaticField(WarningDialog.class, "sp"));

        // 120/80/80 lies inside both limits. The second record is saved, but no warning opens and
        // sp stays null.
        bpm.pressure(120, 80, 80);
        phone.click(s(R.string.app_back));
        spot(0);
        assertEquals(2, dm.getRecordTotal(2));
        assertTrue(phone.dialogs().isEmpty());
        assertNull(ReflectionHelpers.getStaticField(WarningDialog.class, "sp"));
    }

    @Test
    public void anAutoStartWhileARecordIsShownShowsTheLiveMeasurement() {
        open(Device.bpm().inRange());
        phone.click(s(R.string.app_boxSpot));
        spot(0);
        assertEquals(s(R.string.app_viewRecord), text(R.id.bpm_txtStatus));
        // The auto-start broadcast arrives while a stored record is on view. The screen must leave
        // that view and show a running measurement with Cancel.
        phone.app.sendBroadcast(new Intent("START_BPM_AUTO_TEST"));
        assertTrue(phone.until(() -> text(R.id.bpm_txtStatus).equals(s(R.string.app_working)), 5000));
        assertEquals(s(R.string.app_cancel), text(R.id.bpm_BtnS2));
    }

    @Test
    public void deviceFailuresShowTheirTextAndStartWhileWorkingStops() {
        Device bpm = Device.bpm().inRange();
        open(bpm);
        phone.click(s(R.string.app_boxSpot));
        int[] texts = {R.string.err_chargeFailed, R.string.err_chargeOver, R.string.err_noPulse,
                R.string.err_Noise, R.string.err_ResultWrong, R.string.err_unkown};
        for (int code = 1; code <= 6; code++) {
            // Codes 1 to 5 are sent as they are, and the sixth round sends 9. Any code outside the
            // known ones must show the unknown-error text.
            bpm.fail(code == 6 ? 9 : code);
            phone.click(s(R.string.app_start));
            String expected = s(texts[code - 1]);
            assertTrue(expected, phone.until(() -> text(R.id.bpm_txtDetail).equals(expected), 10000));
            assertEquals(s(R.string.app_Failed), text(R.id.bpm_txtStatus));
            // After each failure the button reads Start again, so the next round can start with a
            // plain click.
            assertEquals(s(R.string.app_start), text(R.id.bpm_BtnS2));
        }
        assertEquals(0, dm.getRecordTotal(2));

        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> text(R.id.bpm_txtDetail).startsWith(s(R.string.app_Cur_p)), 5000));
        // Cancelling while the cuff inflates must send A3 to the device and return to ready.
        // Running 2.5 s more shows no late record or dialog.
        phone.click(s(R.string.app_cancel));
        assertTrue(phone.until(() -> text(R.id.bpm_txtStatus).equals(s(R.string.app_deviceReady)), 5000));
        assertTrue(bpm.received().contains("A3"));
        assertEquals(s(R.string.app_start), text(R.id.bpm_BtnS2));
        phone.run(2500);
        assertEquals(0, dm.getRecordTotal(2));
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void continuousMeasuresAtOnceThenEachIntervalAgainstItsOwnLimits() {
        Device bpm = Device.bpm().inRange();
        BPMActivity a = open(bpm);
        // The continuous-alert menu item is hidden until a continuous run starts.
        assertNull(menu().findItem(R.id.menu_BPMAlert));
        phone.click(s(R.string.app_boxLong));
        // An interval of "0" and an empty one are each refused with a toast, and the interval
        // dialog stays open.
        for (String bad : new String[] {"0", ""}) {
            type(R.id.autoTimeSpacEditText, bad);
            phone.click(s(R.string.app_ok));
            assertEquals(s(R.string.app_bpmautotimeinvalid), ShadowToast.getTextOfLatestToast());
            assertEquals(1, phone.dialogs().size());
        }
        type(R.id.autoTimeSpacEditText, "1");
        phone.click(s(R.string.app_ok));
        long first = System.currentTimeMillis();
        // The first continuous reading is stored within 5 s of OK, so it is taken at once rather
        // than after one interval. The stub's default values are 128/82/71.
        assertTrue(phone.until(() -> dm.getRecordTotal(1) == 1, 5000));
        assertTrue(phone.dialogs().isEmpty());
        assertEquals(0, dm.getRecordTotal(2));
        assertArrayEquals(new int[] {128, 82, 71}, Arrays.copyOf(record(1, 0), 3));
        assertEquals(s(R.string.app_BloodPressureContinuous) + ", every 1 min", a.getTitle().toString());
        BehindService behind = phone.service(BehindService.class);
        // An interval of 1 minute is held by BehindService as 60 seconds.
        assertEquals(60, (int) ReflectionHelpers.getField(behind, "second_set"));

        menu(R.id.menu_BPMAlert);
        ((CheckBox) phone.dialogs().get(0).findViewById(R.id.sbpAlertEnable)).setChecked(true);
        type(R.id.eTxtPressureSBPMax, "125");
        phone.click(s(R.string.app_ok));
        SharedPreferences prefs = phone.app.getSharedPreferences(BPMActivity.AUTO_TEST_CONFIG, 0);
        assertTrue(prefs.getBoolean(BPMActivity.AUTO_SBPALERT_ENABLE, false));
        // The alert settings go into the AUTO_TEST_CONFIG preferences, which are checked here.
        assertEquals(125, prefs.getInt(BPMActivity.AUTO_SBPALERT_MAX, 0));

        bpm.pressure(130, 95, 110);
        // The wait allows up to 75 s. The second reading must arrive at least 55 s after the
        // first, which fits a 60-second interval with some slack.
        assertTrue(phone.until(() -> dm.getRecordTotal(1) == 2, 75000));
        assertTrue(System.currentTimeMillis() - first >= 55000);
        assertArrayEquals(new int[] {130, 95, 110}, Arrays.copyOf(record(1, 0), 3));
        // Only the SBP alert is enabled, so DBP 95 and pulse 110 raise no warning line and only
        // SBP-high shows.
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_SBPH) + "\n"));
        phone.click(s(R.string.app_ok));

        phone.click(s(R.string.app_cancel));
        assertTrue(phone.screen().contains(s(R.string.app_boxExitConfirm)));
        phone.click(s(R.string.app_ok));
        // The default of 1 makes a missing key fail, so the check passes only when stopping wrote
        // 0.
        assertEquals(0, prefs.getInt(BPMActivity.AUTO_TEST_ENABLE, 1));
        assertFalse((Boolean) ReflectionHelpers.getField(behind, "timerWorking"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bpm_ImgGuide).getVisibility());
        menu(R.id.menu_BPMhistory);
        phone.click(s(R.string.app_boxLong));
        // Both continuous records appear under the continuous history tab, newest first.
        assertTrue(phone.screen().contains(name(1, 0) + "\n" + name(1, 1) + "\n"));
    }

    @Test
    public void historyListsNewestFirstViewsAndDeletes() {
        Device bpm = Device.bpm().inRange();
        BPMActivity a = open(bpm);
        phone.click(s(R.string.app_boxSpot));
        spot(0);
        bpm.pressure(135, 85, 75);
        phone.click(s(R.string.app_back));
        spot(1);
        // older is the first reading's time and must survive the later deletion. newest and oldest
        // are the history names of the two records.
        String older = time(2, 1), newest = name(2, 0), oldest = name(2, 1);

        menu(R.id.menu_BPMhistory);
        phone.click(s(R.string.app_boxSpot));
        assertTrue(phone.top() instanceof HistoryBrowser);
        assertTrue(phone.screen().contains(newest + "\n" + oldest + "\n"));

        phone.longClick(oldest);
        phone.click(s(R.string.menu_historyView));
        assertTrue(phone.until(() -> phone.top() == a, 2000));
        // Viewing a history entry returns to the same BPM screen with the old values, and its name
        // as the status.
        assertEquals(result(128, 82, 71) + "\r\n" + older, text(R.id.bpm_txtDetail));
        assertEquals(oldest, text(R.id.bpm_txtStatus));
        assertEquals(s(R.string.app_back), text(R.id.bpm_BtnS2));

        menu(R.id.menu_BPMhistory);
        phone.click(s(R.string.app_boxSpot));
        phone.longClick(newest);
        phone.click(s(R.string.menu_historyDelete));
        assertFalse(phone.screen().contains(newest));
        assertTrue(phone.screen().contains(oldest));
        assertEquals(1, dm.getRecordTotal(2));
        // After the newest record is deleted, the first reading moves to index 0 with its values
        // and time unchanged.
        assertArrayEquals(new int[] {128, 82, 71}, Arrays.copyOf(record(2, 0), 3));
        assertEquals(older, time(2, 0));
    }

    @Test
    public void uploadSendsTheRecordAndMarksItOrTellsTheFailure() throws Exception {
        HealthServer server = new HealthServer().pointApp(phone.app);
        registeredUser("bob");
        Device bpm = Device.bpm().inRange();
        open(bpm);
        phone.click(s(R.string.app_boxSpot));
        spot(0);
        phone.click(s(R.string.pt_upload));
        assertTrue(phone.screen().contains(s(R.string.pt_uploadConfirm)));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.until(() -> s(R.string.pt_uploadSuccessedNotify).equals(notification()), 10000));
        byte[] r = new byte[18];
        dm.readRecord(2, 0, r, 0);
        Time t = dm.getTime(r);
        // android.text.format.Time counts months from 0, hence the +1. Pulse comes before SBP and
        // DBP in the sent string.
        assertEquals(Arrays.asList(String.format("bob@@@@%04d%02d%02d%02d%02d%02d@71@128@82@@@@1", t.year,
                t.month + 1, t.monthDay, t.hour, t.minute, t.second)), server.uploads);
        assertEquals(1, record(2, 0)[4]);
        // The table row for the reading gets the uploaded mark after its pulse value.
        assertTrue(phone.until(() -> phone.screen().contains("\n71\n" + s(R.string.pt_uploadedInd) + "\n"), 2000));

        server.stop();
        bpm.pressure(120, 80, 70);
        phone.click(s(R.string.app_back));
        spot(0);
        menu(R.id.menu_BPMhistory);
        phone.click(s(R.string.app_boxSpot));
        String newest = name(2, 0);
        // The uploaded mark follows only the older record's row.
        assertTrue(phone.screen().contains(newest + "\n" + name(2, 1) + "\n" + s(R.string.pt_uploadedInd) + "\n"));
        phone.longClick(newest);
        phone.click(s(R.string.pt_upload));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.until(() -> s(R.string.pt_uploadFailedNotify).equals(notification()), 10000));
        // A failed upload leaves the new record unmarked and the earlier mark as it was. The
        // stopped server received nothing more.
        assertEquals(0, record(2, 0)[4]);
        assertEquals(1, record(2, 1)[4]);
        assertEquals(1, server.uploads.size());
        assertTrue(phone.screen().contains(newest + "\n" + name(2, 1) + "\n" + s(R.string.pt_uploadedInd) + "\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReadingTakenBeforeTheTrendIsDrawnIsInItsHourSpan() {
        open(Device.bpm().inRange().pressure(128, 82, 71));
        phone.click(s(R.string.app_boxSpot));
        spot(0);
        // The BGM test's helper scrolls to the BP trend and picks the hour span. The reading taken
        // just before must still be plotted.
        BGMTest.scrollToTrendAndPickHour(phone, R.id.BPMScrollView1, phone.top().findViewById(R.id.bpm_BPTrend),
                R.id.bpm_spinnerBpTrend);
        assertEquals(Arrays.asList(82, 128), plotted(R.id.bpm_BPTrend));
    }

    @Test
    public void trendSpinnersChangeTheSpanAndASwipeMovesTheWindow() {
        Time day = new Time();
        // Two readings 24 h apart are written straight to the store with saveRecord and saveTrend
        // before the screen opens.
        day.set(0, 0, 10, 10, 2, 2024);
        int[][] readings = {{120, 80, 60}, {140, 90, 80}};
        for (int[] v : readings) {
            byte[] rec = new byte[18];
            dm.createDir(2);
            dm.pushDTBytes(day, rec);
            // Five value bytes are written from offset 0, and the SBP, DBP and pulse of each
            // reading sit at positions 1, 3 and 4.
            dm.pushRecordBytes(rec, new byte[] {0, (byte) v[0], 0, (byte) v[1], (byte) v[2]}, 0, 5);
            dm.saveRecord(2, rec, 0);
            dm.saveTrend(2, rec, 0);
            day.set(day.toMillis(true) + 24 * 3600 * 1000L);
        }
        Device bpm = Device.bpm().inRange();
        open(bpm);
        phone.click(s(R.string.app_boxSpot));
        TrendWidget bp = phone.top().findViewById(R.id.bpm_BPTrend);
        // The BP trend starts in week mode, and both seeded readings are plotted once loading
        // ends.
        assertTrue(phone.until(() -> bp.getMode() == TrendWidget.TREND_MODE_WEEK && !plotted(R.id.bpm_BPTrend).isEmpty(), 5000));
        assertEquals(Arrays.asList(80, 90, 120, 140), plotted(R.id.bpm_BPTrend));
        assertEquals(Arrays.asList(60, 80), plotted(R.id.bpm_PlsTrend));
        Spinner spinner = phone.top().findViewById(R.id.bpm_spinnerBpTrend);
        for (int pos = 8; pos >= 0; pos--) {
            spinner.setSelection(pos);
            phone.step();
            assertEquals(pos + 1, bp.getMode());
            // Spinner position pos selects mode pos + 1. Positions 0 to 3 show only the later
            // reading (90/140), and 4 to 8 show both.
            assertEquals(pos <= 3 ? Arrays.asList(90, 140) : Arrays.asList(80, 90, 120, 140), plotted(R.id.bpm_BPTrend));
        }
        spinner.setSelection(3);
        phone.step();
        long t = SystemClock.uptimeMillis();
        // At position 3, a 50-pixel drag to the right moves the BP window back to the earlier
        // reading, 80/120.
        bp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        bp.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
        bp.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 100, 0));
        phone.step();
        assertEquals(Arrays.asList(80, 120), plotted(R.id.bpm_BPTrend));
        // The drag moves only the BP trend, so the pulse trend keeps both readings from its own
        // week span.
        assertEquals(Arrays.asList(60, 80), plotted(R.id.bpm_PlsTrend));
    }
}

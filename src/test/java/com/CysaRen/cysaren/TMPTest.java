/*
 * Robolectric tests of the ear thermometer screen, TMPActivity, driven through the Phone helper
 * and a Device set up as a thermometer in range, both created afresh for each test. A measurement
 * runs Start, from the screen or from the device, waits for a dialog, then picks a condition by
 * its text; measure and start chain these steps. Results are checked three ways: the detail text
 * and history lines on screen, the 18-byte records DataManager keeps under type 6, and the trend
 * peak. Other tests cover limit warnings, a failed test, the history browser, loss of the device
 * service and upload to a local health server.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class TMPTest {
    private final Phone phone = new Phone();
    private final DataManager dm = DataManager.getInstance(phone.app);
    /**
     * Every test starts with the thermometer in range, so openDevice can find it; temperature and
     * other behaviour are set per test.
     */
    private final Device temp = Device.temp().inRange();

    private String s(int id) {
        return phone.app.getString(id);
    }

    /**
     * Reads the detail view of whatever activity is on top, so callers must be sure the
     * thermometer screen is showing.
     */
    private String detail() {
        return ((TextView) phone.top().findViewById(R.id.tmp_txtDetail)).getText().toString();
    }

    /** Start (or the thermometer's own start request) until the condition list opens. */
    private void start(boolean fromDevice) {
        // Matching the back label followed by a line break looks for it as a whole line on screen;
        // pressing it first lets a second measurement begin after a shown result.
        if (phone.screen().contains(s(R.string.app_back) + "\n")) {
            phone.click(s(R.string.app_back));
        }
        if (fromDevice) {
            temp.pressStart();
        } else {
            phone.click(s(R.string.app_start));
        }
        // Any dialog counts here, not only the condition list, and it must appear within 10 s.
        assertTrue(phone.until(() -> !phone.dialogs().isEmpty(), 10000));
    }

    /**
     * Sets the reading, starts from the screen, picks the condition by its text, then waits up to
     * 5 s for the view-record label that follows a saved result.
     */
    private void measure(double c, String condition) {
        temp.temperature(c);
        start(false);
        phone.click(condition);
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_viewRecord)), 5000));
    }

    /**
     * Fails the test if readRecord returns false; index 0 is the newest record, as the first test
     * shows when 37.1 comes back at 0 after 36.8.
     */
    private byte[] record(int index) {
        byte[] r = new byte[18];
        assertTrue(dm.readRecord(6, index, r, 0));
        return r;
    }

    @Test
    public void startOrTheDevicesRequestMeasuresAndAConditionSavesTheResult() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        // With pace(200) set before Start, the test can catch the in-progress detail text before
        // the result replaces it.
        temp.temperature(36.8).pace(200);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> s(R.string.app_TempWork).equals(detail()), 5000));
        assertTrue(phone.until(() -> !phone.dialogs().isEmpty(), 10000));
        ListView list = phone.dialogs().get(0).findViewById(R.id.formcustomspinner_list);
        // The condition list offers seven entries; the fourth is picked, and field 30 of the saved
        // record then reads 4.
        assertEquals(7, list.getAdapter().getCount());
        phone.click(s(R.string.app_testCondition4));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_viewRecord)), 5000));

        // Field 21 holds the temperature and fields 0 to 5 the record's time, read back so the
        // expected texts below use the record's own clock.
        byte[] r = record(0);
        assertEquals(36.8f, dm.getValue((byte) 21, r), 0.001);
        assertEquals(4, (int) dm.getValue((byte) 30, r));
        int[] t = new int[6];
        for (int i = 0; i < 6; i++) {
            t[i] = (int) dm.getValue((byte) i, r);
        }
        // Detail layout: label, CRLF, value and unit, a blank line, then HH:MM:SS, two spaces and
        // YYYY/MM/DD, so t[3..5] fill the time and t[0..2] the date.
        assertEquals(String.format("%s:\r\n36.8 %s\r\n\r\n%02d:%02d:%02d  %04d/%02d/%02d", s(R.string.app_Templabel),
                s(R.string.app_TempUnit), t[3], t[4], t[5], t[0], t[1], t[2]), detail());
        // The history line on the same screen puts the date first as YYYY-MM-DD HH:MM:SS, with the
        // value on its own line.
        assertTrue(phone.screen().contains(String.format("%04d-%02d-%02d %02d:%02d:%02d\n36.8\n",
                t[0], t[1], t[2], t[3], t[4], t[5])));
        assertEquals(36.8f, BGMTest.trendPeak(phone, R.id.tmp_TMPTrend), 0.001);
        // No dialog remains after the result, so 36.8 raises no warning.
        assertTrue(phone.dialogs().isEmpty());

        temp.temperature(37.1);
        // This time the thermometer's own start request begins the run; start presses the back
        // button left by the first result.
        start(true);
        phone.click(s(R.string.app_testCondition1));
        assertTrue(phone.until(() -> detail().startsWith(s(R.string.app_Templabel) + ":\r\n37.1 "), 5000));
        // Two records now exist and the newer one, 37.1, is at index 0.
        assertEquals(2, dm.getRecordTotal(6));
        assertEquals(37.1f, dm.getValue((byte) 21, record(0)), 0.001);
    }

    /**
     * This test runs with native graphics, so the trend view is really laid out and drawn while it
     * is scrolled to.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReadingTakenBeforeTheTrendIsDrawnIsInItsHourSpan() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        measure(36.8, s(R.string.app_testCondition1));
        // The reading is saved first; only afterwards is the trend scrolled into view and an hour
        // span picked from its spinner, and the peak must still show 36.8.
        BGMTest.scrollToTrendAndPickHour(phone, R.id.TMPScrollView1, phone.top().findViewById(R.id.tmp_TMPTrend),
                R.id.temp_spinnerTempTrend);
        assertEquals(36.8f, BGMTest.trendPeak(phone, R.id.tmp_TMPTrend), 0.001);
    }

    @Test
    public void valuesOutsideTheEarTemperatureLimitsWarn() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        // 37.9 lies above the upper ear-temperature limit and brings the high warning; 35.6 brings
        // the low one, while 37.5 brings none.
        measure(37.9, s(R.string.app_testCondition1));
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_earTempH)));
        // Turned before OK: the screen made again shows the next warning, and its OK ends the alarm.
        phone.rotate();
        // Next dismisses the first warning so the second measurement can run.
        phone.click(s(R.string.app_next));
        measure(35.6, s(R.string.app_testCondition1));
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_earTempL)));
        phone.click(s(R.string.app_ok));
        // The static field sp is read through reflection and must be null after OK.
        assertNull(ReflectionHelpers.getStaticField(WarningDialog.class, "sp"));
        measure(37.5, s(R.string.app_testCondition1));
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void backAfterTheDeviceServiceWentAwayClosesTheScreen() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        // Calls the activity's UART service connection, reached by reflection, as the system would
        // when that service goes away.
        ReflectionHelpers.<ServiceConnection>getField(phone.top(), "mUartConnection").onServiceDisconnected(null);
        phone.top().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // step lets the finish and the switch to MainActivity run on the main looper before the
        // top activity is checked.
        phone.step();
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void aFailedTestShowsItsText() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        // With fail(1) set, Start ends in the Failed label and a detail made of two hint lines
        // joined by CRLF.
        temp.fail(1);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_Failed)), 10000));
        assertEquals(s(R.string.err_ConsiderL1) + "\r\n" + s(R.string.err_ConsiderL2), detail());
        // A failed test saves nothing under type 6.
        assertEquals(0, dm.getRecordTotal(6));
    }

    @Test
    public void historyListsViewsAndDeletesRecords() {
        BGMTest.openDevice(phone, TMPActivity.class, false);
        measure(36.4, s(R.string.app_testCondition1));
        // format2445 strings only go down to seconds, so advancing the main looper one second
        // keeps the two records' history lines distinct for the long clicks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        measure(36.9, s(R.string.app_testCondition2));
        String older = dm.getTime(record(1)).format2445(), newer = dm.getTime(record(0)).format2445();
        shadowOf(phone.top()).clickMenuItem(R.id.menu_TMPhistory);
        phone.step();
        assertTrue(phone.top() instanceof HistoryBrowser);
        // The history browser lists the newest record first.
        assertTrue(phone.screen().startsWith(newer + "\n" + older + "\n"));
        // Viewing the older record returns to the thermometer screen with 36.4 in its detail.
        phone.longClick(older);
        phone.click(s(R.string.menu_historyView));
        assertTrue(phone.until(() -> phone.top() instanceof TMPActivity, 2000));
        assertTrue(detail().startsWith(s(R.string.app_Templabel) + ":\r\n36.4 "));

        shadowOf(phone.top()).clickMenuItem(R.id.menu_TMPhistory);
        phone.step();
        phone.longClick(newer);
        phone.click(s(R.string.menu_historyDelete));
        // Deleting the newer record removes its line and leaves one record, the older 36.4, now at
        // index 0.
        assertFalse(phone.screen().contains(newer));
        assertEquals(1, dm.getRecordTotal(6));
        assertEquals(36.4f, dm.getValue((byte) 21, record(0)), 0.001);
    }

    @Test
    public void aRegisteredUserUploadsFromTheScreenAndFromHistory() throws Exception {
        // The server gets uploads for the whole test and is stopped in finally, even when an
        // assertion fails.
        HealthServer server = new HealthServer().pointApp(phone.app);
        try {
            BGMTest.openDevice(phone, TMPActivity.class, true);
            measure(36.8, s(R.string.app_testCondition5));
            phone.click(s(R.string.pt_upload));
            assertTrue(phone.screen().contains(s(R.string.pt_uploadConfirm)));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.until(() -> phone.screen().contains(s(R.string.pt_uploadedInd)), 10000));
            assertEquals(1, server.uploads.size());
            assertTrue(server.uploads.get(0).startsWith("alice@@@@"));
            // Only the ends of the payload are checked: it starts with the account and ends with
            // the temperature and the condition number 5 picked above.
            assertTrue(server.uploads.get(0).endsWith("@@@@36.8@@@5"));

            shadowOf(phone.top()).clickMenuItem(R.id.menu_TMPhistory);
            phone.step();
            phone.longClick(dm.getTime(record(0)).format2445());
            phone.click(s(R.string.pt_upload));
            // Uploading an already uploaded record from history asks a different confirmation, and
            // the second payload must equal the first.
            assertTrue(phone.screen().contains(s(R.string.pt_uploadAgainConfirm)));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.until(() -> server.uploads.size() == 2, 10000));
            assertEquals(server.uploads.get(0), server.uploads.get(1));
        } finally {
            server.stop();
        }
    }
}

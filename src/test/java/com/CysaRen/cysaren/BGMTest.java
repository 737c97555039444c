/*
 * Robolectric tests of the blood glucose screen, driven by a stub meter that is in range from the
 * start. openDevice makes a user with glucose limits active, connects from the main screen and
 * passes the guide. start and measure then run a strip test and pick a test condition. Results are
 * checked on screen, in type-3 records read through DataManager, in the trend widget's frames and,
 * for registered users, in the server's uploads. The static helpers take the Phone as a parameter
 * and keep no state of their own.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BGMTest {
    private final Phone phone = new Phone();
    private final DataManager dm = DataManager.getInstance(phone.app);
    private final Device bgm = Device.bgm().inRange();

    private String s(int id) {
        return phone.app.getString(id);
    }

    /**
     * A user with glucose limits 4.0..7.0 is active; the meter is connected from the main screen and
     * the app opens the glucose screen, whose guide the user passes.
     */
    static void openDevice(Phone phone, Class<?> screen, boolean registed) {
        // The registered flag goes to both the stored user and the active-user choice; the upload
        // test needs it true.
        DataManager dm = DataManager.getInstance(phone.app);
        UserInfo u = new UserInfo("alice", registed);
        u.name = "Alice";
        u.glucoseMin = 4.0f;
        u.glucoseMax = 7.0f;
        dm.insertUserInfo(u);
        dm.updateActiveUser("alice", registed);
        dm.setAgreement(phone.app);
        phone.launch(MainActivity.class);
        phone.click(phone.app.getString(R.string.app_connect));
        // Waits up to 10000 ms for the expected screen class and its device-ready text before
        // pressing next.
        assertTrue(phone.until(() -> screen.isInstance(phone.top())
                && phone.screen().contains(phone.app.getString(R.string.app_deviceReady)), 10000));
        phone.click(phone.app.getString(R.string.app_next));
    }

    /** The highest value the trend widget holds. */
    static float trendPeak(Phone phone, int id) {
        // Because the peak starts at 0, an empty trend reports 0.
        float peak = 0;
        // The frame list is private, so it is read by reflection; only row 0 of each frame's data
        // is scanned.
        List<DataManager.TrendFrame> frames = ReflectionHelpers.getField(phone.top().findViewById(id), "mTrendFrameList");
        for (DataManager.TrendFrame f : frames) {
            for (float v : f.getTrendData()[0]) {
                peak = Math.max(peak, v);
            }
        }
        return peak;
    }

    /**
     * The user scrolls down to a trend that is below the display and not drawn yet and, once it shows
     * its first span (1 week), picks "1 hour" on its spinner.
     */
    static void scrollToTrendAndPickHour(Phone phone, int scrollView, TrendWidget trend, int spinnerId) {
        assertFalse(trend.isReady());
        // Scrolling by the trend's bottom brings the trend on screen, and the wait below expects
        // it to become ready after that.
        phone.top().findViewById(scrollView).scrollBy(0, trend.getBottom());
        Spinner spinner = phone.top().findViewById(spinnerId);
        // Spinner position 4 is the first span shown; the wait lasts up to 5000 ms.
        assertTrue(phone.until(() -> trend.isReady() && spinner.getSelectedItemPosition() == 4, 5000));
        phone.step();
        // Position 0 is the hour span, which the widget reports as mode 1.
        spinner.setSelection(0);
        phone.step();
        assertEquals(1, trend.getMode());
    }

    private String detail() {
        return ((TextView) phone.top().findViewById(R.id.bgm_txtDetail)).getText().toString();
    }

    /** Start, then each text the detail shows until the condition list opens. */
    private List<String> start() {
        List<String> seen = new ArrayList<>();
        ((TextView) phone.top().findViewById(R.id.bgm_txtDetail)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {
            }

            // Repeats are dropped, so a text set again in a row counts once.
            public void onTextChanged(CharSequence t, int start, int before, int count) {
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t.toString())) {
                    seen.add(t.toString());
                }
            }

            public void afterTextChanged(Editable e) {
            }
        });
        phone.click(s(R.string.app_start));
        // The condition list is the first dialog, and up to 20000 ms allows for the whole strip
        // sequence.
        assertTrue(phone.until(() -> !phone.dialogs().isEmpty(), 20000));
        // The watcher stays attached, so texts shown after this returns keep being appended.
        return seen;
    }

    private void measure(double mmol, String condition) {
        bgm.glucose(mmol, 23);
        // When a Back button from an earlier result is shown, it is pressed before starting again.
        if (phone.screen().contains(s(R.string.app_back) + "\n")) {
            phone.click(s(R.string.app_back));
        }
        start();
        phone.click(condition);
        // Waits up to 5000 ms for the success text.
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_Succ)), 5000));
    }

    private byte[] record(int index) {
        // Records are 18 bytes long, and index 0 is the newest, as the history test shows.
        byte[] r = new byte[18];
        assertTrue(dm.readRecord(3, index, r, 0));
        return r;
    }

    @Test
    public void startRunsTheStripSequenceAndAConditionSavesTheResult() {
        openDevice(phone, BGMActivity.class, false);
        bgm.glucose(5.6, 23).pace(500);
        List<String> seen = start();
        assertTrue(bgm.received().contains("C1 17"));
        // Each countdown line is this label, then CRLF, then the seconds left.
        String wait = s(R.string.app_TimeRe) + "\r\n";
        // The last text seen is left out. The slice starts at the insert-paper prompt and runs
        // down the countdown from 5 to 1.
        assertEquals(List.of(s(R.string.app_insertPaper), s(R.string.app_collectBlood), wait + 5, wait + 4, wait + 3,
                wait + 2, wait + 1), seen.subList(seen.indexOf(s(R.string.app_insertPaper)), seen.size() - 1));
        ListView list = phone.dialogs().get(0).findViewById(R.id.formcustomspinner_list);
        assertEquals(10, list.getAdapter().getCount());
        // There are ten conditions; picking the second stores 2 in field 30 below.
        assertEquals(s(R.string.app_bgmTestCondition10), list.getAdapter().getItem(9));
        phone.click(s(R.string.app_bgmTestCondition2));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_Succ)), 5000));

        assertEquals(1, dm.getRecordTotal(3));
        byte[] r = record(0);
        // Field 16 holds the glucose value. Fields 0 to 5 hold year, month, day, hour, minute and
        // second, as the two formats below lay them out.
        assertEquals(5.6f, dm.getValue((byte) 16, r), 0.001);
        assertEquals(2, (int) dm.getValue((byte) 30, r));
        int[] t = new int[6];
        for (int i = 0; i < 6; i++) {
            t[i] = (int) dm.getValue((byte) i, r);
        }
        assertEquals(String.format("%s\r\n5.6 %s\r\n\r\n%02d:%02d:%02d  %04d/%02d/%02d", s(R.string.app_bgmRlabel),
                s(R.string.app_bgmRUnit), t[3], t[4], t[5], t[0], t[1], t[2]), detail());
        assertTrue(phone.screen().contains(String.format("%04d-%02d-%02d %02d:%02d:%02d\n5.6\n",
                t[0], t[1], t[2], t[3], t[4], t[5])));
        assertEquals(5.6f, trendPeak(phone, R.id.bgm_BGTrend), 0.001);
        // Choosing a condition also closed the list dialog.
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void valuesOutsideTheUsersLimitsWarn() {
        openDevice(phone, BGMActivity.class, false);
        // 7.8 is above the 7.0 max, so the high-glucose warning shows; OK dismisses it before the
        // next test.
        measure(7.8, s(R.string.app_bgmTestCondition1));
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_gluH)));
        phone.click(s(R.string.app_ok));
        measure(3.2, s(R.string.app_bgmTestCondition1));
        assertTrue(phone.screen().contains("| " + s(R.string.app_warning) + "\n" + s(R.string.alarm_gluL)));
        phone.click(s(R.string.app_ok));
        // 7.0 equals the max and raises no dialog, so the limit itself counts as inside; every
        // reading is still saved.
        measure(7.0, s(R.string.app_bgmTestCondition1));
        assertTrue(phone.dialogs().isEmpty());
        assertEquals(3, dm.getRecordTotal(3));
    }

    @Test
    public void aFailedTestAndAnInvalidStripShowTheirTexts() {
        openDevice(phone, BGMActivity.class, false);
        // Each failure code from the meter ends differently: one in the failed text with two
        // advice lines, the other in the invalid-strip text.
        bgm.fail(1);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_Failed)), 10000));
        assertEquals(s(R.string.err_ConsiderL1) + "\r\n" + s(R.string.err_ConsiderL2), detail());
        bgm.fail(0x74);
        phone.click(s(R.string.app_start));
        assertTrue(phone.until(() -> s(R.string.app_invalidPaper).equals(detail()), 10000));
        // Two seconds later no condition list has opened and nothing was saved.
        phone.run(2000);
        assertTrue(phone.dialogs().isEmpty());
        assertEquals(0, dm.getRecordTotal(3));
    }

    @Test
    public void historyListsViewsAndDeletesRecords() {
        openDevice(phone, BGMActivity.class, false);
        measure(5.1, s(R.string.app_bgmTestCondition1));
        // A second of idle between the two measurements gives the records different times at
        // second resolution, and those times label their rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        measure(6.2, s(R.string.app_bgmTestCondition3));
        String older = dm.getTime(record(1)).format2445(), newer = dm.getTime(record(0)).format2445();
        shadowOf(phone.top()).clickMenuItem(R.id.menu_BGMhistory);
        phone.step();
        assertTrue(phone.top() instanceof HistoryBrowser);
        // The newest record is listed first.
        assertTrue(phone.screen().startsWith(newer + "\n" + older + "\n"));
        // Viewing the older record returns to the glucose screen, showing its 5.1 value.
        phone.longClick(older);
        phone.click(s(R.string.menu_historyView));
        assertTrue(phone.until(() -> phone.top() instanceof BGMActivity, 2000));
        assertTrue(detail().startsWith(s(R.string.app_bgmRlabel) + "\r\n5.1 "));

        shadowOf(phone.top()).clickMenuItem(R.id.menu_BGMhistory);
        phone.step();
        phone.longClick(newer);
        // Deleting the newer record leaves the older one at index 0.
        phone.click(s(R.string.menu_historyDelete));
        assertFalse(phone.screen().contains(newer));
        assertEquals(1, dm.getRecordTotal(3));
        assertEquals(5.1f, dm.getValue((byte) 16, record(0)), 0.001);
    }

    @Test
    public void aRegisteredUserUploadsFromTheScreenAndFromHistory() throws Exception {
        // This class has no @After, so the finally block stops the server even when an assertion
        // fails.
        HealthServer server = new HealthServer().pointApp(phone.app);
        try {
            openDevice(phone, BGMActivity.class, true);
            measure(5.6, s(R.string.app_bgmTestCondition4));
            phone.click(s(R.string.pt_upload));
            assertTrue(phone.screen().contains(s(R.string.pt_uploadConfirm)));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.until(() -> phone.screen().contains(s(R.string.pt_uploadedInd)), 10000));
            assertEquals(1, server.uploads.size());
            // The upload begins with the account and ends with the value and condition 4, with
            // fields separated by '@'.
            assertTrue(server.uploads.get(0).startsWith("alice@@@@"));
            assertTrue(server.uploads.get(0).endsWith("@@@@@@5.6@4"));

            shadowOf(phone.top()).clickMenuItem(R.id.menu_BGMhistory);
            phone.step();
            phone.longClick(dm.getTime(record(0)).format2445());
            phone.click(s(R.string.pt_upload));
            // An already uploaded record asks for confirmation again, and the resend is identical.
            assertTrue(phone.screen().contains(s(R.string.pt_uploadAgainConfirm)));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.until(() -> server.uploads.size() == 2, 10000));
            assertEquals(server.uploads.get(0), server.uploads.get(1));
        } finally {
            server.stop();
        }
    }
}

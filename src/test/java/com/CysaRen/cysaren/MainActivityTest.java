/*
 * Checks the main screen's first-run flow and navigation under Robolectric. It covers the terms
 * screen shown until agreement is stored, the add-user prompt when no valid user exists, the
 * device grid and options menu that start other screens, and the status line following the
 * Bluetooth adapter. Started intents are read from the shadow application's queue instead of by
 * opening each screen.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Bluetooth;
import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Phone phone = new Phone();

    private String s(int id) {
        return phone.app.getString(id);
    }

    /** Launches the main screen with the terms already agreed and the user prompt closed. */
    private MainActivity agreedMain() {
        DataManager.getInstance(phone.app).setAgreement(phone.app);
        MainActivity main = phone.launch(MainActivity.class);
        // Clicks Cancel unconditionally, so it relies on the prompt being shown, which holds
        // because these tests never store a user.
        phone.click(s(R.string.app_cancel));
        return main;
    }

    private Intent nextStarted() {
        // Takes the intent off the queue, so repeated calls return successive starts in order.
        return shadowOf(phone.app).getNextStartedActivityForResult().intent;
    }

    @Test
    public void firstLaunchAsksForAgreementOnce() {
        phone.launch(MainActivity.class);
        // Without a stored agreement the app shows the terms viewer first.
        assertTrue(phone.top() instanceof ContentViewer);
        assertTrue(phone.screen().contains(s(R.string.app_termOfServiceContent)));
        phone.click(s(R.string.app_agreement));
        phone.click(s(R.string.app_next));
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(DataManager.getInstance(phone.app).getAgreement(phone.app));

        // A second launch goes straight to the main screen once agreement is stored.
        phone.launch(MainActivity.class);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void refusingTheTermsEndsTheApp() {
        phone.launch(MainActivity.class);
        // Index 0 is the main activity launched first, captured before the refusal finishes it.
        Activity main = phone.activities().get(0);
        phone.click(s(R.string.app_cancel));
        assertEquals(s(R.string.app_exitwithoutagreement), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertFalse(DataManager.getInstance(phone.app).getAgreement(phone.app));
    }

    @Test
    public void noValidUserPromptsToCreateOne() {
        DataManager.getInstance(phone.app).setAgreement(phone.app);
        phone.launch(MainActivity.class);
        assertTrue(phone.screen().contains(s(R.string.app_userrequest)));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.top() instanceof UserManager);
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void cancelClosesTheUserPrompt() {
        agreedMain();
        assertTrue(phone.dialogs().isEmpty());
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void gridOpensDeviceScreensAndAutoNeedsADevice() {
        MainActivity main = agreedMain();
        GridView grid = main.findViewById(R.id.main_gridMenu);
        // Six cells: the automatic search first, then five device types.
        assertEquals(6, grid.getAdapter().getCount());
        String screen = phone.screen();
        for (int id : new int[] {R.string.app_deviceAuto, R.string.app_deviceTypeBPM, R.string.app_deviceTypeBGM,
                R.string.app_deviceTypeBOX, R.string.app_deviceTypeTEMP, R.string.app_deviceTypeECG}) {
            assertTrue(screen.contains(s(id)));
        }
        Class<?>[] screens = {BPMActivity.class, BGMActivity.class, BOXActivity.class, TMPActivity.class, ECGActivity.class};
        for (int i = 1; i <= 5; i++) {
            // Positions 1 to 5 map in order to the five device screens. Each intent must carry
            // StartWork as false; the default of true makes a missing extra fail.
            grid.performItemClick(grid.getChildAt(i), i, i);
            Intent started = nextStarted();
            assertEquals(screens[i - 1].getName(), started.getComponent().getClassName());
            assertFalse(started.getBooleanExtra("StartWork", true));
        }
        // Position 0 searches for a device; with none present the not-found message appears.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        phone.step();
        assertTrue(phone.screen().contains(s(R.string.app_notfound)));
    }

    @Test
    public void menuOpensUsersAndAbout() {
        MainActivity main = agreedMain();
        shadowOf(main).clickMenuItem(R.id.menu_users);
        assertEquals(UserManager.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void statusFollowsTheAdapter() {
        MainActivity main = agreedMain();
        TextView status = main.findViewById(R.id.main_txtStatus);
        assertEquals(s(R.string.app_nodevice), status.getText().toString());
        Bluetooth.setEnabled(false);
        // Advances time 100 ms so the app can react to the adapter change.
        phone.run(100);
        assertEquals(s(R.string.app_btDisable), status.getText().toString());
        main.findViewById(R.id.main_btnConnect).performClick();
        // Peeked, not taken, so the request to enable Bluetooth stays queued.
        Intent ask = shadowOf(phone.app).peekNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
    }
}

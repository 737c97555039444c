/*
 * Robolectric tests of the main screen's Bluetooth connection flow against stub devices. They
 * cover the scan list, linking, the status line, pairing and link failures, Bluetooth turned off,
 * and which device screen opens with which StartWork extra. start must run first: it holds every
 * device screen, so their launch intents collect in phone.held instead of running, and
 * assertOpened takes the latest one.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Bluetooth;
import com.CysaRen.cysaren.stubs.Device;
import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Indexed by a device's type minus one: types 1 to 5 map in order to the BPM, BGM, BOX,
     * temperature and ECG screens.
     */
    private static final Class<?>[] SCREENS = {BPMActivity.class, BGMActivity.class, BOXActivity.class,
            TMPActivity.class, ECGActivity.class};
    /**
     * Type names in the same order as SCREENS.
     */
    private static final int[] TYPES = {R.string.app_deviceTypeBPM, R.string.app_deviceTypeBGM,
            R.string.app_deviceTypeBOX, R.string.app_deviceTypeTEMP, R.string.app_deviceTypeECG};
    private final Phone phone = new Phone();
    private MainActivity main;

    private String s(int id) {
        return phone.app.getString(id);
    }

    /** The main screen, terms agreed and user prompt closed; device screens are only recorded. */
    private void start() {
        phone.hold.addAll(Arrays.asList(BPMActivity.class, BGMActivity.class, BOXActivity.class,
                TMPActivity.class, ECGActivity.class));
        DataManager.getInstance(phone.app).setAgreement(phone.app);
        main = phone.launch(MainActivity.class);
        // Cancel closes the user prompt the main screen shows at launch.
        phone.click(s(R.string.app_cancel));
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.main_txtStatus)).getText().toString();
    }

    private void awaitStatus(String text) {
        assertTrue("status: " + status(), phone.until(() -> text.equals(status()), 10000));
    }

    private String online(Device d) {
        // The status for an online device is its type's name followed by the online label.
        return s(TYPES[d.type - 1]) + s(R.string.app_deviceOnline);
    }

    private String button() {
        return ((Button) main.findViewById(R.id.main_btnConnect)).getText().toString();
    }

    /** Connect with the device alone in range: the scan takes it and the app links to it. */
    private void connect(Device d) {
        phone.click(s(R.string.app_connect));
        // Linking alone is not enough: the main button must also read Start before the test goes
        // on.
        assertTrue(phone.until(() -> d.linked() && s(R.string.app_start).equals(button()), 10000));
    }

    /** The last screen the app opened: that device's, with StartWork as given. */
    private void assertOpened(Device d, boolean startWork) {
        assertTrue(phone.until(() -> !phone.held.isEmpty(), 5000));
        // The intent is removed, so the next assertOpened waits for a new launch rather than
        // seeing this one again.
        Intent screen = phone.held.remove(phone.held.size() - 1);
        assertEquals(SCREENS[d.type - 1].getName(), screen.getComponent().getClassName());
        // The fallback is the opposite of the expected value, so a missing extra fails.
        assertEquals(startWork, screen.getBooleanExtra("StartWork", !startWork));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void connectListsTheDevicesFoundAndLinksToThePickedOne() {
        Device.bpm().inRange();
        Device ecg = Device.ecg().inRange();
        start();
        phone.click(s(R.string.app_connect));
        // The scan dialog shows its progress bar while scanning.
        assertEquals(View.VISIBLE, phone.dialogs().get(0).findViewById(R.id.btscan_progscan).getVisibility());
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_PlsSelDev)), 5000));
        assertTrue(phone.screen().contains("BT-BPM\nBT-ECG\n"));
        ListView list = phone.dialogs().get(0).findViewById(R.id.btscan_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every device entry fits on one line.
            assertEquals(1, ((TextView) list.getChildAt(i)).getLineCount());
        }
        phone.click("BT-ECG");
        awaitStatus("BT-ECG " + s(R.string.app_connected));
        assertEquals(s(R.string.app_start), button());
        assertTrue(ecg.linked());
        assertTrue(phone.dialogs().isEmpty());
    }

    @Test
    public void eachDeviceTypeIsRecognisedAndItsScreenOpens() {
        start();
        // Each device type in turn is connected, recognised and disconnected before the next one
        // is put in range.
        for (int type = 1; type <= 5; type++) {
            Device d = Device.of(type).inRange();
            connect(d);
            awaitStatus(online(d));
            assertOpened(d, false);
            d.outOfRange();
            awaitStatus(d.name + " " + s(R.string.app_disconnected));
        }
    }

    @Test
    public void aDeviceStartRequestOpensItsScreenToStartWork() {
        start();
        for (Device d : new Device[] {Device.bpm(), Device.temp(), Device.ecg()}) {
            connect(d.inRange());
            awaitStatus(online(d));
            assertOpened(d, false);
            // A start request from the device opens its screen again, this time with StartWork
            // true.
            d.pressStart();
            assertOpened(d, true);
            d.outOfRange();
            awaitStatus(d.name + " " + s(R.string.app_disconnected));
        }
    }

    @Test
    public void aScanFindingNothingSaysSoAndStoppingAScanIsAsked() {
        start();
        phone.click(s(R.string.app_connect));
        // A scan with nothing in range ends in not-found, and cancelling leaves the status at
        // no-device.
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.app_notfound)), 5000));
        phone.click(s(R.string.app_cancel));
        assertTrue(phone.dialogs().isEmpty());
        assertEquals(s(R.string.app_nodevice), status());

        Device bpm = Device.bpm().inRange();
        phone.click(s(R.string.app_connect));
        // Cancelling a running scan asks for confirmation. After OK and 1 s more, the device in
        // range is still not linked.
        phone.click(s(R.string.app_cancel));
        assertTrue(phone.screen().contains(s(R.string.app_stopScanning)));
        phone.click(s(R.string.app_ok));
        assertTrue(phone.dialogs().isEmpty());
        phone.run(1000);
        assertEquals(s(R.string.app_nodevice), status());
        assertFalse(bpm.linked());
    }

    @Test
    public void failedLinksAreShownAndConnectScansAgain() {
        Device bpm = Device.bpm().pin("0000").inRange();
        start();
        phone.click(s(R.string.app_connect));
        // With pin "0000" the link fails, and the device is left unbonded.
        awaitStatus("BT-BPM " + s(R.string.app_connectfailed));
        assertEquals(BluetoothDevice.BOND_NONE, bpm.bt().getBondState());

        bpm.pin("1234").refuse(true);
        phone.click(s(R.string.app_connect));
        // Connect restarts the scan at once. A device that refuses still ends in failed and
        // unbonded.
        assertEquals(s(R.string.app_scaning), status());
        awaitStatus("BT-BPM " + s(R.string.app_connectfailed));
        assertEquals(BluetoothDevice.BOND_NONE, bpm.bt().getBondState());

        bpm.refuse(false);
        connect(bpm);
        // A dropped link turns the button back to Connect.
        bpm.drop();
        awaitStatus("BT-BPM " + s(R.string.app_disconnected));
        assertEquals(s(R.string.app_connect), button());

        connect(bpm);
        awaitStatus(online(bpm));
        // A silent device turns the status to idle, and the status returns to online when the
        // device sends again.
        bpm.silent(true);
        awaitStatus(s(R.string.app_deviceIdle));
        bpm.silent(false);
        awaitStatus(online(bpm));
    }

    @Test
    public void bluetoothOffIsShownAndConnectAsksToEnableItThenScans() {
        Device bpm = Device.bpm().inRange();
        start();
        connect(bpm);
        Bluetooth.setEnabled(false);
        // Turning Bluetooth off shows its status and ends the link. Connect then turns the adapter
        // back on.
        awaitStatus(s(R.string.app_btDisable));
        assertFalse(bpm.linked());

        connect(bpm);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void autoOpensTheRecognisedDevicesScreen() {
        Device box = Device.box().inRange();
        start();
        connect(box);
        awaitStatus(online(box));
        assertOpened(box, false);
        // The Auto and Start buttons each reopen the recognised device's screen, without
        // StartWork.
        phone.click(s(R.string.app_deviceAuto));
        assertOpened(box, false);
        phone.click(s(R.string.app_start));
        assertOpened(box, false);
    }
}

/*
 * Tests the server settings screen, reached from the users screen's options menu, which edits five
 * values kept in one SharedPreferences file: address, port, user path, data path and SMS centre.
 * Saving and restoring defaults both ask for confirmation and write nothing until OK. Incomplete
 * or out-of-range input is refused with a toast and leaves stored values unchanged.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortSettingsTest {
    /**
     * Space-joined in the order fields() reads them, so one string compares all five default
     * values.
     */
    private static final String DEFAULTS = "http://server.example 8008 /getData.aspx /GetJK.aspx 10086";
    private final Phone phone = new Phone();

    private String s(int id) {
        return phone.app.getString(id);
    }

    private SharedPreferences config() {
        return phone.app.getSharedPreferences(PortSettings.SERVER_CONFIG_NAME, Context.MODE_PRIVATE);
    }

    private void type(int id, String text) {
        ((TextView) phone.top().findViewById(id)).setText(text);
    }

    /** What the five fields show: address, port, user path, data path, SMS centre. */
    private String fields() {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.ServerAddressEdit, R.id.PortEdit, R.id.userAddressEdit, R.id.dataAddressEdit,
                R.id.SMSCenterEdit}) {
            // Each value is followed by a space and the final trim drops the last one; an empty
            // field would show as two spaces in a row.
            sb.append(((TextView) phone.top().findViewById(id)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Opens the server settings from the users screen's options menu. */
    private void openSettings() {
        UserManager um = phone.launch(UserManager.class);
        // A menu item carrying just the id is enough, since the handler is called directly without
        // inflating the menu; stepping lets the started screen come up.
        um.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_setPort));
        phone.step();
        assertTrue(phone.top() instanceof PortSettings);
    }

    @Test
    public void saveAsksThenStoresAllFiveAndCancelCloses() {
        openSettings();
        assertEquals(DEFAULTS, fields());
        type(R.id.ServerAddressEdit, "http://127.0.0.1");
        type(R.id.PortEdit, "8080");
        type(R.id.userAddressEdit, "/users.aspx");
        type(R.id.dataAddressEdit, "/data.aspx");
        type(R.id.SMSCenterEdit, "10010");
        phone.click(s(R.string.app_save));
        assertTrue(phone.screen().contains(s(R.string.pt_portSetConfirm)));
        // Nothing is stored while the confirmation is open.
        assertTrue(config().getAll().isEmpty());
        phone.click(s(R.string.app_ok));
        assertEquals(s(R.string.pt_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1", config().getString(PortSettings.SERVER_ADDRESS, null));
        assertEquals(8080, config().getInt(PortSettings.SERVER_PORT, 0));
        assertEquals("/users.aspx", config().getString(PortSettings.SERVER_USERPATH, null));
        assertEquals("/data.aspx", config().getString(PortSettings.SERVER_DATAPATH, null));
        assertEquals("10010", config().getString(PortSettings.SERVER_SMSCENTER, null));

        // An empty SMS centre is refused before any dialog, and the saved value stays.
        type(R.id.SMSCenterEdit, "");
        phone.click(s(R.string.app_save));
        assertEquals(s(R.string.pt_infoNotEnough), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.dialogs().isEmpty());
        assertEquals("10010", config().getString(PortSettings.SERVER_SMSCENTER, null));
        type(R.id.SMSCenterEdit, "10010");
        // 80800000000 exceeds Integer.MAX_VALUE (2147483647) and is refused the same way, with
        // 8080 kept. Resetting toasts first makes the assertion see a fresh one.
        type(R.id.PortEdit, "80800000000");
        ShadowToast.reset();
        phone.click(s(R.string.app_save));
        assertEquals(s(R.string.pt_infoNotEnough), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.dialogs().isEmpty());
        assertEquals(8080, config().getInt(PortSettings.SERVER_PORT, 0));

        phone.click(s(R.string.app_cancel));
        assertTrue(phone.top() instanceof UserManager);
        // Reopening reads the stored values back into the fields.
        openSettings();
        assertEquals("http://127.0.0.1 8080 /users.aspx /data.aspx 10010", fields());
    }

    @Test
    public void defaultAsksThenRestoresTheDefaults() {
        config().edit().putString(PortSettings.SERVER_ADDRESS, "http://127.0.0.1").putInt(PortSettings.SERVER_PORT, 8080)
                .putString(PortSettings.SERVER_SMSCENTER, "10010").commit();
        openSettings();
        // Only address, port and SMS centre were stored, so the two paths fall back to their
        // defaults.
        assertEquals("http://127.0.0.1 8080 /getData.aspx /GetJK.aspx 10010", fields());
        phone.click(s(R.string.pt_default));
        assertTrue(phone.screen().contains(s(R.string.pt_portDefaultConfirm)));
        phone.click(s(R.string.app_ok));
        assertEquals(PortSettings.DEFAULT_SERVER_ADDRESS, config().getString(PortSettings.SERVER_ADDRESS, null));
        assertEquals(PortSettings.DEFAULT_SERVER_PORT, config().getInt(PortSettings.SERVER_PORT, 0));
        assertEquals(PortSettings.DEFAULT_SERVER_SMSCENTER, config().getString(PortSettings.SERVER_SMSCENTER, null));
        assertEquals(DEFAULTS, fields());
    }
}

/*
 * Robolectric tests of the account screens against a local HealthServer stub: registration with an
 * SMS code, refreshing the phone's users from the server, and sending an edited profile. Each test
 * gets a new Phone, the DataManager for its app and a server the app is pointed at; the server is
 * stopped after the test. The tests drive the UI by visible text. They then read the outcome from
 * the latest toast, the server's user table and the DataManager's local users.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Phone phone = new Phone();
    private final DataManager dm = DataManager.getInstance(phone.app);
    private final HealthServer server;

    public AccountTest() throws IOException {
        server = new HealthServer().pointApp(phone.app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String s(int id) {
        return phone.app.getString(id);
    }

    private void type(int id, String text) {
        ((TextView) phone.top().findViewById(id)).setText(text);
    }

    /** Waits for the toast that tells the outcome of a request. */
    private void toast(int id) {
        // Waits up to 10000 ms for the latest toast to have the expected text; on failure the
        // message names the text actually seen.
        assertTrue("toast " + s(id) + ", not " + ShadowToast.getTextOfLatestToast(),
                phone.until(() -> s(id).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /**
     * Clicks the button and then the OK that appears after it, as every submit in these tests
     * needs.
     */
    private void send(String button) {
        phone.click(button);
        phone.click(s(R.string.app_ok));
    }

    /** Leaves the top screen as the back key would and tells whether UserManager is on top. */
    private boolean back() {
        phone.top().onBackPressed();
        // phone.step() runs before the check so that the screen change has taken effect.
        phone.step();
        return phone.top() instanceof UserManager;
    }

    /**
     * Fills every field the register screen checks. The caller gives the fields each test varies;
     * the rest are fixed valid values.
     */
    private void form(String account, String password, String again, String phone, String code) {
        type(R.id.AccountEdit, account);
        type(R.id.PSWEdit, password);
        type(R.id.PSWAgainEdit, again);
        type(R.id.NameEdit, "Ann Lee");
        type(R.id.PhoneNumberEdit, phone);
        type(R.id.CheckCodeEdit, code);
        type(R.id.userEditHeight, "165");
        type(R.id.userEditWeight, "58");
        type(R.id.CityEdit, "Springfield");
        type(R.id.bingshiEdit, "none");
    }

    @Test
    public void registerWithTheSmsCodeStoresTheUser() {
        UserManager um = phone.launch(UserManager.class);
        ((ShadowActivity) Shadow.extract(um)).clickMenuItem(R.id.menu_userRegist);
        phone.step();
        type(R.id.PhoneNumberEdit, "13800000001");
        phone.click(s(R.string.pt_getRandCode));
        toast(R.string.pt_requestSuccessed);
        // The code is the one the server issued for this number, so it passes the check.
        form("ann", "pw1", "pw1", "13800000001", server.codeFor("13800000001"));
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_rigistSuccessed);

        HealthServer.User u = server.users.get("ann");
        // Birthday and sex are never typed, so these values are what the screen sends for
        // untouched fields.
        assertEquals("pw1 Ann Lee 13800000001 Springfield 1970-01-01 1 165 58 none", String.join(" ", u.password,
                u.realname, u.mobile, u.city, u.birthday, u.sex, u.height, u.weight, u.history));
        // The phone keeps the server's user id and makes the new account active. Back then returns
        // to the user list, whose row reads name(account).
        assertEquals(u.userID, dm.getUserInfo("ann", true).userID);
        assertEquals("ann", dm.getActiveUserAccount());
        assertTrue(back());
        assertTrue(phone.screen().contains("Ann Lee(ann)"));
    }

    @Test
    public void registerTellsWhatIsWrong() {
        server.addUser("bob", "pw", "13800000002");
        phone.launch(UserRegist.class);
        // With no number typed, requesting a code is refused as a wrong phone number.
        phone.click(s(R.string.pt_getRandCode));
        toast(R.string.pt_wrongPhoneNumber);
        // From here each submit fixes the last fault, so the toasts follow the order of the
        // checks: matching passwords, complete fields, a code the server issued, no '@' in the
        // password, then an unused account.
        form("ann", "pw1", "pw2", "13800000001", "123456");
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_passEditNotSame);
        type(R.id.PSWAgainEdit, "pw1");
        type(R.id.userEditWeight, "");
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_infoNotEnough);
        type(R.id.userEditWeight, "58");
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_randCodeErrorNotify);
        type(R.id.PSWEdit, "p@1");
        type(R.id.PSWAgainEdit, "p@1");
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_noSeparator);
        phone.click(s(R.string.pt_getRandCode));
        toast(R.string.pt_requestSuccessed);
        form("bob", "pw1", "pw1", "13800000001", server.codeFor("13800000001"));
        send(s(R.string.pt_registBtn));
        toast(R.string.pt_userExistedNotify);
        // Nothing was registered: the server still has only the preset user, and the phone stores
        // no registered users.
        assertEquals(1, server.users.size());
        assertTrue(dm.getAllUserInfos(true).isEmpty());
    }

    @Test
    public void updateStoresEveryUserOfThePhone() {
        // Two accounts share one mobile and a third has another, so the update must pick exactly
        // the two.
        server.addUser("ann", "pw1", "13900000009");
        server.addUser("ben", "pw2", "13900000009");
        server.addUser("cid", "pw3", "13900000001");
        phone.launch(UserManager.class);
        phone.click(s(R.string.pt_updateUsers));
        type(R.id.PhoneNumberEdit, "13900000009");
        phone.click(s(R.string.pt_getRandCode));
        toast(R.string.pt_requestSuccessed);
        type(R.id.CheckCodeEdit, server.codeFor("13900000009"));
        phone.click(s(R.string.pt_update));
        toast(R.string.pt_updateSuccessed);
        List<UserInfo> users = dm.getAllUserInfos(true);
        assertEquals(2, users.size());
        // Only the two accounts on the entered mobile are stored, in the order asserted. The user
        // list shows both rows after back.
        assertEquals("ann ben", users.get(0).account + " " + users.get(1).account);
        assertTrue(back());
        assertTrue(phone.screen().contains("ann(ann)\nben(ben)"));
    }

    @Test
    public void updateTellsWhatIsWrong() {
        phone.launch(UpdateUserInfos.class);
        type(R.id.PhoneNumberEdit, "13900000009");
        // A code typed before any was requested is refused as a wrong code.
        type(R.id.CheckCodeEdit, "12345");
        phone.click(s(R.string.pt_update));
        toast(R.string.pt_wrongRandCode);
        phone.click(s(R.string.pt_getRandCode));
        toast(R.string.pt_requestSuccessed);
        String code = server.codeFor("13900000009");
        // Picks a six-digit code that always differs from the issued one, so the mismatch cannot
        // pass by chance.
        type(R.id.CheckCodeEdit, code.equals("000000") ? "000001" : "000000");
        phone.click(s(R.string.pt_update));
        toast(R.string.pt_randCodeErrorNotify);
        type(R.id.CheckCodeEdit, code);
        phone.click(s(R.string.pt_update));
        // The code is right, but no account has this mobile.
        toast(R.string.pt_updateNoUser);
    }

    /** Opens the profile of a registered user from its row in UserManager. */
    private void editRegistered(String account, String mobile) {
        // A registered local user whose name equals its account, so its row reads
        // account(account); the long click below targets that row.
        UserInfo info = new UserInfo(account, true);
        info.name = account;
        info.phone = mobile;
        info.password = "pw";
        info.height = 170;
        info.weight = 65;
        info.city = "City";
        dm.insertUserInfo(info);
        phone.launch(UserManager.class);
        phone.longClick(account + "(" + account + ")");
        phone.click(s(R.string.menu_update));
    }

    @Test
    public void commitSendsTheEditedProfile() {
        server.addUser("ann", "pw", "13800000001");
        editRegistered("ann", "13800000001");
        type(R.id.userEditName, "Ann Lee");
        type(R.id.userEditHeight, "166");
        type(R.id.CityEdit, "Springfield");
        send(s(R.string.pt_commitInfo));
        toast(R.string.pt_commitSuccessed);
        HealthServer.User u = server.users.get("ann");
        assertEquals("Ann Lee 166 Springfield", u.realname + " " + u.height + " " + u.city);

        // Saving after a further edit asks yes or no before sending. Both the server and the
        // phone's copy then hold the new history.
        type(R.id.bingshiEdit, "asthma");
        phone.click(s(R.string.app_save));
        phone.click(s(R.string.pt_yes));
        toast(R.string.pt_commitSuccessed);
        assertEquals("asthma", server.users.get("ann").history);
        assertEquals("asthma", dm.getUserInfo("ann", true).bingshi);
    }

    @Test
    public void commitOfAnAccountTheServerLacksIsRefused() {
        editRegistered("zed", "13800000009");
        send(s(R.string.pt_commitInfo));
        // The server refuses an account it lacks and does not create it.
        toast(R.string.pt_noUserError);
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void aStoppedServerGivesTheErrorAndTheNextRequestGoesOut() {
        server.stop();
        phone.launch(UserRegist.class);
        type(R.id.PhoneNumberEdit, "13800000001");
        phone.click(s(R.string.pt_getRandCode));
        // A stopped server makes the request fail with the exception toast.
        toast(R.string.pt_requestException);
        phone.click(s(R.string.pt_getRandCode));
        // This is read without waiting: the sending toast appears as soon as the button is
        // clicked, so a failed request does not block the next one.
        assertEquals(s(R.string.pt_requestSending), ShadowToast.getTextOfLatestToast());
        toast(R.string.pt_requestException);
    }
}

/*
 * Robolectric tests of the user screens: UserManager with its registered and local user tabs, the
 * UserInfoEdit form for adding and editing a user, and the context and options menus. Users are
 * mostly seeded straight into DataManager through user(). The screens are then opened through
 * Phone and driven by clicks and typed text. Results are checked in DataManager, the latest toast,
 * the radio buttons of list rows, or the intents the screens start. localUsers switches to the
 * second tab, checked reads a row's radio state, and pickAndPeek, choose and nextStarted pick menu
 * items and read the intent that was started.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Phone phone = new Phone();
    private final DataManager dm = DataManager.getInstance(phone.app);

    private String s(int id) {
        return phone.app.getString(id);
    }

    /**
     * Stores a user with height 170, weight 60, city Hangzhou and userID "id-" plus the account;
     * registed decides which tab lists it. The rowid that insertUserInfo returns is kept so an
     * edit can be checked against the same row.
     */
    private UserInfo user(String account, String name, boolean registed) {
        UserInfo u = new UserInfo(account, registed);
        u.name = name;
        u.height = 170;
        u.weight = 60;
        u.city = "Hangzhou";
        u.userID = "id-" + account;
        u.rowid = dm.insertUserInfo(u);
        return u;
    }

    /** Opens the users screen on the local users tab, as a tap on the tab would. */
    private UserManager localUsers() {
        UserManager um = phone.launch(UserManager.class);
        // Tab 1 is the local users tab, tab 0 the registered one; step lets the click's work run
        // on the main looper before the caller reads the list.
        um.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        phone.step();
        return um;
    }

    /**
     * Sets the text straight on the view, with no key events; the form still reads it on save.
     */
    private void type(int id, String text) {
        ((TextView) phone.top().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /**
     * Looks only at rows that exist as child views of the list. Returns a Boolean so that a
     * missing row gives null, which makes assertEquals(true, ...) fail instead of throwing.
     */
    private Boolean checked(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton rb = list.getChildAt(i).findViewById(R.id.userListItem);
            if (rb.getText().toString().equals(text)) {
                return rb.isChecked();
            }
        }
        return null;
    }

    /**
     * Fills everything but the city, so a save from this alone gets the not-enough-information
     * toast.
     */
    private void fillNewUser(String account) {
        type(R.id.userEditAccount, account);
        type(R.id.userEditName, "Alice");
        type(R.id.userEditHeight, "165");
        type(R.id.userEditWeight, "55.5");
    }

    /** Picks a context menu item without letting the phone open the screen it starts. */
    private Intent pickAndPeek(String title) {
        // The last dialog is taken as the context menu the long click just opened. Every item
        // whose text equals title is clicked, then the started intent is taken from the
        // application's queue.
        ListView items = ((AlertDialog) phone.dialogs().get(phone.dialogs().size() - 1)).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        return shadowOf(phone.app).getNextStartedActivityForResult().intent;
    }

    @Test
    public void tabsListRegisteredAndLocalUsersWithTheActiveOneChecked() {
        UserManager um = phone.launch(UserManager.class);
        // With no users, the registered tab shows the empty label and the local tab's empty view
        // is already visible.
        assertTrue(phone.screen().contains(s(R.string.pt_listEmpty)));
        assertEquals(View.VISIBLE, um.findViewById(R.id.locateUserEmpty).getVisibility());

        user("bob", "Bob", true);
        user("alice", "Alice", false);
        user("carol", "Carol", false);
        // Alice is made active as an unregistered user; relaunching makes the screen read the
        // three seeded users.
        dm.updateActiveUser("alice", false);
        um = phone.launch(UserManager.class);
        String screen = phone.screen();
        assertTrue(screen.contains(s(R.string.pt_userRegisted)) && screen.contains(s(R.string.pt_userUnregisted)));
        assertFalse(screen.contains(s(R.string.pt_listEmpty)));
        // Rows read Name(account); Bob is registered but not active, so his radio is unchecked.
        assertEquals(false, checked(um.findViewById(R.id.lstRegistedUser), "Bob(bob)"));

        um = localUsers();
        assertTrue(phone.screen().contains("Carol(carol)"));
        // Among local users only the active one, Alice, is checked.
        assertEquals(true, checked(um.findViewById(R.id.lstLocateUser), "Alice(alice)"));
        assertEquals(false, checked(um.findViewById(R.id.lstLocateUser), "Carol(carol)"));
    }

    @Test
    public void newLocalUserIsStoredAndBecomesActive() {
        UserManager um = localUsers();
        phone.click(s(R.string.pt_addLocalUser));
        assertTrue(phone.top() instanceof UserInfoEdit);
        fillNewUser("alice");
        type(R.id.CityEdit, "Hangzhou");
        phone.click(s(R.string.sex_female));
        // In the dialog that follows, updateDate takes a zero-based month, so 6 is July and the
        // date field reads 1985-07-03.
        phone.click(s(R.string.pt_birthday));
        ((DatePicker) phone.dialogs().get(0).findViewById(R.id.datePicker)).updateDate(1985, 6, 3);
        phone.click(s(R.string.app_ok));
        assertEquals("1985-07-03", text(R.id.dateDetail));
        type(R.id.eTxtHRMax, "120");
        type(R.id.eTxtGluMax, "7.5");
        phone.click(s(R.string.app_save));

        assertEquals(s(R.string.pt_saved), ShadowToast.getTextOfLatestToast());
        // until waits up to 2 s for the form to close and the same UserManager to be on top again.
        assertTrue(phone.until(() -> phone.top() == um, 2000));
        assertEquals(true, checked(um.findViewById(R.id.lstLocateUser), "Alice(alice)"));
        UserInfo u = dm.getUserInfo("alice", false);
        assertEquals(UserInfo.SEX_FEMALE, u.sex);
        // The birthday is packed as year<<16 plus zero-based month<<8 plus day: 1985*65536 + 6*256
        // + 3 = 130090499.
        assertEquals((1985 << 16) + (6 << 8) + 3, u.birthday);
        assertEquals(55.5f, u.weight, 0.001);
        assertEquals("Hangzhou", u.city);
        assertEquals(120, u.heartRateMax);
        assertEquals(7.5f, u.glucoseMax, 0.001);
        // Saving a new local user also makes it the active account.
        assertEquals("alice", dm.getActiveUserAccount());
    }

    @Test
    public void saveNeedsEveryFieldAndANewAccount() {
        user("alice", "Alice", false);
        localUsers();
        phone.click(s(R.string.pt_addLocalUser));
        fillNewUser("alice");
        phone.click(s(R.string.app_save));
        // The city is still empty, so the save is refused for missing information.
        assertEquals(s(R.string.pt_infoNotEnough), ShadowToast.getTextOfLatestToast());

        type(R.id.CityEdit, "Ningbo");
        phone.click(s(R.string.app_save));
        // With every field filled, the account alice already exists and the save is refused again;
        // the form stays open and the table still holds the one seeded user.
        assertEquals(s(R.string.user_accountExist), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof UserInfoEdit);
        assertEquals(1, dm.getAllUserInfos().size());
        assertEquals("Alice", dm.getAllUserInfos().get(0).name);
    }

    @Test
    public void contextMenuSetsActiveDeactivatesAndDeletes() {
        user("alice", "Alice", false);
        UserManager um = localUsers();
        ListView list = um.findViewById(R.id.lstLocateUser);
        phone.longClick("Alice(alice)");
        // A local user's context menu offers no service booking entry.
        assertFalse(phone.screen().contains(s(R.string.pt_serviceBook)));
        phone.click(s(R.string.menu_setasactive));
        assertEquals(true, checked(list, "Alice(alice)"));
        // getActiveValid follows the checked state: true after set-as-active, false after
        // deactivate.
        assertTrue(dm.getActiveValid());

        phone.longClick("Alice(alice)");
        phone.click(s(R.string.app_deactivie));
        assertEquals(false, checked(list, "Alice(alice)"));
        assertFalse(dm.getActiveValid());

        phone.longClick("Alice(alice)");
        // Alice is made active again, so the delete that follows must also clear the active user.
        phone.click(s(R.string.menu_setasactive));
        phone.longClick("Alice(alice)");
        phone.click(s(R.string.menu_delete));
        assertNull(dm.getUserInfo("alice"));
        assertFalse(dm.getActiveValid());
        // With the last local user gone, the empty view shows again.
        assertEquals(View.VISIBLE, um.findViewById(R.id.locateUserEmpty).getVisibility());
    }

    @Test
    public void contextMenuEditShowsAndUpdatesTheStoredUser() {
        UserInfo alice = user("alice", "Alice", false);
        UserManager um = localUsers();
        phone.longClick("Alice(alice)");
        phone.click(s(R.string.menu_update));
        assertTrue(phone.top() instanceof UserInfoEdit);
        // When editing, the account field is disabled but still shows its value.
        assertFalse(phone.top().findViewById(R.id.userEditAccount).isEnabled());
        assertEquals("alice", text(R.id.userEditAccount));
        // Height is shown with two decimals, so 170 reads 170.00; SBP max shows the default
        // because user() never set it.
        assertEquals("170.00", text(R.id.userEditHeight));
        assertEquals("Hangzhou", text(R.id.CityEdit));
        assertEquals(String.valueOf(UserInfo.SBPMAX_DEFAULT), text(R.id.eTxtPressureSBPMax));

        type(R.id.userEditName, "Alicia");
        type(R.id.eTxtPressureSBPMax, "135");
        type(R.id.eTxtSaO2Min, "92");
        phone.click(s(R.string.app_save));
        assertTrue(phone.until(() -> phone.top() == um, 2000));
        assertTrue(phone.screen().contains("Alicia(alice)"));
        UserInfo u = dm.getUserInfoByRowId(alice.rowid);
        assertEquals("Alicia", u.name);
        assertEquals(135, u.SBPMax);
        assertEquals(92, u.so2Min);
        // The same rowid carries the new values and there is still one user, so the edit updated
        // the row rather than adding one.
        assertEquals(1, dm.getAllUserInfos().size());
    }

    @Test
    public void registeredUserMenuOpensBookingAndSmsForThatAccount() {
        user("bob", "Bob", true);
        phone.launch(UserManager.class);
        phone.longClick("Bob(bob)");
        // The registered user's menu offers booking and messages; each intent carries the account
        // and the userID id-bob seeded by user(), under the extra names as they stand.
        Intent book = pickAndPeek(s(R.string.pt_serviceBook));
        assertEquals(ServiceBook.class.getName(), book.getComponent().getClassName());
        assertEquals("bob", book.getStringExtra("extraAccout"));
        assertEquals("id-bob", book.getStringExtra("extraUserID"));

        phone.longClick("Bob(bob)");
        Intent sms = pickAndPeek(s(R.string.pt_viewSMS));
        assertEquals(ViewSMS.class.getName(), sms.getComponent().getClassName());
        assertEquals("bob", sms.getStringExtra("ViewSMS.account"));
        assertEquals("id-bob", sms.getStringExtra("ViewSMS.userID"));
    }

    /**
     * Under the zh-rCN locale the free-text city field is hidden, and province and city come from
     * two spinners.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocalePicksProvinceAndCityFromTheCitiesDatabase() {
        localUsers();
        phone.click(s(R.string.pt_addLocalUser));
        assertEquals(View.GONE, phone.top().findViewById(R.id.CityEdit).getVisibility());
        Spinner province = phone.top().findViewById(R.id.provincesSpinner);
        Spinner city = phone.top().findViewById(R.id.citySpinner);
        assertEquals("[北京, 广东, 浙江]", items(province.getAdapter()));
        // Selecting province 1 (广东) refills the city spinner; step lets the selection handling run
        // before the city list is read.
        province.setSelection(1);
        phone.step();
        assertEquals("[广州, 深圳, 珠海]", items(city.getAdapter()));
        city.setSelection(1);
        phone.step();
        fillNewUser("li");
        // No city is typed: the province and city chosen in the spinners are what the saved user
        // gets.
        phone.click(s(R.string.app_save));

        UserInfo u = dm.getUserInfo("li", false);
        assertEquals("广东", u.province);
        assertEquals("深圳", u.city);
    }

    /**
     * Lists an adapter's items in the same bracketed, comma-separated form as List.toString.
     */
    private static String items(Adapter a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            sb.append(i == 0 ? "" : ", ").append(a.getItem(i));
        }
        return "[" + sb + "]";
    }

    /** Picks the options menu item that reads title, from the menu the activity builds. */
    private void choose(Activity activity, String title) {
        // Builds a fresh RoboMenu through onCreateOptionsMenu and calls onOptionsItemSelected
        // directly, without the menu the activity would show; a title that is not found fails the
        // test.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private String nextStarted() {
        // Each call takes one intent off the application's queue of started activities, so
        // successive calls check the picks in order.
        return shadowOf(phone.app).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void optionsMenuOpensServerSettingsRegistrationAndBooking() {
        UserManager um = phone.launch(UserManager.class);
        choose(um, s(R.string.pt_userRegist));
        assertEquals(UserRegist.class.getName(), nextStarted());
        choose(um, s(R.string.pt_bookConfirm));
        assertEquals(BookConfirm.class.getName(), nextStarted());
        choose(um, s(R.string.pt_setPort));
        // This start is not taken off the queue, and after step the phone has opened PortSettings.
        phone.step();
        assertTrue(phone.top() instanceof PortSettings);
    }
}

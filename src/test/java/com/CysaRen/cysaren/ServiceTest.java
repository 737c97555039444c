/*
 * Exercises the registered-user services (booking, payment confirmation and message viewing) and
 * the About screen against a local health server the app is pointed at. Each test starts from a
 * user's row in the users screen or launches its screen directly, then sends through a
 * confirmation dialog. It checks the resulting toast, notification, clipboard, server state or SMS
 * store. JUnit builds a new instance per test, so each test gets its own server, stopped
 * afterwards.
 */
package com.CysaRen.cysaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.CysaRen.cysaren.stubs.HealthServer;
import com.CysaRen.cysaren.stubs.Phone;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Phone phone = new Phone();
    private final HealthServer server;

    public ServiceTest() throws IOException {
        // Points the app's server settings at this server before any screen opens.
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

    private void toast(int id) {
        // Polls up to 10 seconds because replies arrive asynchronously; the failure message names
        // the toast actually seen.
        assertTrue("toast " + s(id) + ", not " + ShadowToast.getTextOfLatestToast(),
                phone.until(() -> s(id).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** Picks item from the context menu of a registered user's row in UserManager. */
    private void fromUserManager(HealthServer.User u, String item) {
        // Stores the server's user locally as registered, so the row reads realname(account) and
        // offers the service items.
        UserInfo info = new UserInfo(u.account, true);
        info.name = u.realname;
        info.userID = u.userID;
        DataManager.getInstance(phone.app).insertUserInfo(info);
        phone.launch(UserManager.class);
        phone.longClick(u.realname + "(" + u.account + ")");
        phone.click(item);
    }

    private void send(String button) {
        // Each send goes through a confirmation dialog, so OK must follow.
        phone.click(button);
        phone.click(s(R.string.app_ok));
    }

    @Test
    public void bookingSendsTheOrderAndShowsIt() {
        fromUserManager(server.addUser("ann", "pw", "13800000001"), s(R.string.pt_serviceBook));
        phone.click(s(R.string.pt_xueYaGuanLi));
        type(R.id.xueyaguanli_time, "2");
        phone.click(s(R.string.pt_callCenter));
        type(R.id.callcenter_time, "1");
        send(s(R.string.pt_serviceBook));
        assertTrue(phone.until(() -> phone.screen().contains(s(R.string.pt_orderNumCopy)), 10000));

        String order = server.orders.keySet().iterator().next();
        assertEquals("ann", server.orders.get(order));
        // Two sessions of the first service cost 40 and one of the second 50, so the total reads
        // 90; the bracketed number is the order the server assigned.
        String notice = s(R.string.pt_bookSuccessNotify1) + "(" + s(R.string.pt_bookNumber) + ":" + order + "):"
                + s(R.string.pt_xueYaGuanLi) + " 2 time(s)(40 yuan)," + s(R.string.pt_callCenter)
                + " 1 time(s)(50 yuan)," + s(R.string.pt_bookSuccessNotify2) + "90 yuan。";
        assertTrue(phone.screen().contains(notice));
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(phone.until(() -> shadowOf(nm).getNotification(2) != null, 5000));
        // Notification id 2 carries the same text as its ticker.
        assertEquals(notice, shadowOf(nm).getNotification(2).tickerText);

        phone.click(s(R.string.pt_orderNumCopy));
        ClipboardManager cm = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the order number on the clipboard.
        assertEquals(order, cm.getText().toString());
        assertEquals(s(R.string.pt_copySuccessed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBookingAnsweredAfterTheScreenIsLeftIsOnlyNotified() {
        fromUserManager(server.addUser("ann", "pw", "13800000001"), s(R.string.pt_serviceBook));
        phone.click(s(R.string.pt_xueYaGuanLi));
        type(R.id.xueyaguanli_time, "2");
        phone.click(s(R.string.pt_serviceBook));
        // OK sends the booking, and Back leaves before the main thread hears the reply.
        ArrayList<View> ok = new ArrayList<>();
        phone.dialogs().get(0).getWindow().getDecorView().findViewsWithText(ok, s(R.string.app_ok), View.FIND_VIEWS_WITH_TEXT);
        // Text search matches substrings and ignores case, so views whose text is not exactly OK
        // are dropped before clicking.
        ok.removeIf(v -> !s(R.string.app_ok).contentEquals(((TextView) v).getText()));
        ok.get(0).performClick();
        // Leaving right after OK means the reply arrives with the screen already gone.
        phone.top().onBackPressed();
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(phone.until(() -> shadowOf(nm).getNotification(2) != null, 5000));
        phone.step();
        assertTrue(phone.top() instanceof UserManager);
        // Once the notification is posted, no dialog may be left showing, so the reply opened none
        // on the closed screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void bookingNeedsAServiceAndItsCount() {
        fromUserManager(server.addUser("ann", "pw", "13800000001"), s(R.string.pt_serviceBook));
        send(s(R.string.pt_serviceBook));
        // With no service ticked the app reports none chosen. With a service but no count, it
        // reports missing information, and the server never gets an order.
        toast(R.string.pt_serviceNone);
        phone.click(s(R.string.pt_tiWenGuanLi));
        send(s(R.string.pt_serviceBook));
        toast(R.string.pt_infoNotEnough);
        assertTrue(server.orders.isEmpty());
    }

    private void payFor(String order) {
        type(R.id.BookNumberEdit, order);
        type(R.id.UserNameEdit, "Ann Lee");
        type(R.id.CardNumberEdit, "6222000011112222");
        type(R.id.moneyEdit, "90");
        send(s(R.string.pt_send));
    }

    @Test
    public void paymentIsConfirmedOnceTheOrderIsPaid() {
        server.orders.put("12345678", "ann");
        // The order exists but is unpaid, so the first request fails.
        server.paid.put("12345678", false);
        phone.launch(BookConfirm.class);
        payFor("12345678");
        toast(R.string.pt_requestFailed);
        server.markPaid("12345678");
        // The fields keep their values, so sending again after the server marks the order paid
        // succeeds.
        send(s(R.string.pt_send));
        toast(R.string.pt_requestSuccessed);
    }

    @Test
    public void paymentTellsWhatIsWrong() {
        phone.launch(BookConfirm.class);
        send(s(R.string.pt_send));
        toast(R.string.pt_infoNotEnough);
        payFor("87654321");
        // An order number the server does not know gives the order-number error.
        toast(R.string.pt_oderNumError);
    }

    @Test
    public void messagesOfTheAccountAreListedAndDeleted() {
        String tag = "【美心健康管理系统】";
        String first = "尊敬的用户ann，your order 12345678 is booked." + tag;
        String second = "尊敬的用户ann，your order 12345678 is paid." + tag;
        String other = "尊敬的用户bob，your order 87654321 is booked." + tag;
        // Times one second, one minute and two minutes apart let the test check both the listing
        // order and the shown times.
        long t = 1700000000000L;
        phone.sms.receive("10690000", first, t);
        phone.sms.receive("10690000", other, t + 1000);
        phone.sms.receive("10690000", second, t + 60000);
        phone.sms.receive("10690000", "Hello ann", t + 120000);
        // Of the four messages only the two tagged ones naming this account belong on the screen.
        fromUserManager(server.addUser("ann", "pw", "13800000001"), s(R.string.pt_viewSMS));
        assertTrue(phone.top() instanceof ViewSMS);
        assertTrue(phone.until(() -> phone.screen().contains(second), 5000));
        // The pattern has two spaces between date and time, matching the screen.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        String screen = phone.screen();
        // Oldest first: the earlier message's time, its body, then the later message's time.
        assertTrue(screen.contains(f.format(new Date(t)) + "\n" + first + "\n" + f.format(new Date(t + 60000))));
        assertFalse(screen.contains(other) || screen.contains("Hello ann"));

        phone.longClick(first);
        phone.click(s(R.string.menu_delete));
        assertFalse(phone.screen().contains(first));
        assertTrue(phone.screen().contains(second));
        assertFalse(phone.sms.bodies().contains(first));
        // Deleting also removes the message from the SMS store, leaving three of the four.
        assertEquals(3, phone.sms.bodies().size());
    }

    @Test
    public void aboutShowsVersionSiteTermsAndStatements() {
        phone.launch(AboutActivity.class);
        assertTrue(phone.screen().contains("v1.0"));
        phone.click(s(R.string.app_officialSite));
        Intent view = phone.external.get(phone.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http", view.getData().getScheme());
        // Clicking the site link fires an external view intent with an http address, and the link
        // then reads red.
        assertEquals(Color.RED, ((TextView) phone.top().findViewById(R.id.txt_OfficialSite)).getCurrentTextColor());

        int[][] pages = {{R.string.app_serviceItem, R.string.app_termOfServiceTitle, R.string.app_termOfServiceContent},
                {R.string.app_privacypolicy, R.string.app_privacypolicyTitle, R.string.app_privacypolicyContent},
                {R.string.app_CopyRightStatement, R.string.app_CopyRightStatement, R.string.app_CopyRightContent},
                {R.string.app_TrendmarkStatement, R.string.app_TrendmarkStatement, R.string.app_TrendmarkContent},
                {R.string.app_ContactUs, R.string.app_ContactUs, R.string.app_ContactUsContent}};
        for (int[] page : pages) {
            phone.click(s(page[0]));
            assertTrue(phone.top() instanceof ContentViewer);
            assertTrue(phone.screen().startsWith(s(page[1]) + "\n"));
            assertTrue(phone.screen().contains(s(page[2])));
            phone.click(s(R.string.app_ok));
            assertTrue(phone.top() instanceof AboutActivity);
        }
    }
}

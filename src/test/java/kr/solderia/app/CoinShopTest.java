/*
 * Drives the coin shop end to end against the in-process server through AppHost. Each test seeds
 * members, balances, notices or orders in the shared Db, launches the app, reaches Coin2Buy and
 * then checks both the screen and the Db. Every Db read or write sits inside synchronized
 * (host.server.db), because the server side works on the same objects while the app runs. openShop
 * and dialogTitled are the shared steps, and each caller creates a member before openShop, since a
 * visitor's header tap leads to the join notice instead.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.tool.App2Http;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoinShopTest {

    /**
     * A fresh host and server for each test instance; close() after each test shuts them down so
     * no state carries into the next test.
     */
    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    Coin2Buy openShop() {
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.imgPoint);
        Coin2Buy shop = host.waitFor(Coin2Buy.class);
        // Half a second lets the shop's first loads land before a test reads the balance or notice
        // views.
        host.settle(500);
        return shop;
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /**
     * Waits up to 8 s for a showing alert with exactly this title. The wait's result is not
     * checked, so when the alert never comes it is the assertEquals below that fails, reporting
     * the actual title.
     */
    static AlertDialog dialogTitled(AppHost host, String title) {
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 8000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        return d;
    }

    @Test
    public void shopShowsBalanceAndNotice() {
        Db.Member me = host.member("코인왕", "M", "31");
        synchronized (host.server.db) {
            me.point = 12345;
            // The notice carries HTML markup, and txtNotice must show it as plain text without the
            // tags.
            host.server.db.notices.put("bill", new Db.Notice("<b>첫 충전</b> 보너스 10%", "", ""));
        }
        Coin2Buy shop = openShop();
        assertEquals("코인 충전", text(shop.getWindow().getDecorView(), R.id.txt_page_title));
        // 12345 is shown with a thousands separator as 12,345.
        assertEquals("12,345", text(shop.getWindow().getDecorView(), R.id.txtPoint));
        assertEquals(View.VISIBLE, shop.findViewById(R.id.layNotice).getVisibility());
        assertEquals("첫 충전 보너스 10%", text(shop.getWindow().getDecorView(), R.id.txtNotice));
    }

    @Test
    public void visitorTappingAProductGetsTheJoinDialog() {
        // With permit set to Y and the profile screen finished unsaved, the app stays on the main
        // screen as a visitor. The shop is then reached from the More tab rather than the header.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_permit", Context.MODE_PRIVATE)
                .edit().putString("permit", "Y").commit();
        host.launch();
        host.waitFor(Profile2Ac.class).finish(); // a visitor on the main screen, not signed up
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.click(R.id.layCash);
        Coin2Buy shop = host.waitFor(Coin2Buy.class);
        host.settle(500);
        host.click(R.id.buy3000);
        AlertDialog d = dialogTitled(host, shop.getString(R.string.infor));
        assertEquals(shop.getString(R.string.info_join), String.valueOf(shadowOf(d).getMessage()));
        // A visitor's tap must not create any server order.
        synchronized (host.server.db) { assertTrue(host.server.db.orders.isEmpty()); }
    }

    @Test
    public void unpaidPurchaseAddsNothingAndPaidOneAddsItsPointsOnce() throws Exception {
        Db.Member me = host.member("코인왕", "M", "31");
        Coin2Buy shop = openShop();
        host.click(R.id.buy3000);
        // No paid purchase is armed here, so the purchase flow ends in the pay_cancel toast.
        assertTrue(host.settleUntil(() -> shop.getString(R.string.pay_cancel).equals(ShadowToast.getTextOfLatestToast()), 8000));
        synchronized (host.server.db) {
            // The balance stays at the starting 10. One order is recorded, but none is granted.
            assertEquals(10, me.point);
            assertEquals(1, host.server.db.orders.size());
            assertTrue(host.server.db.grantedOrders.isEmpty());
        }
        shop.onBackPressed(); // no payment goes on, so back leaves without asking
        host.waitFor(MainAc.class);
        host.click(R.id.imgPoint);
        host.waitFor(Coin2Buy.class);
        host.settle(500);

        // Arms IabHelper so that the next purchase completes as paid.
        IabHelper.payNextPurchaseForTest();
        host.click(R.id.buy4500);
        AlertDialog ok = dialogTitled(host, shop.getString(R.string.pay_ok));
        assertEquals("150코인이 충전되었습니다.", String.valueOf(shadowOf(ok).getMessage()));
        synchronized (host.server.db) {
            // The 10 already held plus 150 for the c4 product gives 160, and exactly one order is
            // granted.
            assertEquals(160, me.point);
            assertEquals(1, host.server.db.grantedOrders.size());
            // Index 1 is the second order in the values' iteration order, meant to be the paid one
            // after the unpaid order. The asserts check that its code is c4 and that its done
            // field is filled.
            Db.Order order = host.server.db.orders.values().toArray(new Db.Order[0])[1];
            assertEquals("c4", order.code);
            assertFalse(order.done.isEmpty());
        }
        ok.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(MainAc.class);

        // an order the member did not start grants nothing
        HashMap<String, String> other = new HashMap<>();
        other.put("user_sno", "" + me.sno); other.put("user_uuid", me.uuid); other.put("product_code", "c4");
        other.put("product_order", "GPA.0000-1111"); other.put("order_no", "G20261216000000999");
        // The payment endpoint answers success 0 for an order number this member never started,
        // and the balance stays at 160.
        assertEquals(0, App2Http.httpRequest(host.server.base() + "/chat/payment_google_new.php", other).getInt("success"));
        synchronized (host.server.db) { assertEquals(160, me.point); }

        // the shop opened again finds nothing left to recover: the points stay as they are
        Coin2Buy again = openShop();
        host.settle(1000);
        // Reopening the shop must not grant the paid order a second time. The balance stays 160,
        // shown with no separator below a thousand, both on screen and in the Db.
        assertEquals("160", text(again.getWindow().getDecorView(), R.id.txtPoint));
        synchronized (host.server.db) { assertEquals(160, me.point); }
    }

    @Test
    public void freePointEntriesOpenTheirOfferwalls() {
        host.member("코인왕", "M", "31");
        openShop();
        String[] titles = {"무료 코인 충전소 1", "NASWall", "무료 코인 충전소 3"};
        for (int i = 0; i < titles.length; i++) {
            host.click(R.id.btnFree);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            host.settle(200);
            AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(wall.isShowing());
            assertEquals(titles[i], String.valueOf(shadowOf(wall).getTitle()));
            wall.dismiss();
        }
    }
}

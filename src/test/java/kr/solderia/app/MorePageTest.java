/*
 * Robolectric tests for the "more" tab (`tab_4`) on the main screen, run against the in-process
 * test server. They cover the profile header, the banner ad and the menu entries, daily
 * attendance, the join prompts shown to a guest, and the notice and guide board pages. `openMore`
 * reaches the tab and waits for the profile. `clickOut` reads the intent that a click starts.
 * `dialogMessage` and `waitDialog` poll for alerts and close them. `fetch` and `loaded` read the
 * board pages that the web views were asked to load. Tests that hold `host.server.db` locked hold
 * up the server's replies, and they use this to send a reply after a screen is gone.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.solderia.app.activi.*;
import server.ChatServer;
import server.Db;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MorePageTest {

    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    /**
     * `openMore` treats a non-empty `txtName` as the sign that the profile reply has been shown.
     */
    MainAc openMore() {
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.settleUntil(() -> text(R.id.txtName).length() > 0, 10000);
        return main;
    }

    String text(int id) {
        TextView v = host.top().findViewById(id);
        // The method returns "" instead of throwing when the view is absent, so polling can start
        // before the tab is inflated.
        return v == null ? "" : v.getText().toString();
    }

    /** Clicks without settling, so an intent for another app stays readable. */
    Intent clickOut(int id) {
        host.top().findViewById(id).performClick();
        // `getNextStartedActivity` removes the intent from the queue and gives null when nothing
        // was started; the guest test relies on the null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void headerBannerAndMenu() {
        Db.Member me = host.member("민지", "F", "25");
        // With the server's `viewGifticon` set to "Y", the `layPhone` entry is expected to be
        // visible.
        host.server.viewGifticon = "Y";
        synchronized (host.server.db) {
            Db.Photo p = new Db.Photo();
            // `next()` hands out the serial number used both as the map key and as the member's
            // `photo`.
            p.sno = host.server.db.next(); p.user = me.sno; p.name = "me.jpg";
            host.server.db.photos.put(p.sno, p);
            me.photo = p.sno;
            // The ad has an image URL, a link and a background colour; the "#123456" colour is
            // expected back as the opaque `0xFF123456`.
            host.server.db.ads.put("more", new Db.Ad(host.server.base() + "/files/who.png", "http://ad.example/go?a=1", "#123456"));
        }
        MainAc main = openMore();
        assertEquals("민지", text(R.id.txtName));
        assertEquals("여성 25세", text(R.id.txtAge));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layPhone).getVisibility());

        View ad = main.findViewById(R.id.layAD);
        assertTrue(host.settleUntil(() -> ad.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) ad.getBackground()).getColor() == 0xFF123456, 5000));
        // The member's serial is appended to the ad link as `&usno=`, after the link's own query.
        assertEquals("http://ad.example/go?a=1&usno=" + me.sno, clickOut(R.id.layAD).getDataString());
        assertEquals("http://www.cyber1388.kr/", clickOut(R.id.layYouth).getDataString());

        // The support entry opens a chat screen whose `INFO` bundle names sender "88".
        Intent center = clickOut(R.id.lay_center);
        assertEquals(Chat2Ac.class.getName(), center.getComponent().getClassName());
        assertEquals("88", center.getBundleExtra("INFO").getString("gcm_fuser_sno"));

        // Each pair is a menu view id and the activity that its click must open.
        Object[][] menu = {{R.id.user_photo, Photo2ViewAc.class}, {R.id.btnProfile, Profile2Ac.class},
                {R.id.lay_notice, Notice2Web.class}, {R.id.layGuide, Web2Contents.class}, {R.id.layPayBack, Cash2Info.class},
                {R.id.layConfig, Config2Ac.class}, {R.id.layCash, Coin2Buy.class},
                {R.id.layBlock, Block2Ac.class}, {R.id.layPhone, Gifticon2Ac.class}, {R.id.laySingo, Customer2Center.class}};
        // After each screen is checked it is finished, and the loop waits for the main screen
        // before the next click.
        for (Object[] m : menu) {
            host.click((Integer) m[0]);
            @SuppressWarnings("unchecked")
            Activity a = host.waitFor((Class<? extends Activity>) m[1]);
            a.finish();
            host.waitFor(MainAc.class);
        }
    }

    @Test
    public void leavingWhileTheProfileOrTheBannerLoadsDoesNotCrash() {
        host.member("민지", "F", "25");
        synchronized (host.server.db) {
            host.server.db.ads.put("more", new Db.Ad(host.server.base() + "/files/who.png", "http://ad.example/go", "#123456"));
        }
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        // The server cannot answer while the test holds this lock, so the profile request started
        // by `tab_4` stays pending until after `tab_0`.
        synchronized (host.server.db) { // the profile reply comes after the tab is left
            host.click(R.id.tab_4);
            host.click(R.id.tab_0);
        }
        // Releasing the lock lets the delayed reply arrive for a page that is no longer shown.
        host.settle(1000);
        host.click(R.id.tab_4);
        assertTrue(host.settleUntil(() -> text(R.id.txtName).length() > 0, 10000));
        synchronized (host.server.db) { // the banner reply comes after the main screen is closed
            host.settle(1500);
            // The main screen is finished while the banner reply is still held back by the lock.
            main.finish();
            host.settle(300);
        }
        host.settle(1000);
        // The test passes if the late replies reached a destroyed activity without crashing it.
        assertTrue(main.isDestroyed());
    }

    String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The method gives null both when there is no alert and when the latest one was dismissed,
        // so polling waits for a new alert.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for an alert, dismisses it. */
    String waitDialog() {
        assertTrue(host.settleUntil(() -> dialogMessage() != null, 10000));
        String m = dialogMessage();
        // The alert is dismissed so that the next `dialogMessage` call returns null until another
        // alert appears.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return m;
    }

    @Test
    public void attendanceOncePerDay() {
        Db.Member me = host.member("민지", "F", "25");
        MainAc main = openMore();
        // Opening the tab shows the `plcheck` prompt before attendance has been checked.
        assertEquals(main.getString(R.string.plcheck), waitDialog());

        host.click(R.id.lay_attend);
        assertTrue(waitDialog().startsWith("출석체크 완료!"));
        host.click(R.id.lay_attend);
        // A second check on the same day gets `str_error` instead of a second award.
        assertEquals(main.getString(R.string.str_error), waitDialog());
        // Only one award is expected: the starting 10 plus one `ATTEND_POINT`.
        synchronized (host.server.db) { assertEquals(10 + ChatServer.ATTEND_POINT, me.point); }

        host.click(R.id.tab_0);
        host.click(R.id.tab_4);
        // When the tab is opened again after attendance, no prompt is expected to appear within
        // 2.5 s.
        host.settle(2500);
        assertNull(dialogMessage());
    }

    @Test
    public void loggedOutEntriesAskToJoin() {
        // With this preference set and no member created, the launch goes to `Profile2Ac`; the
        // test closes it to reach the main screen as a guest.
        RuntimeEnvironment.getApplication().getSharedPreferences("chat_permit", 0).edit().putString("permit", "Y").commit();
        host.launch();
        host.waitFor(Profile2Ac.class).finish();
        MainAc main = host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        for (int id : new int[]{R.id.lay_attend, R.id.lay_center, R.id.layConfig, R.id.layPhone, R.id.laySingo}) {
            // For a guest, each of these entries starts nothing and asks the user to join.
            assertNull(clickOut(id));
            assertEquals(main.getString(R.string.info_join), waitDialog());
        }
        // No point log shows that the guest attendance click gave no points.
        synchronized (host.server.db) { assertTrue(host.server.db.pointLogs.isEmpty()); }
    }

    String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    String loaded() {
        // The shadow keeps the last URL that the web view was asked to load, so the test fetches
        // that page itself.
        return shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void noticesAndGuideLoadBoardPages() throws Exception {
        host.member("민지", "F", "25");
        openMore();
        host.click(R.id.lay_notice);
        host.waitFor(Notice2Web.class);
        String list = fetch(loaded());
        // `(?s)` lets `.` match line breaks, so the two titles only need to appear in this order
        // anywhere in the page.
        assertTrue(list, list.matches("(?s).*출석 체크 이벤트.*서비스 오픈 안내.*"));
        // The href ending in `wr_id=1` is pulled out; when nothing matches, `replaceAll` returns
        // the page unchanged and the next fetch fails.
        String href = list.replaceAll("(?s).*href=\"([^\"]*wr_id=1)\".*", "$1");
        // The href is resolved against the list page's URL, so a relative link works.
        assertTrue(fetch(new URL(new URL(loaded()), href).toString()).contains("건전한 대화 문화"));
        host.top().findViewById(R.id.lay_back).performClick();
        host.waitFor(MainAc.class);

        host.click(R.id.layGuide);
        host.waitFor(Web2Contents.class);
        assertEquals("이용 안내", text(R.id.txt_page_title));
        assertTrue(fetch(loaded()).contains("쪽지를 보낼 때 1코인"));
    }
}

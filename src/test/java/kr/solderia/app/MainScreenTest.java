/*
 * Covers the main screen against the in-process server: tab switching and tab styling, the header
 * buttons for members and for visitors, the double back to leave, the today_talk prompt and the
 * start-up event popups. The tests synchronise with the app only through AppHost waits,
 * shownDialog's fixed settle and quiet, which drains AsyncTask's pool. PostingWebView replaces
 * WebView.postUrl so the event test can capture the request the popup makes and replay it with
 * post against the same server.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import kr.solderia.app.activi.Chat2Group;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Event2Popup;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.fragm.Fragment2All;
import kr.solderia.app.fragm.Fragment2BangList;
import kr.solderia.app.fragm.Fragment2More;
import kr.solderia.app.fragm.Fragment2User;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    AppHost host = new AppHost().withServer();
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() { host.close(); }

    /** WebView.postUrl as the platform would send it: kept, so the test can post the same body to the server. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * The last posted URL and body; both stay null until postUrl runs.
         */
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) { this.url = url; this.body = body; }
    }

    /**
     * Posts the raw body to the URL and returns the reply decoded as UTF-8. With
     * HttpURLConnection, an error status makes getInputStream throw, which fails the test.
     */
    static String post(String url, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body); }
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    AlertDialog shownDialog() {
        host.settle(1300); // the prompt is posted 1 s late
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when nothing is showing, which is how a test checks that no prompt appeared.
        return d != null && d.isShowing() ? d : null;
    }

    /** Runs the looper until no background task is left. */
    void quiet() {
        // AsyncTask's shared pool. The loop waits until it has no running or queued task.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The check runs twice, with a short settle between, so that tasks started from the first
        // batch's callbacks are waited for too.
        for (int i = 0; i < 2; i++) {
            host.settleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
            host.settle(100);
        }
    }

    /** Job 3: the tabs switch fragments, the header buttons open their screens, back twice leaves. */
    @Test
    public void tabsHeaderButtonsAndBack() {
        host.member("민수", "M", "29");
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        int[] tabs = {R.id.tab_0, R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4};
        int[] imgs = {R.id.img_0, R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4};
        // Tabs 1 and 2 both host Fragment2User.
        Class<?>[] frs = {Fragment2All.class, Fragment2User.class, Fragment2User.class, Fragment2BangList.class, Fragment2More.class};
        for (int t = 0; t < 5; t++) {
            host.click(tabs[t]);
            quiet(); // the tab's loads answer before the next tab replaces it
            assertEquals(frs[t], main.getSupportFragmentManager().findFragmentById(R.id.ll_fragment).getClass());
            for (int o = 0; o < 5; o++) {
                // The selected tab has full image alpha (255) and a light grey background; the
                // others have alpha 100 on white.
                assertEquals(o == t ? 255 : 100, ((ImageView) main.findViewById(imgs[o])).getImageAlpha());
                assertEquals(o == t ? 0xFFEBEBEB : 0xFFFFFFFF, ((ColorDrawable) main.findViewById(tabs[o]).getBackground()).getColor());
            }
            // Search shows only on the first two tabs.
            assertEquals(t < 2 ? View.VISIBLE : View.GONE, main.findViewById(R.id.imgSearch).getVisibility());
        }
        Object[][] buttons = {{R.id.imgProfile, Profile2Ac.class}, {R.id.imgPoint, Coin2Buy.class}, {R.id.imgGroup, Chat2Group.class}};
        for (Object[] b : buttons) {
            host.click((Integer) b[0]);
            // Each header button opens its screen, and finishing that screen returns to main.
            host.waitFor((Class<? extends Activity>) b[1]).finish();
            host.waitFor(MainAc.class);
        }
        // The first back only warns with info_kill; the second back finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.info_kill), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Job 3, logged out: the header buttons show the join notice instead of their screens. */
    @Test
    public void loggedOutHeaderButtonsShowJoinNotice() {
        // Permit set to Y and the profile screen finished unsaved leave a visitor on the main
        // screen.
        app.getSharedPreferences("chat_permit", Context.MODE_PRIVATE).edit().putString("permit", "Y").commit();
        host.launch();
        host.waitFor(Profile2Ac.class).finish();
        MainAc main = host.waitFor(MainAc.class);
        for (int id : new int[]{R.id.imgProfile, R.id.imgPoint, R.id.imgGroup}) {
            host.click(id);
            AlertDialog d = shownDialog();
            assertEquals(main.getString(R.string.info_join), String.valueOf(shadowOf(d).getMessage()));
            d.dismiss();
            // The join notice replaces navigation, so main stays on top.
            assertSame(main, host.top());
        }
    }

    /** Job 3: the today_talk prompt shows once per value and opens the talk writer. */
    @Test
    public void todayTalkPromptOncePerValue() {
        host.member("지수", "F", "23");
        // The server's today_talk value; the prompt shows once for each distinct value.
        host.server.todayTalk = "2024-05-01";
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        AlertDialog d = shownDialog();
        assertEquals(main.getString(R.string.pltalk), String.valueOf(shadowOf(d).getMessage()));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(TalkWrite2Multi.class).finish();

        // Clears the latest-dialog record so that a prompt from the earlier launch can't be read
        // as a new one.
        ShadowAlertDialog.reset();
        host.launch();
        host.waitFor(MainAc.class);
        assertNull(shownDialog());

        // A new value makes the prompt show again.
        host.server.todayTalk = "2024-05-02";
        ShadowAlertDialog.reset();
        host.launch();
        host.waitFor(MainAc.class);
        assertEquals(main.getString(R.string.pltalk), String.valueOf(shadowOf(shownDialog()).getMessage()));
    }

    /** Job 6: each start.php event opens its popup, posted with event and member; "never" keeps it closed. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void eventPopupsAndNever() throws Exception {
        Db.Member me = host.member("하나", "F", "31");
        synchronized (host.server.db) {
            // Two events. The one added last, 8, opens on top, with 7 beneath it.
            host.server.db.events.add(new Db.Event("7", "봄맞이 이벤트", "<p>코인 2배</p>"));
            host.server.db.events.add(new Db.Event("8", "출석 이벤트", "<p>매일 5코인</p>"));
        }
        host.launch();
        Event2Popup top = host.waitFor(Event2Popup.class);
        assertEquals("8", top.getIntent().getStringExtra("eventSno"));
        PostingWebView web = Shadow.extract(top.findViewById(R.id.web1));
        assertEquals(host.server.base() + "/chat/web_event.php", web.url);
        // The form body carries the event's sno and the member's sno.
        assertEquals("sno=8&user_sno=" + me.sno, new String(web.body, StandardCharsets.UTF_8));
        // Posting that body to the server returns the page with the event's title.
        assertTrue(post(web.url, web.body).contains("출석 이벤트"));
        // a secure event page loads no plain-HTTP script beside the page's "android" bridge
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) top.findViewById(R.id.web1)).getSettings().getMixedContentMode());
        assertEquals(View.VISIBLE, top.findViewById(R.id.btnNever).getVisibility());
        host.click(R.id.btnNever);
        // Never stores Y under pref_event_8 and closes that popup, which uncovers the popup for
        // event 7.
        assertEquals("Y", app.getSharedPreferences("chat_event", Context.MODE_PRIVATE).getString("pref_event_8", ""));

        Event2Popup first = host.waitFor(Event2Popup.class);
        assertEquals("7", first.getIntent().getStringExtra("eventSno"));
        host.click(R.id.btnClose);
        host.waitFor(MainAc.class);

        // On relaunch only event 7 appears, since 8 was marked never, and it sits directly above
        // MainAc in the host's stack.
        host.launch();
        assertEquals("7", host.waitFor(Event2Popup.class).getIntent().getStringExtra("eventSno"));
        assertTrue(host.stack.get(host.stack.size() - 2).get() instanceof MainAc);
    }
}

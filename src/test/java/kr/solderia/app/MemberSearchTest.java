/*
 * Robolectric tests that drive the member search screen against the in-process server that
 * `AppHost.withServer()` starts. The first test seeds the server's `Db`, opens the screen from the
 * notice bar on the users tab, and checks paging and sending a note. The second test checks a
 * refresh with no network, and a refresh whose request hangs while the screen closes. The server's
 * `db` is shared with the server threads, so every read or write of it is done inside
 * `synchronized (host.server.db)`. The app finds its server through the `solderia.server` system
 * property, which the second test points elsewhere and then sets back.
 */
package kr.solderia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.solderia.app.activi.Search2Ac;
import kr.solderia.app.tool.App2Function;
import server.Db;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member search screen (Search2Ac, Search2Fr, user_search.php), reached from the users tab's notice bar. */
@RunWith(RobolectricTestRunner.class)
public class MemberSearchTest {

    /**
     * A fresh host and server are made for each test method, and `close()` after each test shuts
     * them down.
     */
    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    @Test
    public void noticeOpensRecommendedMembersPageByPageAndANoteGoesOut() {
        Db.Member me = host.member("영희", "F", "25");
        // The newest seeded member is kept so that its chat room with the searcher can be looked
        // up at the end.
        Db.Member first = null;
        // The lock keeps the server threads from reading members while they are only half filled
        // in.
        synchronized (host.server.db) {
            for (int i = 0; i < 22; i++) {
                Db.Member m = host.server.db.newMember("");
                // `seen` goes back one minute per index, so `남0` was seen now and `남21` 21 minutes
                // ago; the list is expected to put `남0` first.
                m.name = "남" + i; m.sex = "M"; m.age = "30"; m.seen = System.currentTimeMillis() - i * 60000L;
                if (i == 0) first = m;
            }
            Db.Member w = host.server.db.newMember("");
            w.name = "여자"; w.sex = "F"; w.age = "22";
            host.server.db.notices.put("user", new Db.Notice("<b>추천 회원</b>을 만나 보세요", Search2Ac.class.getName(), ""));
        }
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_1);
        // Visibility 0 is `View.VISIBLE`, so this waits until the notice reply has arrived and the
        // bar is shown.
        host.settleUntil(() -> host.top().findViewById(R.id.layNotice).getVisibility() == 0, 10000);
        assertEquals("추천 회원을 만나 보세요", AppHost.text(host.top().findViewById(R.id.txtNotice)));
        host.click(R.id.layNotice);
        Search2Ac search = host.waitFor(Search2Ac.class);
        assertEquals("회원 검색", AppHost.text(search.findViewById(R.id.txt_page_title)));

        host.settleUntil(() -> ((AbsListView) search.findViewById(R.id.list)).getCount() > 0, 10000);
        AbsListView list = search.findViewById(R.id.list);
        // The first page holds 20 of the 22 matching members.
        assertEquals(20, list.getCount());
        assertEquals("남0", UserListTest.names(list).get(0));
        // Selecting the last loaded row makes the list fetch its next page; the count of 22 shows
        // that the second page held the remaining 2.
        list.setSelection(19);
        host.settleUntil(() -> list.getCount() > 20, 10000);
        assertEquals(22, list.getCount());
        assertFalse(UserListTest.names(list).contains("여자"));

        // The list is scrolled back so that child 0 is the row for `남0` again.
        list.setSelection(0);
        host.settle(300);
        list.getChildAt(0).findViewById(R.id.btnChat).performClick();
        host.settle(300);
        Dialog box = ShadowDialog.getLatestDialog();
        // The note dialog's header names the recipient with sex and age, which ties the dialog to
        // `first`.
        assertTrue(AppHost.text(box.getWindow().getDecorView()).contains("남0 (남 30세) ?Km"));
        ((EditText) box.findViewById(R.id.edtMessage)).setText("반가워요");
        box.findViewById(R.id.bt_right).performClick();
        host.settleUntil(() -> !box.isShowing(), 10000);
        assertEquals("쪽지를 발송했습니다.", ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) {
            // The member starts with 10 points and the note costs 1, leaving 9.
            assertEquals(9, me.point);
            assertEquals("반가워요", host.server.db.findRoom(me.sno, first.sno).messages.get(0).text);
        }
        // The app's locally stored point count is expected to follow the server's count.
        assertEquals(9, App2Function.getMemberInt(RuntimeEnvironment.getApplication(), "user_point"));
    }

    @Test
    public void anOfflinePullStopsTheSpinnerAndLeavingWhileALoadWaitsDoesNotCrash() throws Exception {
        host.member("영희", "F", "25");
        Context app = RuntimeEnvironment.getApplication();
        host.launch();
        host.waitFor(MainAc.class);
        // The search screen is launched directly by intent rather than through the notice bar.
        Search2Ac search = (Search2Ac) host.launch(new Intent(app, Search2Ac.class));
        host.settle(1000);
        // The page fragment in `fragmentContainer` is itself the refresh listener, so the test can
        // call `onRefresh` on it.
        SwipeRefreshLayout.OnRefreshListener fr =
                (SwipeRefreshLayout.OnRefreshListener) search.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        SwipeRefreshLayout swipe = search.findViewById(R.id.swipe_container);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see itself as offline; the pull is expected to
        // leave the spinner stopped.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(host.pull(swipe, fr));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Port 0 takes any free port; the socket accepts the connection but never writes a reply,
        // so the page request hangs.
        try (ServerSocket hold = new ServerSocket(0)) { // takes the request, never answers
            System.setProperty("solderia.server", "http://127.0.0.1:" + hold.getLocalPort());
            fr.onRefresh();
            // The screen finishes while its request is still waiting.
            search.finish();
            host.settle(500);
        }
        // Closing the socket at the end of the try block makes the pending request fail.
        host.settle(1500); // the page fails after the screen is gone
        // The property is set back so that later requests reach the test server again.
        System.setProperty("solderia.server", host.server.base());
    }
}

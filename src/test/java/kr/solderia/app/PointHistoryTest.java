/*
 * Robolectric tests for the point history screen `Point2Ac`, reached from the main screen through
 * the coin shop, run against the in-process test server. Entries are seeded into the server's
 * `Db`. The tests then check the total, paging and the colour of each sign, and which of the
 * buttons at the bottom each member sees and where they lead. The last test points the app at a
 * socket that never answers and leaves the screen while the request is pending.
 */
package kr.solderia.app;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.solderia.app.activi.Cash2Info;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Gifticon2Ac;
import kr.solderia.app.activi.Point2Ac;
import server.Db;

import java.net.ServerSocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointHistoryTest {

    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    /** From the start through the coin shop's history button. */
    Point2Ac openHistory() {
        // The path is main screen, then `imgPoint` to the coin shop, then its `btnRight` to the
        // history.
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.imgPoint);
        host.waitFor(Coin2Buy.class);
        host.click(R.id.btnRight);
        Point2Ac ac = host.waitFor(Point2Ac.class);
        host.settle(500);
        return ac;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void historyListsPointChangesPageByPageWithTheTotal() {
        Db.Member me = host.member("코인왕", "M", "31");
        synchronized (host.server.db) {
            // Even indices add 7 and odd ones take 3, so the 24 entries are 12 gains and 12
            // losses.
            for (int i = 1; i <= 24; i++) host.server.db.addPoint(me, i % 2 == 0 ? 7 : -3, "내역 " + i, 0);
        }
        Point2Ac ac = openHistory();
        ListView list = ac.findViewById(R.id.list);
        assertEquals("58", text(ac.getWindow().getDecorView(), R.id.txtPoint)); // 10 + 12 * 7 - 12 * 3
        // Only the first page of 20 is loaded at first.
        assertEquals(20, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);  // newest first
        assertEquals("내역 24", text(first, R.id.txtMemo));
        // Entry 24 is even, so it shows +7 as "7".
        assertEquals("7", text(first, R.id.txtPoint));
        // Gains are drawn in `color_man` and losses in `color_woman`.
        assertEquals(ac.getResources().getColor(R.color.color_man), ((TextView) first.findViewById(R.id.txtPoint)).getCurrentTextColor());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("-3", text(second, R.id.txtPoint));
        assertEquals(ac.getResources().getColor(R.color.color_woman), ((TextView) second.findViewById(R.id.txtPoint)).getCurrentTextColor());

        list.setSelection(19);
        // Scrolling to the last loaded row fetches the remaining 4 entries.
        assertTrue(host.settleUntil(() -> list.getAdapter().getCount() == 24, 8000));
        // The oldest entry, "내역 1", ends up last, at index 23.
        assertEquals("내역 1", text(list.getAdapter().getView(23, null, list), R.id.txtMemo));

        // The male member here sees `btnBill` and no `btnUse`; the female member in the next test
        // does not see `btnBill`.
        assertEquals(View.VISIBLE, ac.findViewById(R.id.btnBill).getVisibility());
        assertEquals(View.GONE, ac.findViewById(R.id.btnUse).getVisibility());
        host.click(R.id.btnBill);
        host.waitFor(Coin2Buy.class).finish();
        host.waitFor(Point2Ac.class);
        // `btnCash` also opens the coin shop.
        host.click(R.id.btnCash);
        host.waitFor(Coin2Buy.class);
    }

    @Test
    public void usePointsItemsOpenCashOutAndGifticon() {
        host.member("민지", "F", "25");
        Point2Ac ac = openHistory();
        assertEquals(View.GONE, ac.findViewById(R.id.btnBill).getVisibility());
        Class<?>[] screens = {Cash2Info.class, Gifticon2Ac.class};
        for (int i = 0; i < screens.length; i++) {
            host.click(R.id.btnUse);
            // Item i of the use-points list is expected to open `screens[i]`.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            host.settle(300);
            assertEquals(screens[i], host.top().getClass());
            host.top().finish();
            host.waitFor(Point2Ac.class);
        }
    }

    @Test
    public void leavingWhileTheListLoadsDoesNotCrash() throws Exception {
        host.member("코인왕", "M", "31");
        Point2Ac ac = openHistory();
        // The socket accepts the connection and never answers, so the refresh request hangs.
        try (ServerSocket s = new ServerSocket(0)) { // takes the request and never answers
            System.setProperty("solderia.server", "http://127.0.0.1:" + s.getLocalPort());
            ((SwipeRefreshLayout.OnRefreshListener) ac.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
            host.settle(300);
            // The property is set back before the screen closes, so the coin shop underneath talks
            // to the test server.
            System.setProperty("solderia.server", host.server.base());
            ac.finish();
            host.waitFor(Coin2Buy.class);
        }
        host.settle(1000); // the request fails now, after the screen is gone
        // The late failure must not change the screen on top or crash the app.
        assertTrue(host.top() instanceof Coin2Buy);
    }
}

/*
 * Tests of the chat-room list on tab 3 against a server Db seeded through say(). Each say() adds a
 * message and moves the room's udate one second past the shared clock, so the room spoken in last
 * sorts first. rows() draws every adapter row and flattens it to one text line, and waitRows()
 * polls until the count matches. answer() presses a button on the latest dialog. The unread badge
 * is read both from MainAc.bag and from the last badge-count broadcast.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kr.solderia.app.activi.Chat2Ac;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Function;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room list on tab 3 (Fragment2BangList), its actions and the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class RoomListTest {

    AppHost host = new AppHost().withServer();

    @After
    public void close() {
        // Pauses every activity still on the stack, top one first, before the host is closed.
        for (int i = host.stack.size() - 1; i >= 0; i--) host.stack.get(i).pause();
        host.close();
    }

    /**
     * Creates a member with no device data and sets the profile fields the rows display.
     */
    Db.Member other(String name, String sex, String age) {
        synchronized (host.server.db) {
            Db.Member m = host.server.db.newMember("");
            m.name = name; m.sex = sex; m.age = age;
            return m;
        }
    }

    /**
     * Starts at the current time; three calls to say() give now+1000, now+2000 and now+3000.
     */
    long clock = System.currentTimeMillis();

    Db.Room say(Db.Member from, Db.Member to, String text) {
        synchronized (host.server.db) {
            Db.Room r = host.server.db.findOrMakeRoom(from.sno, to.sno);
            host.server.db.addMessage(r, from.sno, "N", text, "");
            r.udate = clock += 1000; // the room last spoken in comes first
            return r;
        }
    }

    ListView list() { return host.top().findViewById(R.id.list); }

    /** The list's rows as the adapter draws them, joined by "|". */
    String rows() {
        ListView l = list();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            sb.append(AppHost.text(l.getAdapter().getView(i, null, l)).replace('\n', ' ')).append('|');
        return sb.toString();
    }

    void openTab3(int rows) {
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_3);
        waitRows(rows);
    }

    void waitRows(int n) {
        // Also requires the top activity not to be finishing, so the list of a closing screen is
        // never read.
        host.settleUntil(() -> list().getAdapter() != null && list().getAdapter().getCount() == n
                && !host.top().isFinishing(), 10000);
        // Passing rows() as the message shows the list's contents when the count is wrong.
        assertEquals(rows(), n, list().getAdapter().getCount());
    }

    /** Answers the latest AlertDialog with the given button. */
    void answer(int button) {
        // Fails if the latest dialog is already closed, and throws if no dialog has been shown.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        host.settle(300);
    }

    @Test
    public void listShowsRoomsFiltersFriendsRefreshesAndOpensRoom() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun = other("준호", "M", "27"), tae = other("태오", "M", "31");
        say(tae, me, "안녕하세요");
        Db.Room rj = say(me, jun, "반가워요");
        say(jun, me, "저도요");
        say(jun, me, "뭐 하세요?");
        synchronized (host.server.db) { me.friends.add(jun.sno); }

        openTab3(2);
        // Jun's room is first because his message came last; "친구" marks the friend, "?Km" shows
        // there is no distance, and the final 2 counts only his two unread messages, not the one
        // sent by me.
        assertEquals("준호 남27세 ?Km 친구 뭐 하세요? 방금 전 2|태오 남31세 ?Km 안녕하세요 방금 전 1|", rows());

        // The first click shows friends only and relabels the button str_bang_all; the second
        // click shows all rooms again.
        host.click(R.id.layReadFriend);
        waitRows(1);
        assertTrue(rows().startsWith("준호"));
        assertEquals(host.top().getString(R.string.str_bang_all), AppHost.text(host.top().findViewById(R.id.txtFriend)));
        host.click(R.id.layReadFriend);
        waitRows(2);

        // pull to refresh: the swipe layout calls the fragment's listener
        Db.Member ara = other("아라", "F", "22");
        say(ara, me, "처음 뵙겠습니다");
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) MainAc.class.cast(host.top())
                .getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof kr.solderia.app.fragm.Fragment2BangList).findFirst().get()).onRefresh();
        // After the refresh the newest room, with 아라, is listed first.
        waitRows(3);
        assertTrue(rows(), rows().startsWith("아라"));

        ListView l = list();
        // Row 1 is now jun's room, and its INFO bundle carries the room and the partner's number,
        // name and age.
        l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
        Chat2Ac chat = host.waitFor(Chat2Ac.class);
        Bundle info = chat.getIntent().getBundleExtra("INFO");
        assertEquals("" + rj.sno, info.getString("gcm_bang_sno"));
        assertEquals("" + jun.sno, info.getString("gcm_fuser_sno"));
        assertEquals("준호", info.getString("gcm_fuser_name"));
        assertEquals("27", info.getString("gcm_fuser_age"));
    }

    @Test
    public void scrollingAddsTheNextPageAndAnOfflinePullStopsTheSpinner() {
        Db.Member me = host.member("민지", "F", "25");
        // Gives 22 rooms; 회원21 spoke last, so it leads.
        for (int i = 0; i < 22; i++) say(other("회원" + i, "M", "30"), me, "안녕 " + i);
        // The first load brings 20 rows.
        openTab3(20);
        assertTrue(rows(), rows().startsWith("회원21 "));
        // Selecting the last loaded row makes the list fetch the next page, which holds the
        // remaining two rooms.
        list().setSelection(19);
        waitRows(22);
        assertTrue(rows(), rows().startsWith("회원21 ") && rows().contains("|회원1 ") && rows().contains("|회원0 "));

        // With no active network, pulling to refresh must report false.
        shadowOf((ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.pull(host.top().findViewById(R.id.swipe_container), (SwipeRefreshLayout.OnRefreshListener)
                MainAc.class.cast(host.top()).getSupportFragmentManager().findFragmentById(R.id.ll_fragment)));
    }

    @Test
    public void deleteOneRoomThenAll() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun = other("준호", "M", "27"), tae = other("태오", "M", "31");
        Db.Room rt = say(tae, me, "안녕하세요");
        Db.Room rj = say(jun, me, "뭐 하세요?");
        openTab3(2);

        ListView l = list();
        // Long-pressing row 0, jun's room, and confirming removes only that room.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(0, null, l), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitRows(1);
        assertEquals(host.top().getString(R.string.str_del_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().startsWith("태오"));
        // Deleting sets a room's status to N on the server; the other room stays Y.
        synchronized (host.server.db) { assertEquals("N", rj.status); assertEquals("Y", rt.status); }

        // Delete-all marks every remaining room N and empties the list.
        host.click(R.id.layDelAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitRows(0);
        synchronized (host.server.db) { assertEquals("N", rt.status); }
    }

    @Test
    public void unreadBadgeFollowsResumeAndReadAll() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun = other("준호", "M", "27"), tae = other("태오", "M", "31");
        say(tae, me, "안녕하세요");
        say(jun, me, "저도요");
        say(jun, me, "뭐 하세요?");
        host.launch();
        host.waitFor(MainAc.class);
        host.settleUntil(() -> MainAc.bag.getVisibility() == View.VISIBLE, 10000);
        // Three unread messages across two rooms give a badge of 3.
        assertEquals("3", MainAc.bag.getText().toString());
        assertEquals(3, lastIconBadge());

        // reading one room and coming back recounts on resume
        host.click(R.id.tab_3);
        waitRows(2);
        ListView l = list();
        // Opening jun's room reads his two messages, so the badge recount on return leaves 1.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        host.waitFor(kr.solderia.app.activi.Chat2Ac.class);
        host.settle(1000);
        host.top().onBackPressed();
        host.waitFor(MainAc.class);
        host.settleUntil(() -> "1".equals(MainAc.bag.getText().toString()), 10000);
        assertEquals("1", MainAc.bag.getText().toString());
        assertEquals(1, lastIconBadge());

        // Read-all hides the badge, shows str_real_all, and sends an icon count of 0.
        host.click(R.id.layReadAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.settleUntil(() -> MainAc.bag.getVisibility() != View.VISIBLE, 10000);
        assertEquals(host.top().getString(R.string.str_real_all), ShadowToast.getTextOfLatestToast());
        assertEquals(0, lastIconBadge());
        waitRows(2); // the list has loaded again
        // No row still ends with an unread count after the distance text.
        assertFalse(rows(), rows().matches(".*Km.* [0-9]\\|.*"));
    }

    int lastIconBadge() {
        // Returns -1 if no badge broadcast was sent; otherwise the loop keeps the last one sent.
        int n = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) n = i.getIntExtra("badge_count", -1);
        return n;
    }

    @Test
    public void noticeBannerOpensItsLink() {
        host.member("민지", "F", "25");
        synchronized (host.server.db) {
            // The notice stored under "bang" has an HTML title, a link and a page title.
            host.server.db.notices.put("bang", new Db.Notice("<b>주말 이벤트</b> 안내", "https://event.example/week", "이벤트"));
        }
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_3);
        View notice = host.top().findViewById(R.id.layNotice);
        host.settleUntil(() -> notice.getVisibility() == View.VISIBLE, 10000);
        // The banner shows the title with its tags stripped.
        assertEquals("주말 이벤트 안내", AppHost.text(notice));
        // Tapping the banner opens Web2Contents with the notice's link as goUrl and its title as
        // goTitle.
        notice.performClick();
        Web2Contents web = host.waitFor(Web2Contents.class);
        assertEquals("https://event.example/week", web.getIntent().getStringExtra("goUrl"));
        assertEquals("이벤트", web.getIntent().getStringExtra("goTitle"));
    }

    @Test
    public void forcedUpdateOpensTheStore() {
        host.member("민지", "F", "25");
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        // These are set after MainAc is up, so only requests made afterwards see the forced
        // update.
        host.server.storeUrl = "market://details?id=kr.solderia.app";
        host.server.updateMode = "F";
        host.click(R.id.tab_3);
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        assertEquals(main.getString(R.string.info_update_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // host.outside records intents that leave the app; the last one is a VIEW of the store
        // URL, and main closes.
        Intent store = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=kr.solderia.app", store.getDataString());
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    @Test
    public void expiredSessionClearsMemberAndClosesMain() {
        Db.Member me = host.member("민지", "F", "25");
        host.launch();
        MainAc main = host.waitFor(MainAc.class);
        // Changing the server's uuid and device means the app's stored session no longer matches.
        synchronized (host.server.db) { me.uuid = "other"; me.device = "other"; }
        host.click(R.id.tab_3);
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog clears the stored member number and closes main.
        assertEquals("", App2Function.getMember(main, "user_sno"));
        assertTrue(main.isFinishing() || main.isDestroyed());
    }
}

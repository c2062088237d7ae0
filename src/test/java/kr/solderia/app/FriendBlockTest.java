/*
 * Exercises Block2Ac, whose two tabs list the member's friends and the members they blocked,
 * against the in-process server. Members are seeded straight into the shared Db, and openManage
 * reaches the screen from the More tab. list waits until the shown ListView's adapter reaches an
 * expected row count, which is how every step waits for a load or reload to finish. send and
 * dialogAfter drive the note box on a friend row and read the alert each refusal raises. box keeps
 * the last opened note dialog so a test can check whether it closed.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.solderia.app.activi.Block2Ac;
import kr.solderia.app.tool.App2Function;
import server.ChatServer;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendBlockTest {

    AppHost host = new AppHost().withServer();
    Db db = host.server.db;

    @After
    public void close() { host.close(); }

    /**
     * Creates a member directly in the Db under its lock. The subject shows up as the row's third
     * line.
     */
    Db.Member other(String name, String sex, String age) {
        synchronized (db) {
            Db.Member m = db.newMember("");
            m.name = name; m.sex = sex; m.age = age; m.subject = name + "의 대화";
            return m;
        }
    }

    /** More tab, then the friends/blocks entry, once its first list shows this many rows. */
    ListView openManage(int rows) {
        // Marks every member currently in the Db as attended today, so this must be called only
        // after all members are created.
        for (Db.Member m : db.members.values()) host.attendedToday(m);
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.click(R.id.layBlock);
        host.waitFor(Block2Ac.class);
        return list(rows);
    }

    ListView list(int rows) {
        ListView list = host.top().findViewById(R.id.list);
        // Waits up to 10 s for this exact count; list(0) is how a test waits for a removal to
        // empty the list.
        assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 10000));
        return list;
    }

    /**
     * Builds a fresh view for position 0 from the adapter, so each call reflects the current data
     * rather than a row already on screen.
     */
    View row(ListView list) { return list.getAdapter().getView(0, null, list); }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message of the alert the action leads to. */
    String dialogAfter(Runnable action) {
        // The alert that is current before the action. The wait ends only when a different alert
        // object becomes the latest, so each action must raise a new dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        assertTrue(host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d, 10000));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    Dialog box;

    /** Opens the send box on the row's bubble, types the text and presses send. */
    void send(ListView list, String text) {
        row(list).findViewById(R.id.btnChat).performClick();
        box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.edtMessage)).setText(text);
        box.findViewById(R.id.bt_right).performClick();
    }

    @Test
    public void friendNoteRemovalAndUnblock() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun = other("준호", "M", "27"), tae = other("태오", "M", "31");
        synchronized (db) { me.friends.add(jun.sno); me.blocks.add(tae.sno); }

        ListView list = openManage(1);
        // The row text is the name, then sex and age, then the subject, then the label of the
        // button that removes the friend.
        assertEquals("준호\n남 27세\n준호의 대화\n친구삭제", AppHost.text(row(list)));

        // The note is sent trimmed and the box closes. The balance drops by NOTE_COST from the
        // starting 10, and the app's cached user_point must match the server.
        send(list, "  안녕하세요  ");
        assertTrue(host.settleUntil(() -> !box.isShowing(), 10000));
        assertEquals("쪽지를 발송했습니다.", ShadowToast.getTextOfLatestToast());
        synchronized (db) {
            assertEquals("안녕하세요", db.findRoom(me.sno, jun.sno).messages.get(0).text);
            assertEquals(10 - ChatServer.NOTE_COST, me.point);
        }
        assertEquals(me.point, App2Function.getMemberInt(host.top(), "user_point"));
        row(list).findViewById(R.id.btnChat).performClick();
        // Reopening the box on the same row shows the last sent text again.
        assertEquals("안녕하세요", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtMessage)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        row(list).findViewById(R.id.btnEx).performClick();
        confirm();
        // Removal asks for confirmation, then reloads the list down to zero rows.
        list(0);
        assertEquals("친구에서 삭제했습니다.", ShadowToast.getTextOfLatestToast());
        synchronized (db) { assertTrue(me.friends.isEmpty()); }

        // tab_1 switches to the block list, where the row button unblocks instead.
        host.click(R.id.tab_1);
        list = list(1);
        View blocked = row(list);
        assertEquals("태오\n남 31세\n태오의 대화\n차단해제", AppHost.text(blocked));
        blocked.findViewById(R.id.btnEx).performClick();
        confirm();
        list(0);
        synchronized (db) { assertTrue(me.blocks.isEmpty()); }
    }

    @Test
    public void refusedNotesAndStaleRemoval() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun = other("준호", "M", "27");
        synchronized (db) { me.friends.add(jun.sno); jun.blocks.add(me.sno); }
        ListView list = openManage(1);
        Block2Ac ac = (Block2Ac) host.top();

        // The app's own checks come first: blank text after trimming, then text over 200
        // characters, where 201 characters puts the count into the message.
        assertEquals(ac.getString(R.string.info_no_message), dialogAfter(() -> send(list, "   ")));
        String long201 = new String(new char[201]).replace('\0', '가');
        assertEquals(ac.getString(R.string.info_200) + " (현재 201자)", dialogAfter(() -> send(list, long201)));

        // The server refuses because the receiver blocked the sender, and the box stays open for
        // another try.
        assertEquals("상대 회원이 쪽지 수신을 거부하였습니다.", dialogAfter(() -> send(list, "안녕하세요")));
        assertTrue(box.isShowing());

        synchronized (db) { jun.blocks.clear(); me.point = 0; }
        // With the block cleared and a zero balance, the server's NO_POINT message is shown with
        // its br tags turned into line breaks, and no room is created.
        assertEquals(ChatServer.NO_POINT.replace("<br>", "\n"), dialogAfter(() -> send(list, "안녕하세요")));
        synchronized (db) { assertNull(db.findRoom(me.sno, jun.sno)); }
        box.dismiss();

        // The friendship is removed on the server behind the shown list, so removing the stale row
        // returns the server's refusal.
        synchronized (db) { me.friends.clear(); }
        row(list).findViewById(R.id.btnEx).performClick();
        assertEquals("친구로 등록된 회원이 아닙니다.", dialogAfter(this::confirm));
    }

    @Test
    public void bothListsScrollToLaterPagesAlsoAfterARemoval() {
        Db.Member me = host.member("민지", "F", "25");
        // 25 friends and 25 blocks, so each list has a second page of 5 rows.
        for (int i = 0; i < 50; i++) { Db.Member m = other("회원" + i, "M", "30"); synchronized (db) { (i < 25 ? me.friends : me.blocks).add(m.sno); } }
        scrollPages(openManage(20));
        host.click(R.id.tab_1);
        scrollPages(list(20));
    }

    @Test
    public void anOfflinePullStopsTheSpinnerOfBothLists() {
        Db.Member me = host.member("민지", "F", "25");
        synchronized (db) { me.friends.add(other("준호", "M", "27").sno); }
        openManage(1);
        // With no active network, a pull must not leave the spinner turning on either tab.
        shadowOf((ConnectivityManager) host.top().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(pull());
        host.click(R.id.tab_1);
        assertFalse(pull());
    }

    /** Pulls the shown list to refresh; true while its spinner still turns. */
    boolean pull() {
        // The fragment in ll_fragment222 is cast to its refresh listener, and host.pull reports
        // whether the spinner still turns.
        Fragment f = ((Block2Ac) host.top()).getSupportFragmentManager().findFragmentById(R.id.ll_fragment222);
        return host.pull(f.getView().findViewById(R.id.swipe_container), (SwipeRefreshLayout.OnRefreshListener) f);
    }

    /** Page 2 comes on scrolling; a removal reloads page 1, and scrolling brings the last page again. */
    void scrollPages(ListView list) {
        // Showing row 19 of the first 20 loads page 2, giving 25 rows. Removing row 0 reloads page
        // 1 alone, giving 20 rows, and scrolling again brings the last page back, giving 24 rows,
        // one fewer than before.
        list.setSelection(19);
        list(25);
        list.setSelection(0);
        row(list).findViewById(R.id.btnEx).performClick();
        confirm();
        list(20);
        list.setSelection(19);
        list(24);
    }
}

/*
 * Sends a group message from Chat2Group, opened by the main screen's group button, and checks in
 * the shared Db who received it and what it cost. fill sets the sex and target radio buttons only
 * when given a non-zero id, then types the text and presses send. answer waits for the next
 * showing alert that is not a progress dialog, reads its message and presses a button. Each call
 * therefore steps through one dialog of the flow, in order.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import com.appyvet.rangebar.RangeBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.solderia.app.activi.Chat2Group;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.tool.App2Function;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group message (Chat2Group, chat_group.php) from the main screen's group button. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {

    AppHost host = new AppHost().withServer();
    Db.Member me;

    @After
    public void close() { host.close(); }

    /**
     * Creates another member straight in the Db under its lock, with only name, sex and age set.
     */
    Db.Member other(String name, String sex, String age) {
        synchronized (host.server.db) {
            Db.Member m = host.server.db.newMember("");
            m.name = name; m.sex = sex; m.age = age;
            return m;
        }
    }

    Chat2Group open() {
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.imgGroup);
        return host.waitFor(Chat2Group.class);
    }

    AlertDialog dialog() {
        // Progress dialogs are skipped so that the alert read is the one that follows the request.
        // The wait's result is ignored, so a timeout returns whatever alert is latest.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String answer(int button) {
        AlertDialog d = dialog();
        String msg = String.valueOf(shadowOf(d).getMessage());
        d.getButton(button).performClick();
        host.settle(300);
        return msg;
    }

    void fill(int sex, int target, String text) {
        if (sex != 0) ((RadioButton) host.top().findViewById(sex)).setChecked(true);
        if (target != 0) ((RadioButton) host.top().findViewById(target)).setChecked(true);
        ((EditText) host.top().findViewById(R.id.txt_contents)).setText(text);
        host.click(R.id.bt_submit);
    }

    @Test
    public void groupMessageReachesMatchingMembersAndCharges() {
        me = host.member("민지", "F", "25");
        Db.Member a = other("준호", "M", "23"), b = other("태오", "M", "35"), c = other("민수", "M", "36"), d = other("아라", "F", "24");
        Chat2Group group = open();
        ((RangeBar) group.findViewById(R.id.rangeBar)).setRangePinsByIndices(20 - 17, 35 - 17);
        assertEquals("20 ~ 35세 까지", AppHost.text(group.findViewById(R.id.textMin1)));
        // The message is for men aged 20 to 35. The members aged 23 and 35 are reached, 36 falls
        // outside the range, and the woman is left out by sex.
        fill(R.id.radioSexM, R.id.radioLogin, "  주말에 같이 산책해요  ");
        // The first alert is the confirm question, and the second is the success notice after
        // sending.
        assertEquals(group.getString(R.string.group_ok), answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals(group.getString(R.string.info_send_success), answer(DialogInterface.BUTTON_POSITIVE));
        host.waitFor(MainAc.class);
        synchronized (host.server.db) {
            for (Db.Member m : new Db.Member[]{a, b}) {
                Db.Room r = host.server.db.findRoom(me.sno, m.sno);
                assertEquals("주말에 같이 산책해요", r.messages.get(0).text);
                // The text is stored trimmed, and each receiver has exactly one unread message.
                assertEquals(1, host.server.db.unread(r, m.sno));
            }
            assertNull(host.server.db.findRoom(me.sno, c.sno));
            assertNull(host.server.db.findRoom(me.sno, d.sno));
            // The balance ends at 8, and the app's cached user_point must agree with it.
            assertEquals(8, me.point);
        }
        assertEquals(8, App2Function.getMemberInt(group, "user_point"));
    }

    @Test
    public void incompleteFormIsRefusedAndShortBalanceOffersCoins() {
        me = host.member("민지", "F", "25");
        other("준호", "M", "23");
        other("태오", "M", "30");
        // A balance of 1 is below what the complete send will ask for.
        synchronized (host.server.db) { me.point = 1; }
        Chat2Group group = open();
        // A missing sex or target gives send_to, and text of one character after trimming gives
        // send_2. All of these are refused in the app before anything is sent.
        fill(0, 0, "안녕하세요");
        assertEquals(group.getString(R.string.send_to), answer(DialogInterface.BUTTON_POSITIVE));
        fill(R.id.radioSexM, 0, "안녕하세요");
        assertEquals(group.getString(R.string.send_to), answer(DialogInterface.BUTTON_POSITIVE));
        fill(R.id.radioSexM, R.id.radioLogin2, " 안 ");
        assertEquals(group.getString(R.string.send_2), answer(DialogInterface.BUTTON_POSITIVE));
        fill(R.id.radioSexM, R.id.radioLogin2, "안녕하세요");
        // The complete form passes the confirm question. The next alert names the 2 coins needed,
        // and its button leads to the coin shop, with nothing charged and no room created.
        answer(DialogInterface.BUTTON_POSITIVE);
        String poor = answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(poor, poor.contains("2코인"));
        host.waitFor(Coin2Buy.class);
        synchronized (host.server.db) { assertEquals(1, me.point); assertTrue(host.server.db.rooms.isEmpty()); }
    }
}

/*
 * Tests of push handling. Each test builds a data map, hands it to
 * FirebaseMessagingService.deliverMessage (tokens go through deliverToken), and then inspects the
 * results. The results are the notifications in the shadow NotificationManager, the intents a tap
 * would send, the server Db, and the visible views. say() writes a chat message straight into the
 * Db and chatPush() then sends the matching push keys, so every refresh a push starts finds the
 * message already on the server. Notification settings are switched on the settings screen, and
 * the test waits until the stored values change before pushing again.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.solderia.app.activi.Chat2Ac;
import kr.solderia.app.activi.Config2Ac;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.WakeUpLock2Screen;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push service (tool/FcmMessage2Service) fed by the push stand-in as the phone's service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    AppHost host = new AppHost().withServer();
    Context app = RuntimeEnvironment.getApplication();

    @After
    public void close() { host.close(); }

    /**
     * kv holds alternating keys and values, e.g. ("a","1","b","2") gives {a=1, b=2}; an odd count
     * throws on the last key.
     */
    void push(String... kv) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        FirebaseMessagingService.deliverMessage(app, data);
        // Settling 300 ms lets the service's notification and refresh work finish before any
        // assertion.
        host.settle(300);
    }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    /**
     * Notifications still posted, in the order they were posted.
     */
    List<Notification> notes() { return shadowOf(nm()).getAllNotifications(); }

    /**
     * Throws if no notification is posted.
     */
    Notification last() { List<Notification> n = notes(); return n.get(n.size() - 1); }

    /**
     * The intent the notification's content PendingIntent would start.
     */
    Intent tap(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

    /**
     * Only stores the message and sends no push; creates the room on first use.
     */
    Db.Room say(Db.Member from, Db.Member to, String text) {
        synchronized (host.server.db) {
            Db.Room r = host.server.db.findOrMakeRoom(from.sno, to.sno);
            host.server.db.addMessage(r, from.sno, "N", text, "");
            return r;
        }
    }

    void chatPush(Db.Room r, Db.Member from, String text) {
        push("gcm_bang_sno", "" + r.sno, "gcm_fuser_sno", "" + from.sno, "gcm_fuser_name", from.name, "gcmMessage", text);
    }

    /**
     * Returns -1 while no adapter is set, which keeps "not loaded yet" apart from an empty list.
     */
    static int count(ListView l) { return l.getAdapter() == null ? -1 : l.getAdapter().getCount(); }

    /**
     * Empty while the main badge view is missing or hidden, otherwise its text.
     */
    static String badge() { return MainAc.bag == null || MainAc.bag.getVisibility() != android.view.View.VISIBLE ? "" : MainAc.bag.getText().toString(); }

    @Test
    public void newTokenIsStoredSentAndSentAgainAtStart() {
        Db.Member me = host.member("민지", "F", "25");
        // The token is stored in the ah_firebase preferences right away, but sent to the server
        // asynchronously, hence the wait below.
        FirebaseMessagingService.deliverToken(app, "token-1");
        assertEquals("token-1", app.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", ""));
        host.settleUntil(() -> { synchronized (host.server.db) { return me.gcm.equals("token-1"); } }, 10000);
        assertEquals("token-1", me.gcm);

        // Clearing the server's copy shows that the next app start sends the stored token again.
        synchronized (host.server.db) { me.gcm = ""; }
        host.launch();
        host.waitFor(MainAc.class);
        assertEquals("token-1", me.gcm);
    }

    @Test
    public void chatPushRefreshesRoomListBadgeAndOpenRoom() {
        Db.Member me = host.member("민지", "F", "25");
        Db.Member jun, ara;
        synchronized (host.server.db) {
            jun = host.server.db.newMember(""); jun.name = "준호"; jun.sex = "M"; jun.age = "27";
            ara = host.server.db.newMember(""); ara.name = "아라"; ara.sex = "F"; ara.age = "22";
        }
        // One unread message before launch gives one room and a badge of 1.
        Db.Room rj = say(jun, me, "안녕하세요");
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_3);
        ListView list = host.top().findViewById(R.id.list);
        host.settleUntil(() -> count(list) == 1 && badge().equals("1"), 10000);
        assertEquals("1", badge());

        // the room list and the badge follow a message for a new room, which also shows a notification
        Db.Room ra = say(ara, me, "처음 뵙겠습니다");
        // The message is stored first, so the refresh this push starts finds it.
        chatPush(ra, ara, "처음 뵙겠습니다");
        host.settleUntil(() -> count(list) == 2 && badge().equals("2"), 5000);
        assertEquals(2, count(list));
        assertEquals("2", badge());
        // A push for a room that is not open posts one notification.
        assertEquals(1, notes().size());
        // The tap opens StartAc, with the room number inside the INFO bundle.
        assertEquals("" + ra.sno, tap(last()).getBundleExtra("INFO").getString("gcm_bang_sno"));
        assertEquals(StartAc.class.getName(), tap(last()).getComponent().getClassName());

        // in the open room a push for it loads the message at once (the poll comes only every 7 s)
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Chat2Ac chat = host.waitFor(Chat2Ac.class);
        ListView rows = chat.findViewById(R.id.messagesContainer);
        // Waits for the first rows, then settles 1 s so the opening load is done before the count
        // is taken.
        host.settleUntil(() -> count(rows) > 0, 10000);
        host.settle(1000);
        int before = count(rows);
        Db.Message m;
        synchronized (host.server.db) { m = host.server.db.addMessage(rj, jun.sno, "N", "지금 뭐 해요?", ""); }
        chatPush(rj, jun, "지금 뭐 해요?");
        host.settleUntil(() -> count(rows) == before + 1, 3000);
        assertEquals(before + 1, count(rows));
        // The open chat fetched the new message, and the server marked it read.
        assertTrue(m.read);
        // The earlier notification is gone, and the push for the open room posted none.
        assertEquals(0, notes().size());

        // a push for another room shows the panel there and a notification
        chatPush(ra, ara, "또 왔어요");
        // The panel holds the string with its HTML tags stripped, so it is compared through
        // html().
        assertEquals(html(chat.getString(R.string.str_chat_another)),
                ((TextView) chat.findViewById(R.id.hiddenAlarm)).getText().toString());
        // A push for another room posts a notification even while a chat is open.
        assertEquals(1, notes().size());
    }

    @Test
    public void releaseFreesTheScreenAfterTwoWakeUps() {
        Context ctx = RuntimeEnvironment.getApplication();
        WakeUpLock2Screen.acquire(ctx);
        // Keeps the first lock so the test can check it after the second acquire has replaced the
        // latest.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        WakeUpLock2Screen.acquire(ctx);
        WakeUpLock2Screen.release();
        // One release after two acquires leaves neither lock held.
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Turns an HTML string into the plain text a TextView would show.
     */
    static String html(String s) { return android.text.Html.fromHtml(s).toString(); }

    @Test
    public void noticeEventAndMainPushesFollowSettings() {
        host.attendedToday(host.member("민지", "F", "25"));
        host.launch();
        host.waitFor(MainAc.class);

        push("gcmGubun", "notice", "gcmSno", "3", "gcmMessage", "새 공지가 있습니다");
        push("gcmGubun", "event", "gcmSno", "7", "gcmMessage", "이벤트 안내");
        push("gcmGubun", "main", "gcmSno", "", "gcmMessage", "오늘 밤 점검이 있습니다");
        // Notice, event and main pushes each post one notification.
        assertEquals(3, notes().size());
        String[][] want = {{"notice", "3", "새 공지가 있습니다"}, {"event", "7", "이벤트 안내"}, {"main", "", "오늘 밤 점검이 있습니다"}};
        // Each tap intent targets StartAc and carries gcmGubun, gcmSno and gcmMessage unchanged;
        // an empty gcmSno stays empty.
        for (int i = 0; i < 3; i++) {
            Intent t = tap(notes().get(i));
            assertEquals(StartAc.class.getName(), t.getComponent().getClassName());
            assertEquals(want[i][0], t.getStringExtra("gcmGubun"));
            assertEquals(want[i][1], t.getStringExtra("gcmSno"));
            assertEquals(want[i][2], t.getStringExtra("gcmMessage"));
        }
        // A push leaves a wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationChannel ch = nm().getNotificationChannel(last().getChannelId());
        // With the default settings the channel both rings and vibrates.
        assertTrue(ch.getSound() != null && ch.shouldVibrate());

        // the tap opens the app on the message dialog
        host.launch(tap(last()));
        host.waitFor(MainAc.class);
        host.settle(500);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("오늘 밤 점검이 있습니다", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // bell off in the settings: the next notification has no sound but still vibrates
        host.click(R.id.tab_4);
        // Tab 4 holds the entry into the settings screen.
        host.click(R.id.layConfig);
        host.waitFor(Config2Ac.class);
        host.click(R.id.tog_bell);
        // The switch saves through the server, so the test waits until the stored bell value
        // becomes N.
        host.settleUntil(() -> App2Function.getMember(app, "user_bell").equals("N"), 10000);
        push("gcmGubun", "main", "gcmMessage", "조용히");
        assertEquals(4, notes().size());
        // The notification posted after the change uses a channel with no sound, while vibration
        // stays on.
        ch = nm().getNotificationChannel(last().getChannelId());
        assertNull(ch.getSound());
        assertTrue(ch.shouldVibrate());

        // push off: no notification, for a chat message neither
        host.click(R.id.tog_push);
        // With push off, neither a main push nor a chat push posts anything, so the count stays at
        // 4.
        host.settleUntil(() -> App2Function.getMember(app, "user_push").equals("N"), 10000);
        push("gcmGubun", "main", "gcmMessage", "안 보임");
        push("gcm_bang_sno", "5", "gcm_fuser_sno", "101", "gcm_fuser_name", "준호", "gcmMessage", "안녕");
        assertEquals(4, notes().size());
    }
}

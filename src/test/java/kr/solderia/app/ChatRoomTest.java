/*
 * Each test sets up "me" as the device's member and 준호 (jun) as a second member made straight in
 * the server's Db, with a room holding n of jun's messages. Jun's actions go out through post as
 * form requests to the same server the app polls, so both sides meet in one Db. The fields me, jun
 * and room are filled by setUp, or directly in customerCenterRoomFromTheMoreTab, and server state
 * is read or changed only inside synchronized(host.server.db). messages and last read the top
 * activity's list, so they mean something only while Chat2Ac is on top. Tests that cut the app off
 * from the server set solderia.server to a closed port, and one of them restores it afterwards.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kr.solderia.app.activi.Chat2Ac;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.obj.Message2Item;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat room (Chat2Ac) between this device's member and a second member on the server, whose
 * side is driven by plain HTTP requests to the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    /**
     * A new instance is made for each test, so the host, server and Db start fresh every time.
     */
    AppHost host = new AppHost().withServer();
    Db.Member me, jun;
    Db.Room room;

    @After
    public void close() {
        // Pauses every activity on the stack from the top down, so each passes through its pause
        // step before the host is torn down.
        for (int i = host.stack.size() - 1; i >= 0; i--) host.stack.get(i).pause();
        host.close();
    }

    /** Me on this device, 준호 on the server, a room of n messages from 준호. */
    void setUp(int n) {
        me = host.member("민지", "F", "25");
        synchronized (host.server.db) {
            // The room is found or made with jun's number first and the device member second, and
            // the seeded messages are numbered 1 to n as type "N".
            jun = host.server.db.newMember("");
            jun.name = "준호"; jun.sex = "M"; jun.age = "27"; jun.point = 10;
            room = host.server.db.findOrMakeRoom(jun.sno, me.sno);
            for (int i = 1; i <= n; i++) host.server.db.addMessage(room, jun.sno, "N", "메시지 " + i, "");
        }
    }

    /** From the app's start, through tab 3, into the room. */
    Chat2Ac openRoom() {
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_3);
        ListView l = host.top().findViewById(R.id.list);
        // Waits up to 10 s for the room list on tab 3, then taps row 0, the only room this test
        // made.
        host.settleUntil(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0, 10000);
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        Chat2Ac chat = host.waitFor(Chat2Ac.class);
        // Opening counts as done only once at least one message row is in the list.
        host.settleUntil(() -> messages().size() > 0, 10000);
        return chat;
    }

    /**
     * Looked up on the current top activity, so it finds the chat list only while Chat2Ac is on
     * top.
     */
    ListView list() { return host.top().findViewById(R.id.messagesContainer); }

    /** The message rows (date lines left out), as "me:" / "you:" + text. */
    java.util.List<String> messages() {
        java.util.List<String> out = new java.util.ArrayList<>();
        ListView l = list();
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            Message2Item m = (Message2Item) l.getAdapter().getItem(i);
            // Rows with an empty date are the date separators and are skipped. getIsMe picks the
            // prefix.
            if (!m.getMessWdate().equals("")) out.add((m.getIsMe() ? "me:" : "you:") + m.getMessMess());
        }
        return out;
    }

    /**
     * Returns "" when there are no rows, so equals checks inside settleUntil never fail on an
     * empty list.
     */
    String last() { java.util.List<String> l = messages(); return l.isEmpty() ? "" : l.get(l.size() - 1); }

    /**
     * Sets the text and taps send without waiting. Callers poll last() for the result.
     */
    void type(String text) {
        ((EditText) host.top().findViewById(R.id.chat_msg)).setText(text);
        host.click(R.id.sendbtn);
    }

    /** A request of the second member (or anyone) to the server replacement, form-encoded. */
    JsonObject post(String endpoint, Object... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv alternates key and value: keys go out as given, values are URL-encoded as UTF-8. An
        // odd count runs past the array's end.
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.base() + "/chat/" + endpoint).openConnection();
        // setDoOutput makes HttpURLConnection send a POST. getInputStream throws for an error
        // status, so only a successful JSON reply reaches the parser.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    JsonObject junSays(String text) throws Exception {
        // Sends as jun into this room with empty gift fields. The reply's success field comes back
        // 0 once jun is blocked.
        return post("mess_3send.php", "from_user_sno", jun.sno, "user_uuid", jun.uuid, "to_user_sno", me.sno,
                "bang_sno", room.sno, "to_message", text, "gift_code", "", "gift_image", "");
    }

    AlertDialog dialog() {
        // Skips ProgressDialogs so a loading spinner isn't taken for the answer dialog. After 10 s
        // it returns whatever dialog is newest, even if it isn't showing.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        host.settle(300);
    }

    @Test
    public void pagesPollAndSendText() throws Exception {
        setUp(35);
        synchronized (host.server.db) { // both members show their profile photo in the room
            for (Db.Member m : new Db.Member[]{me, jun}) {
                Db.Photo p = new Db.Photo();
                // Each member gets a photo record and points to it by number, so both sides have a
                // profile photo in the room.
                p.sno = host.server.db.next(); p.user = m.sno; p.name = "p" + p.sno + ".jpg";
                host.server.db.photos.put(p.sno, p);
                m.photo = p.sno;
            }
        }
        openRoom();
        // The first page holds 30 of the 35 messages, oldest first, ending with message 35.
        assertEquals(30, messages().size());
        assertEquals("you:메시지 35", last());
        assertEquals("준호님", AppHost.text(host.top().findViewById(R.id.txt_page_title)));

        // scrolling to the top brings the older page
        list().setSelection(0);
        host.settleUntil(() -> messages().size() == 35, 10000);
        assertEquals("you:메시지 1", messages().get(0));

        // the poll brings what the other member sends
        junSays("잘 지냈어요?");
        host.settleUntil(() -> last().equals("you:잘 지냈어요?"), 15000);
        assertEquals("you:잘 지냈어요?", last());

        // The balance is changed only on the server before sending. hiddenPoint then reads 7, so
        // the app takes the balance the server reports, and a plain text send leaves it unchanged.
        synchronized (host.server.db) { me.point = 7; }
        type("네 잘 지냈어요");
        host.settleUntil(() -> last().equals("me:네 잘 지냈어요"), 10000);
        synchronized (host.server.db) {
            assertEquals("네 잘 지냈어요", room.messages.get(room.messages.size() - 1).text);
        }
        assertEquals("7", ((TextView) host.top().findViewById(R.id.hiddenPoint)).getText().toString());
        assertEquals("", ((EditText) host.top().findViewById(R.id.chat_msg)).getText().toString());
    }

    @Test
    public void emptyTextAndRefusedSend() throws Exception {
        setUp(1);
        openRoom();
        // Text that is only spaces is refused in the app with the no_message toast.
        type("   ");
        assertEquals(host.top().getString(R.string.no_message), ShadowToast.getTextOfLatestToast());
        // Once jun blocks me, the server refuses the send, the app shows the fail dialog, and the
        // room keeps only its seeded message.
        synchronized (host.server.db) { jun.blocks.add(me.sno); }
        type("안녕");
        AlertDialog d = dialog();
        assertEquals(host.top().getString(R.string.fail), shadowOf(d).getTitle().toString());
        assertEquals("상대 회원이 대화를 거부하였습니다.", shadowOf(d).getMessage().toString());
        synchronized (host.server.db) { assertEquals(1, room.messages.size()); }
        assertEquals("you:메시지 1", last());
    }

    static byte[] jpeg(int rgb) throws Exception {
        // A 64×48 image filled with one colour, encoded as JPEG, serves as test picture data.
        java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(im, "jpg", b);
        return b.toByteArray();
    }

    /** Opens the attach box and taps one of its entries; returns the intent started for a result. */
    android.content.Intent attach(int entry) {
        host.click(R.id.imgAdd);
        host.click(entry);
        // host.outside collects the intents the app starts for a result, and the newest is the one
        // this tap started.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void photoFromCameraIsSentAndShownToBoth() throws Exception {
        setUp(1);
        Chat2Ac chat = openRoom();
        // the gallery: picked, previewed, then dropped again
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/7");
        byte[] data = jpeg(0x3366CC);
        // Serves the JPEG bytes for the picked content Uri, so the app can read the gallery pick.
        shadowOf(chat.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(data));
        android.content.Intent pick = attach(R.id.layGallery);
        assertEquals(android.content.Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        View preview = chat.findViewById(R.id.layPhoto);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Tapping the preview asks to drop the picture, and the positive answer hides the preview
        // again.
        preview.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, preview.getVisibility());

        // the camera writes into the shared temp file
        android.content.Intent camera = attach(R.id.layCamera);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera result carries no data, so the picture must already be in Image2Picker's temp
        // file when the result arrives.
        java.nio.file.Files.write(kr.solderia.app.tool.Image2Picker.getTempFile(chat).toPath(), data);
        shadowOf(chat).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        host.click(R.id.sendbtn);
        // A sent photo shows as a row whose text is the stored file name, here starting with "c".
        // substring(3) strips the "me:" prefix.
        host.settleUntil(() -> last().startsWith("me:c"), 10000);
        String name = last().substring(3);

        // the other member gets the photo row and both files
        JsonObject page = post("bang_2message_page.php", "page", 1, "user_sno", jun.sno, "user_uuid", jun.uuid,
                "user_sno2", me.sno, "bang_sno", room.sno);
        // Seen from jun's side, the first row of page 1 is the photo, typed "M" with the file name
        // as its text.
        JsonObject row = page.getAsJsonArray("data_list").get(0).getAsJsonObject();
        assertEquals("M", row.get("mess_gubun").getAsString());
        assertEquals(name, row.get("mess_mess").getAsString());
        // The server stores both the picture and its "thum_" thumbnail under the sender's number.
        for (String f : new String[]{name, "thum_" + name}) {
            HttpURLConnection c = (HttpURLConnection) new URL(host.server.base() + "/files/chat/" + me.sno + "/" + f).openConnection();
            assertEquals(200, c.getResponseCode());
        }

        ListView l = list();
        l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l).findViewById(R.id.imgMess).performClick();
        kr.solderia.app.activi.Photo2ViewAc photo = host.waitFor(kr.solderia.app.activi.Photo2ViewAc.class);
        assertEquals(host.server.base() + "/files/chat/" + me.sno + "/" + name, photo.getIntent().getStringExtra("image_url"));
    }

    @Test
    public void giftMovesPointsAndShowsTheGift() throws Exception {
        setUp(1);
        synchronized (host.server.db) { me.point = 1500; }
        openRoom();
        host.click(R.id.imgGift);
        host.click(R.id.btnMan);
        // btnMan fills in 1000 coins as the gift amount.
        assertEquals("1000", ((TextView) host.screen().findViewById(R.id.edtMessage)).getText().toString());
        host.click(R.id.bt_right);
        host.settleUntil(() -> last().contains("1000코인"), 10000);
        assertEquals(host.top().getString(R.string.gift_success), ShadowToast.getTextOfLatestToast());
        assertEquals("500", ((TextView) host.top().findViewById(R.id.hiddenPoint)).getText().toString());
        synchronized (host.server.db) {
            // 1,000 coins moved: 1,500 → 500 for me and 10 → 1,010 for jun. The gift message is
            // typed "G" and names its image.
            assertEquals(500, me.point);
            assertEquals(1010, jun.point);
            Db.Message g = room.messages.get(room.messages.size() - 1);
            assertEquals("G", g.gubun);
            assertEquals("gift2.png", g.add1);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.base() + "/files/gift/gift2.png").openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void giftUnderMinimumOrOverBalanceIsRefused() throws Exception {
        setUp(1);
        openRoom();
        host.click(R.id.imgGift);
        View gift = host.screen();
        // btnChon gives an amount under the minimum, refused with the point_1000 message.
        host.click(R.id.btnChon);
        host.click(R.id.bt_right);
        assertEquals(host.top().getString(R.string.point_1000), shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The gift dialog's view was kept, so its buttons are pressed on it directly. This amount
        // is over the balance, and confirming that dialog opens Coin2Buy.
        gift.findViewById(R.id.btnBaek).performClick();
        gift.findViewById(R.id.bt_right).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(Coin2Buy.class);
        // Both refusals leave my 10 coins and the room's single message untouched.
        synchronized (host.server.db) { assertEquals(10, me.point); assertEquals(1, room.messages.size()); }
    }

    @Test
    public void coinChatRequestedAndAcceptedByTheOther() throws Exception {
        setUp(1);
        openRoom();
        attach(R.id.layCoin);
        android.widget.Spinner spn = host.screen().findViewById(R.id.spn_age);
        // Spinner position 5 stands for a 5-coin rate, as the stored request's coin value
        // confirms.
        spn.setSelection(5);
        host.click(R.id.bt_right);
        host.settleUntil(() -> last().contains("5코인"), 10000);
        Db.CoinReq q;
        synchronized (host.server.db) { q = host.server.db.coinReqs.values().iterator().next(); }
        assertEquals(5, q.coin);

        // 준호 accepts; the poll brings the answer and the room reloads as a coin chat
        post("bang_coin_ok.php", "user_sno", jun.sno, "user_uuid", jun.uuid, "ch_ok", "Y", "ch_sno", q.sno);
        post("mess_3send.php", "from_user_sno", jun.sno, "user_uuid", jun.uuid, "to_user_sno", me.sno,
                "bang_sno", room.sno, "to_message", "수락", "gift_code", "COIN_OK", "gift_image", "");
        View graph = host.top().findViewById(R.id.layGraph);
        host.settleUntil(() -> graph.getVisibility() == View.VISIBLE, 12000);
        assertTrue(AppHost.text(graph).contains("5코인"));
        synchronized (host.server.db) { jun.point = 20; }
        junSays("코인 보내요");
        host.settleUntil(() -> last().equals("you:코인 보내요"), 15000);
        // In the coin chat jun's message costs jun 5 coins (20 → 15), and hiddenPoint shows 15.
        assertEquals("15", ((TextView) host.top().findViewById(R.id.hiddenPoint)).getText().toString());
        synchronized (host.server.db) { assertEquals(15, jun.point); }
    }

    @Test
    public void coinChatFromTheOtherDeclinedThenAcceptedAndCharged() throws Exception {
        setUp(1);
        synchronized (host.server.db) { me.point = 5; }
        openRoom();
        // Two rounds: jun asks for a 3-coin chat, which is declined ("R") the first time and
        // accepted ("Y") the second. The COIN message carries the request number in gift_image so
        // the row's buttons can answer it.
        for (String answer : new String[]{"R", "Y"}) {
            JsonObject q = post("bang_coin.php", "user_sno", jun.sno, "user_uuid", jun.uuid, "to_user_sno", me.sno,
                    "talk_coin", 3, "bang_sno", room.sno);
            post("mess_3send.php", "from_user_sno", jun.sno, "user_uuid", jun.uuid, "to_user_sno", me.sno, "bang_sno", room.sno,
                    "to_message", q.get("message").getAsString(), "gift_code", "COIN", "gift_image", q.get("ch_sno").getAsString());
            host.settleUntil(() -> last().contains("3코인"), 15000);
            ListView l = list();
            View row = l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l);
            assertEquals(View.VISIBLE, row.findViewById(R.id.layCoinbutton).getVisibility());
            row.findViewById(answer.equals("Y") ? R.id.btnYes : R.id.btnNo).performClick();
            // The wait reads server lists, so it takes the Db monitor inside the lambda. Answering
            // adds a "K" message, and the extra 1.5 s lets the app settle after it.
            host.settleUntil(() -> { synchronized (host.server.db) { return room.messages.get(room.messages.size() - 1).gubun.equals("K"); } }, 10000);
            host.settle(1500);
            synchronized (host.server.db) {
                assertEquals(answer, host.server.db.coinReqs.get(Integer.parseInt(q.get("ch_sno").getAsString())).ok);
                // room.ispay holds the agreed rate after acceptance, 3, and stays 0 after a
                // refusal.
                assertEquals(answer.equals("Y") ? 3 : 0, room.ispay);
            }
        }
        type("첫 코인 메시지");
        host.settleUntil(() -> last().equals("me:첫 코인 메시지"), 10000);
        // The first paid message moves 3 coins: 5 → 2 for me and 10 → 13 for jun.
        synchronized (host.server.db) { assertEquals(2, me.point); assertEquals(13, jun.point); }
        // With 2 coins left, a 3-coin message is refused. The dialog leads to Coin2Buy and the
        // balance stays 2.
        type("두 번째");
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(Coin2Buy.class);
        synchronized (host.server.db) { assertEquals(2, me.point); }
    }

    @Test
    public void menuFriendBlockReportAndDelete() throws Exception {
        setUp(1);
        Chat2Ac chat = openRoom();
        host.click(R.id.imgSetup);
        // layFriend toggles: the first tap adds jun as a friend with the str_friend_ok toast, the
        // second removes him.
        host.click(R.id.layFriend);
        assertEquals(chat.getString(R.string.str_friend_ok), ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) { assertTrue(me.friends.contains(jun.sno)); }
        host.click(R.id.imgSetup);
        host.click(R.id.layFriend);
        synchronized (host.server.db) { assertFalse(me.friends.contains(jun.sno)); }

        host.click(R.id.imgSetup);
        host.click(R.id.layBlock);
        assertEquals(chat.getString(R.string.str_block_ok), ShadowToast.getTextOfLatestToast());
        // After the block, the server refuses jun's message.
        assertEquals(0, junSays("왜요").get("success").getAsInt());

        host.click(R.id.imgSetup);
        host.click(R.id.layPolice);
        kr.solderia.app.activi.Customer2Center report = host.waitFor(kr.solderia.app.activi.Customer2Center.class);
        // Opening the report finishes the chat, and the report form names 준호 as its target.
        assertTrue(chat.isFinishing() || chat.isDestroyed());
        assertEquals("신고 대상: 준호\n" + report.getString(R.string.customer_singo), AppHost.text(report.findViewById(R.id.txtMode)));
        ((EditText) report.findViewById(R.id.txt_contents)).setText("채팅방에서 욕설을 했습니다.");
        host.click(R.id.bt_submit);
        // Submitting takes two positive answers before the app returns to the main screen. The
        // stored inquiry records the room and jun by number, as strings.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MainAc.class);
        synchronized (host.server.db) {
            Db.Inquiry q = host.server.db.inquiries.get(0);
            assertEquals("" + room.sno, q.bang);
            assertEquals("" + jun.sno, q.user2);
        }

        ListView rooms = host.top().findViewById(R.id.list);
        host.settle(1000);
        // The room is opened again from the list so it can be deleted through the menu, which sets
        // its status to "N".
        rooms.performItemClick(rooms.getAdapter().getView(0, null, rooms), 0, 0);
        host.waitFor(Chat2Ac.class);
        host.click(R.id.imgSetup);
        host.click(R.id.layDelBang);
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MainAc.class);
        assertEquals(host.top().getString(R.string.str_del_ok), ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) { assertEquals("N", room.status); }
    }

    @Test
    public void menuActionsWithNoReplyShowAFailureAndChangeNothing() throws Exception {
        setUp(1);
        Chat2Ac chat = openRoom();
        try (ServerSocket s = new ServerSocket(0)) { System.setProperty("solderia.server", "http://127.0.0.1:" + s.getLocalPort()); }
        // Each menu action meets the closed port and ends in a dialog titled infor. Deleting the
        // room needs its confirmation first.
        for (int item : new int[]{R.id.layFriend, R.id.layBlock, R.id.layDelBang}) {
            host.click(R.id.imgSetup);
            host.click(item);
            if (item == R.id.layDelBang) answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals(chat.getString(R.string.infor), shadowOf(dialog()).getTitle().toString());
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        System.setProperty("solderia.server", host.server.base());
        assertEquals(chat, host.top());
        // None of the failed actions reached the server: there are no friends or blocks, and the
        // room status is still "Y".
        synchronized (host.server.db) { assertTrue(me.friends.isEmpty() && me.blocks.isEmpty() && room.status.equals("Y")); }
    }

    @Test
    public void brandNewRoomOpensEmptyAndSends() throws Exception {
        setUp(0);
        host.launch();
        host.waitFor(MainAc.class);
        Bundle b = new Bundle();
        // The Bundle under "INFO" names jun as the other member, with empty profile fields and an
        // empty gcm_bang_sno. With no seeded messages, the room opens empty.
        for (String k : new String[]{"age", "sex", "mind", "asset", "distance"}) b.putString("gcm_fuser_" + k, "");
        b.putString("gcm_fuser_sno", "" + jun.sno);
        b.putString("gcm_fuser_name", "준호");
        b.putString("gcm_bang_sno", "");
        host.launch(new Intent(host.top(), Chat2Ac.class).putExtra("INFO", b));
        host.settle(1500);
        assertTrue(messages().isEmpty());
        type("처음 인사드려요");
        host.settleUntil(() -> last().equals("me:처음 인사드려요"), 10000);
        assertEquals("me:처음 인사드려요", last());
    }

    @Test
    public void roomClosedByTheOtherEndsTheChat() throws Exception {
        setUp(1);
        openRoom();
        // Jun closes the room through the server. The app shows a str_bang_alert dialog, and its
        // positive button returns to the main screen.
        post("bang_delete.php", "user_sno", jun.sno, "user_uuid", jun.uuid, "bang_sno", room.sno);
        AlertDialog d = dialog();
        assertEquals(host.top().getString(R.string.str_bang_alert), shadowOf(d).getTitle().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MainAc.class);
    }

    @Test
    public void customerCenterRoomFromTheMoreTab() throws Exception {
        // No setUp here: there is only me, and the room is the one with Db.OPERATOR_SNO that the
        // lay_center entry opens.
        me = host.member("민지", "F", "25");
        host.attendedToday(me);
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.settle(500);
        host.click(R.id.lay_center);
        Chat2Ac chat = host.waitFor(Chat2Ac.class);
        host.settleUntil(() -> messages().size() > 0, 10000);
        assertEquals("고객센터 문의하기", AppHost.text(chat.findViewById(R.id.txt_page_title)));
        // The room opens with ChatServer.CENTER_HELLO from the operator's side as its first
        // message, so my message is stored at index 1.
        assertEquals("you:" + server.ChatServer.CENTER_HELLO, last());
        type("결제 문의드립니다");
        host.settleUntil(() -> last().equals("me:결제 문의드립니다"), 10000);
        Db.Room r;
        synchronized (host.server.db) {
            r = host.server.db.findRoom(me.sno, Db.OPERATOR_SNO);
            assertEquals("결제 문의드립니다", r.messages.get(1).text);
            // The operator's reply is added straight to the Db, and the app's poll brings it in
            // within 15 s.
            host.server.db.addMessage(r, Db.OPERATOR_SNO, "N", "확인해 드리겠습니다", "");
        }
        host.settleUntil(() -> last().equals("you:확인해 드리겠습니다"), 15000);
        assertEquals("you:확인해 드리겠습니다", last());
    }
}

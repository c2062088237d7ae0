/*
 * Robolectric tests walk the coin cash-out flow end to end against a server replacement kept by
 * AppHost. The More tab opens Cash2Info, whose agreement checkbox gates CashForm2Jumin; the form
 * files a request and hands over to CashForm2KoreaSms, where a phone code makes it final. Each
 * test seeds host.server.db while holding its monitor, drives the screens with host.click, waitFor
 * and settle, and then checks both the views and the stored records. The helpers build on each
 * other: openForm goes through openCashInfo, request needs an open form, and answer waits through
 * await. noReply repoints the app mid-test, so tests call it only after the screens they need have
 * loaded.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.solderia.app.activi.Cash2Info;
import kr.solderia.app.activi.CashForm2Jumin;
import kr.solderia.app.activi.CashForm2KoreaSms;
import kr.solderia.app.activi.Gifticon2Ac;
import kr.solderia.app.tool.App2Function;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CashOutTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own host and server, and
     * close releases them after the test.
     */
    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    /**
     * Creates the device's member, sets its balance and marks it as attended today before any
     * screen opens. Every test that goes through these screens calls this first.
     */
    Db.Member member(int point) {
        Db.Member me = host.member("코인왕", "M", "31");
        // Member fields live in the server's Db, so they are written under the same monitor the
        // tests hold when they read server state.
        synchronized (host.server.db) { me.point = point; }
        host.attendedToday(me);
        return me;
    }

    /** Points the app at a port that gives no reply. */
    static void noReply() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes as the try ends, so nothing
        // listens at the address the property now names.
        try (ServerSocket s = new ServerSocket(0)) { System.setProperty("solderia.server", "http://127.0.0.1:" + s.getLocalPort()); }
    }

    /** From the start through the More tab. */
    Cash2Info openCashInfo() {
        // Launch, the main screen, tab_4, then layPayBack. The closing 500 ms settle gives the
        // history list time to load.
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.click(R.id.layPayBack);
        Cash2Info ac = host.waitFor(Cash2Info.class);
        host.settle(500);
        return ac;
    }

    CashForm2Jumin openForm() {
        Cash2Info info = openCashInfo();
        ((CheckBox) info.findViewById(R.id.tog_never)).setChecked(true);
        host.click(R.id.btnSave);
        CashForm2Jumin form = host.waitFor(CashForm2Jumin.class);
        // Waits up to 8000 ms for the bank spinner to hold more than one item. Once loaded from
        // the server it holds 11.
        host.settleUntil(() -> ((Spinner) form.findViewById(R.id.spnBank)).getCount() > 1, 8000);
        return form;
    }

    /** Selects the spinner item with this text. */
    void choose(Activity ac, int id, String item) {
        Spinner sp = ac.findViewById(id);
        // Matches by equals on the item itself, so items must be strings equal to the text. Every
        // match gets selected, and if nothing matches the selection stays as it was.
        for (int i = 0; i < sp.getCount(); i++) if (item.equals(sp.getItemAtPosition(i))) sp.setSelection(i);
        host.settle(100);
    }

    static void type(Activity ac, int id, String s) { ((EditText) ac.findViewById(id)).setText(s); }

    static String text(Activity ac, int id) { return ((TextView) ac.findViewById(id)).getText().toString(); }

    /** Waits for the dialog with this message. */
    AlertDialog await(String message) {
        // Polls until the newest dialog is showing and carries exactly this message.
        // String.valueOf turns a null message into "null" instead of throwing. The result is
        // ignored because the assertion below reports a timeout with the two texts side by side.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
        return d;
    }

    /** Waits for the dialog with this message and presses its positive button. */
    AlertDialog answer(String message) {
        AlertDialog d = await(message);
        // The positive button moves the flow on, and the 300 ms settle lets the work it starts
        // finish.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        return d;
    }

    /** Fills the form for a new account, asks for 1,000 coins and goes on to the SMS screen. */
    CashForm2KoreaSms request(CashForm2Jumin form) {
        // The fields are filled in the order the form checks them. Two dialogs follow btnCall: the
        // cash_go_ok confirmation, then the notice that phone verification is still needed.
        choose(form, R.id.spnMoney, "1,000 코인");
        choose(form, R.id.spnBank, "신한은행");
        type(form, R.id.edtAccount, "110123456789");
        type(form, R.id.edtOwner, "김코인");
        type(form, R.id.edtBirth1, "900101");
        type(form, R.id.edtBirth2, "1234567");
        type(form, R.id.edtAddress, "서울시 중구");
        host.click(R.id.btnCall);
        answer(form.getString(R.string.cash_go_ok));
        answer("출금 신청서가 작성되었습니다.\n휴대폰 인증을 완료하시면 신청이 접수됩니다.");
        return host.waitFor(CashForm2KoreaSms.class);
    }

    @Test
    public void cashHistoryPagesAndTheAgreementGatesTheForm() {
        Db.Member me = member(500);
        synchronized (host.server.db) {
            for (int i = 1; i <= 22; i++) {
                Db.CashReq c = new Db.CashReq();
                // Request i asks for 100·i coins. Only the 22nd, at 2,200 coins, is set to "P";
                // the rest stay "W".
                c.sno = host.server.db.next(); c.user = me.sno; c.point = 100 * i; c.wdate = System.currentTimeMillis();
                c.status = i == 22 ? "P" : "W";
                host.server.db.cashReqs.put(c.sno, c);
            }
        }
        Cash2Info ac = openCashInfo();
        assertTrue(text(ac, R.id.txtInfo).startsWith("보유 코인 500 · 1코인은 10원으로 환급되며"));
        ListView list = ac.findViewById(R.id.list);
        // Only the first page of 20 rows is shown before scrolling.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The top row is request 22: 2,200 coins at 10 won each is 22,000 won, so the newest
        // request comes first.
        assertEquals("22,000원", ((TextView) row.findViewById(R.id.txtPoint)).getText().toString());
        assertEquals("지급완료", ((TextView) row.findViewById(R.id.txtOut)).getText().toString());
        assertEquals("코인왕", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // Selecting the last loaded row (index 19) brings the next page, which adds the two oldest
        // requests for 22 in all.
        list.setSelection(19);
        assertTrue(host.settleUntil(() -> list.getAdapter().getCount() == 22, 8000));

        // Pressing btnSave unticked gives the str_agree_not dialog and leaves Cash2Info on top.
        host.click(R.id.btnSave);
        answer(ac.getString(R.string.str_agree_not));
        assertSame(ac, host.top());
        ((CheckBox) ac.findViewById(R.id.tog_never)).setChecked(true);
        host.click(R.id.btnSave);
        host.waitFor(CashForm2Jumin.class);
    }

    @Test
    public void refreshWithNoReplyStopsTheSpinner() throws Exception {
        member(500);
        Cash2Info ac = openCashInfo();
        // The server is cut off only after the screen has loaded, so just the pull-to-refresh
        // meets the dead port and host.pull must return false.
        noReply();
        assertFalse(host.pull(ac.findViewById(R.id.swipe_container), ac));
    }

    @Test
    public void sexRadioTappedWithNoInfoLoadedKeepsTheForm() throws Exception {
        member(5000);
        Cash2Info info = openCashInfo();
        ((CheckBox) info.findViewById(R.id.tog_never)).setChecked(true);
        // Here the form opens with the server already unreachable, so it has no member info loaded
        // when the radio is tapped.
        noReply();
        host.click(R.id.btnSave);
        CashForm2Jumin form = host.waitFor(CashForm2Jumin.class);
        host.settle(500);
        host.click(R.id.radioSexF);
        assertTrue(((RadioButton) form.findViewById(R.id.radioSexM)).isChecked());
        assertSame(form, host.top());
    }

    @Test
    public void cashRequestIsStoredAndLeadsToTheSmsScreen() {
        Db.Member me = member(5000);
        CashForm2Jumin form = openForm();
        // No bank fields are stored, so the new-account block layId shows and the delete block
        // layCancel stays hidden.
        assertEquals("5,000", text(form, R.id.txtPoint));
        assertEquals(View.VISIBLE, form.findViewById(R.id.layId).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.layCancel).getVisibility());
        assertEquals(11, ((Spinner) form.findViewById(R.id.spnBank)).getCount());
        assertTrue(((RadioButton) form.findViewById(R.id.radioSexM)).isChecked());
        choose(form, R.id.spnMoney, "1,000 코인");
        // 10,000 won less 3.3% (330) and the 500 won transfer fee
        assertEquals("9,170원\n(수수료 330원, 송금 수수료 500원 제외)", text(form, R.id.txtFee));

        CashForm2KoreaSms sms = request(form);
        synchronized (host.server.db) {
            // Only one request exists, so the first value is the one just filed.
            Db.CashReq c = host.server.db.cashReqs.values().iterator().next();
            assertEquals(String.valueOf(c.sno), sms.getIntent().getStringExtra("cash_sno"));
            assertEquals(1000, c.point);
            // Before SMS verification the request is stored as "S" and the balance is untouched.
            // The 1,000 coins leave only after the code is confirmed.
            assertEquals("S", c.status);
            assertEquals("신한은행/110123456789/김코인", c.bank + "/" + c.account + "/" + c.owner);
            assertEquals(5000, me.point);
        }
    }

    @Test
    public void formChecksEachFieldInTurn() {
        member(5000);
        CashForm2Jumin form = openForm();
        // fill[i] clears the check refused at step i, so each press of btnCall meets the next
        // check in the form's order. For example, 30,000 coins exceeds the 5,000 balance and gives
        // str_money_over, while 500 coins passes. An account of just "123" gets past the account
        // check.
        Runnable[] fill = {
                () -> choose(form, R.id.spnMoney, "30,000 코인"),
                () -> choose(form, R.id.spnMoney, "500 코인"),
                () -> choose(form, R.id.spnBank, "국민은행"),
                () -> type(form, R.id.edtAccount, "123"),
                () -> type(form, R.id.edtOwner, "김코인"),
                () -> { type(form, R.id.edtBirth1, "900101"); type(form, R.id.edtBirth2, "1234567"); },
                () -> type(form, R.id.edtAddress, "서울"),
        };
        int[] refusals = {R.string.str_money_not, R.string.str_money_over, R.string.str_bank_not, R.string.str_account_not,
                R.string.str_owner_not, R.string.str_real_jumin, R.string.str_real_address};
        for (int i = 0; i < refusals.length; i++) {
            host.click(R.id.btnCall);
            answer(form.getString(refusals[i]));
            fill[i].run();
        }
        host.click(R.id.btnCall);
        await(form.getString(R.string.cash_go_ok)); // every check passed
    }

    @Test
    public void storedAccountIsUsedAndCanBeDeleted() {
        Db.Member me = member(5000);
        // With bank name, account and owner stored, the form shows them in txtBank and hides the
        // entry fields.
        synchronized (host.server.db) { me.bankName = "국민은행"; me.bankAccount = "123-456"; me.bankOwner = "홍길동"; }
        CashForm2Jumin form = openForm();
        assertEquals(View.GONE, form.findViewById(R.id.layId).getVisibility());
        assertEquals("국민은행 123-456\n예금주 : 홍길동", text(form, R.id.txtBank));
        choose(form, R.id.spnMoney, "300 코인");
        host.click(R.id.btnCall);
        answer(form.getString(R.string.cash_go_ok));
        answer("출금 신청서가 작성되었습니다.\n휴대폰 인증을 완료하시면 신청이 접수됩니다.");
        // The SMS screen is closed without verifying, which leaves the request stored as "S" and
        // the account saved on the member.
        host.waitFor(CashForm2KoreaSms.class).finish();
        synchronized (host.server.db) {
            Db.CashReq c = host.server.db.cashReqs.values().iterator().next();
            assertEquals("국민은행/123-456/300", c.bank + "/" + c.account + "/" + c.point);
        }

        host.waitFor(Cash2Info.class);
        // The same Cash2Info still has tog_never ticked, so btnSave goes straight to the form.
        host.click(R.id.btnSave);
        CashForm2Jumin again = host.waitFor(CashForm2Jumin.class);
        // layCancel shows only after the stored account has loaded.
        host.settleUntil(() -> again.findViewById(R.id.layCancel).getVisibility() == View.VISIBLE, 8000);
        host.click(R.id.btnCancel);
        answer(again.getString(R.string.cash_delete_confirm));
        answer("등록된 계좌 정보를 삭제했습니다.");
        assertTrue(host.settleUntil(() -> again.findViewById(R.id.layId).getVisibility() == View.VISIBLE, 8000));
        assertEquals(View.GONE, again.findViewById(R.id.layCancel).getVisibility());
        assertEquals(11, ((Spinner) again.findViewById(R.id.spnBank)).getCount()); // the reload lists each bank once
        // The concatenation is empty only if all three fields are empty strings, birth1 included.
        // A null would read "null".
        synchronized (host.server.db) { assertEquals("", me.bankName + me.bankAccount + me.birth1); }
    }

    @Test
    public void smsCodeConfirmsTheRequestAndTakesThePoints() {
        Db.Member me = member(5000);
        CashForm2KoreaSms sms = request(openForm());
        // btnCall stays disabled until a phone number is typed.
        assertFalse(sms.findViewById(R.id.btnCall).isEnabled());
        type(sms, R.id.edtCall, "01012345678");
        assertTrue(sms.findViewById(R.id.btnCall).isEnabled());
        host.click(R.id.btnCall);
        answer("인증번호를 발송했습니다.");
        assertEquals(View.VISIBLE, sms.findViewById(R.id.layAuth).getVisibility());
        String code;
        synchronized (host.server.db) {
            // The stored entry holds a colon, and the code is the part after the first one. The
            // first SMS log line must contain it.
            code = host.server.db.smsCodes.get(me.sno).split(":")[1];
            assertTrue(host.server.db.smsLog.get(0).contains(code));
        }

        // Any six digits other than the real code, so this attempt is always wrong.
        type(sms, R.id.edtAuth, code.equals("123456") ? "654321" : "123456");
        assertTrue(sms.findViewById(R.id.btnAuth).isEnabled());
        host.click(R.id.btnAuth);
        assertEquals(sms.getString(R.string.str_cash_fail), String.valueOf(shadowOf(answer("인증번호가 일치하지 않습니다.")).getTitle()));
        synchronized (host.server.db) {
            // A wrong code takes no coins and leaves the request as "S".
            assertEquals(5000, me.point);
            assertEquals("S", host.server.db.cashReqs.values().iterator().next().status);
        }

        type(sms, R.id.edtAuth, code);
        host.click(R.id.btnAuth);
        assertEquals(sms.getString(R.string.str_cash_ok), String.valueOf(shadowOf(answer("출금 신청이 접수되었습니다.")).getTitle()));
        synchronized (host.server.db) {
            // The right code takes the 1,000 coins (5,000 → 4,000) and moves the request to "W".
            assertEquals(4000, me.point);
            assertEquals("W", host.server.db.cashReqs.values().iterator().next().status);
        }
        // A store-review dialog follows the success dialog, and its negative button leads back to
        // the history list.
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sms.getString(R.string.store_review), String.valueOf(shadowOf(review).getTitle()));
        review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Cash2Info info = host.waitFor(Cash2Info.class);
        host.settle(500);
        ListView list = info.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The one request is 1,000 coins, shown as 10,000 won.
        assertEquals("10,000원", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtPoint)).getText().toString());
    }

    @Test
    public void gifticonShowsTheServersPage() throws Exception {
        member(0);
        // The server's viewGifticon flag set to "Y" is what makes btnGift usable in this test.
        host.server.viewGifticon = "Y";
        openCashInfo();
        host.click(R.id.btnGift);
        Gifticon2Ac gift = host.waitFor(Gifticon2Ac.class);
        String url = shadowOf((WebView) gift.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(App2Function.getServerUrl(gift, "app2") + "/chat/web_g5_one.php?bo_table=gifticon&wr_id=1", url);
        // Fetches the page over HTTP from the server replacement to check it serves the gifticon
        // page.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("기프티콘 교환"));
        }
        gift.finish();
        host.waitFor(Cash2Info.class).finish();
        host.waitFor(MainAc.class);
        // Back on the main screen, layPhone appears once loaded, and tapping it also opens
        // Gifticon2Ac.
        host.settleUntil(() -> host.top().findViewById(R.id.layPhone).getVisibility() == View.VISIBLE, 8000);
        host.click(R.id.layPhone);
        host.waitFor(Gifticon2Ac.class);
    }
}

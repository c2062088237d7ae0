package kr.solderia.app;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.solderia.app.activi.Consul2Write;
import kr.solderia.app.activi.Talk2Write;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.fragm.TalkCoin2Fr;
import kr.solderia.app.fragm.TalkWrite2Fr;
import server.Db;

import static kr.solderia.app.TalkListTest.alert;
import static kr.solderia.app.TalkListTest.open;
import static kr.solderia.app.TalkListTest.row;
import static kr.solderia.app.TalkListTest.shown;
import static kr.solderia.app.TalkListTest.shownNotice;
import static kr.solderia.app.TalkListTest.talk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing talks and coin talks: the writer's two pages and the two screens of their own. */
@RunWith(RobolectricTestRunner.class)
public class TalkWriteTest {

    private final AppHost host = new AppHost().withServer();
    private Db.Member me;

    @After
    public void tearDown() { host.close(); }

    @Test
    public void writerSavesTheTalkAndTheCoinTalkAndTheListShowsThem() {
        me = host.member("나", "M", "30");
        talk(host, me, "예전에 쓴 토크", 0);
        open(host);
        shown(host, 1);

        host.click(R.id.tab99);
        View page = page(TalkWrite2Fr.class);
        EditText text = page.findViewById(R.id.txt_contents);
        assertTrue(host.settleUntil(() -> text.getText().toString().equals("예전에 쓴 토크"), 10000));
        text.setText("오늘 저녁 같이 드실 분");
        ((CheckBox) page.findViewById(R.id.togNever)).setChecked(true);
        page.findViewById(R.id.bt_submit).performClick();
        host.waitFor(MainAc.class);
        assertEquals("토크가 등록되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("오늘 저녁 같이 드실 분"), shown(host, 1));
        synchronized (host.server.db) { assertEquals("Y", host.server.db.talkOf(me.sno, false).consul); }

        host.click(R.id.tab99);
        host.waitFor(TalkWrite2Multi.class);
        host.click(R.id.tab_1);
        page = page(TalkCoin2Fr.class);
        ((EditText) page.findViewById(R.id.txt_contents)).setText("코인 주시면 답해드려요");
        ((Spinner) page.findViewById(R.id.spn_age)).setSelection(10); // "15"
        page.findViewById(R.id.bt_submit).performClick();
        host.waitFor(MainAc.class);
        assertEquals("코인 주시면 답해드려요", shown(host, 2).get(0));
        assertEquals("15 코인", ((TextView) row(host, 0).findViewById(R.id.txtCoin)).getText().toString());
        synchronized (host.server.db) { assertEquals(15, host.server.db.talkOf(me.sno, true).coin); }
    }

    @Test
    public void writerRefusesTooShortOrLongTextAndShowsTheServersRefusal() {
        me = host.member("나", "M", "30");
        open(host);
        host.click(R.id.tab99);
        View page = page(TalkWrite2Fr.class);
        host.settle(500);
        EditText text = page.findViewById(R.id.txt_contents);
        text.setText("네");
        page.findViewById(R.id.bt_submit).performClick();
        assertEquals(host.top().getString(R.string.send_2), shadowOf(alert(host)).getMessage().toString());
        alert(host).dismiss();
        text.setText(new String(new char[151]).replace('\0', '가'));
        page.findViewById(R.id.bt_submit).performClick();
        assertTrue(shadowOf(alert(host)).getMessage().toString().startsWith(host.top().getString(R.string.info_150)));
        alert(host).dismiss();

        host.click(R.id.tab_1);
        page = page(TalkCoin2Fr.class);
        ((EditText) page.findViewById(R.id.txt_contents)).setText("  네  "); // long enough here, one letter to the server
        page.findViewById(R.id.bt_submit).performClick();
        AlertDialog fail = alert(host);
        assertEquals("내용은 2~150자로 입력해 주세요.", shadowOf(fail).getMessage().toString());
        assertEquals(host.top().getString(R.string.fail), shadowOf(fail).getTitle().toString());
        assertTrue(host.top() instanceof TalkWrite2Multi);
        synchronized (host.server.db) { assertNull(host.server.db.talkOf(me.sno, false)); assertNull(host.server.db.talkOf(me.sno, true)); }
    }

    @Test
    public void talkAndCoinTalkScreensOpenFromTheNoticeAndSave() {
        me = host.member("나", "M", "30");
        talk(host, me, "예전 토크", 0);
        talk(host, me, "예전 코인 토크", 20);
        Db.Notice notice = new Db.Notice("토크를 써 보세요", Talk2Write.class.getName(), "");
        synchronized (host.server.db) { host.server.db.notices.put("talk", notice); }
        MainAc main = open(host);
        shownNotice(host, main).performClick();
        Talk2Write talk = host.waitFor(Talk2Write.class);
        EditText text = talk.findViewById(R.id.txt_contents);
        assertTrue(host.settleUntil(() -> text.getText().toString().equals("예전 토크"), 10000));
        text.setText("새 토크");
        host.click(R.id.btnRight);
        host.waitFor(MainAc.class);
        assertEquals("새 토크", shown(host, 2).get(0));

        synchronized (host.server.db) { notice.linkUrl = Consul2Write.class.getName(); }
        host.click(R.id.tab_0);
        shownNotice(host, main).performClick();
        Consul2Write consul = host.waitFor(Consul2Write.class);
        Spinner coin = consul.findViewById(R.id.spn_age);
        assertTrue(host.settleUntil(() -> "20".equals(coin.getSelectedItem()), 10000));
        assertEquals("예전 코인 토크", ((EditText) consul.findViewById(R.id.txt_contents)).getText().toString());
        coin.setSelection(13); // "30"
        host.click(R.id.btnRight);
        host.waitFor(MainAc.class);
        assertEquals("코인 채팅글이 등록 되었습니다.", ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) { assertEquals(30, host.server.db.talkOf(me.sno, true).coin); }
    }

    @Test
    public void leavingTheCoinWriterWhileItSavesDoesNotCrash() {
        me = host.member("나", "M", "30");
        open(host);
        host.click(R.id.tab99);
        host.waitFor(TalkWrite2Multi.class);
        host.click(R.id.tab_1);
        View page = page(TalkCoin2Fr.class);
        ((EditText) page.findViewById(R.id.txt_contents)).setText("코인 주시면 답해드려요");
        synchronized (host.server.db) { // the server answers only after the writer is gone
            page.findViewById(R.id.bt_submit).performClick();
            host.top().finish();
            host.waitFor(MainAc.class);
        }
        host.settle(1000);
        assertTrue(host.top() instanceof MainAc);
        synchronized (host.server.db) { assertEquals("코인 주시면 답해드려요", host.server.db.talkOf(me.sno, true).memo); }
    }

    /** The view of the writer's page of this class, once the writer is on top. */
    private View page(Class<? extends Fragment> cls) { return page(host, cls); }

    static View page(AppHost host, Class<? extends Fragment> cls) {
        FragmentActivity writer = host.waitFor(TalkWrite2Multi.class);
        host.settle(300);
        for (Fragment f : writer.getSupportFragmentManager().getFragments()) if (cls.isInstance(f)) return f.getView();
        throw new AssertionError("no " + cls.getSimpleName());
    }
}

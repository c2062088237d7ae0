/*
 * Robolectric tests of the talks tab in MainAc against AppHost's in-process server. Each test
 * seeds the Db with members, talks, photos, notices or ads, opens the app, then reads what the
 * list or grid on top shows or what it sends to the server. The static helpers at the end seed the
 * Db under its lock and poll the UI with host.settleUntil, and other test classes call them with
 * their own host. The server state and the UI are checked together: Db fields are read under the
 * Db lock, and app values through App2Function.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewPager;
import kr.solderia.app.activi.Search2Ac;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.fragm.Fragment2AllList;
import kr.solderia.app.fragm.Fragment2AllListThum;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import server.ChatServer;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The talks tab: lists, grid, search, notice and banner, chat requests, deleting, location. */
@RunWith(RobolectricTestRunner.class)
public class TalkListTest {

    /**
     * Each test instance has its own host and server, which tearDown closes.
     */
    private final AppHost host = new AppHost().withServer();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The member of this device, made by host.member at the start of each test; later tests change
     * its uuid, position or points on the server.
     */
    private Db.Member me;

    @After
    public void tearDown() { host.close(); }

    // ------------------------------------------------------------------ jobs

    @Test
    public void tabsLoadPagesOfTheTalksMembersWrote() {
        me = host.member("나", "M", "30");
        // 0.01 degrees of latitude is about 1.1 km, so one member is about 1 km from me and the
        // other, 0.2 degrees away, about 22 km, outside the 20 km tab.
        Db.Member hee = other("영희", "F", 37.51), su = other("철수", "M", 37.70);
        // My position is set for the distance tabs, and popular 3 puts the second member first
        // when sorting by popularity.
        synchronized (host.server.db) { me.lat = 37.5; me.lng = 127.0; su.popular = 3; }
        List<String> heeTalks = new ArrayList<>();
        // 19 talks of one member and the other member's talk fill the first page of 20; my talk
        // has the highest sno, so it is the oldest and comes on the next page.
        for (int i = 0; i < 19; i++) heeTalks.add(talk(hee, "영희 " + i, 0).memo);
        talk(su, "철수 토크", 0);
        talk(me, "내 토크", 0);
        open();

        List<String> all = new ArrayList<>(heeTalks);
        all.add("철수 토크");
        assertEquals(all, shown(20));
        // Showing the last row makes the list load the next page, which brings the 21st talk.
        scrollToEnd();
        all.add("내 토크");
        assertEquals(all, shown(21));

        host.click(R.id.tab2); // 20 km: nearest first, 철수 is 22 km away
        List<String> near = new ArrayList<>(heeTalks);
        // At 0 km my own talk comes first, then the 19 talks about 1 km away, which makes 20.
        near.add(0, "내 토크");
        assertEquals(near, shown(20));
        host.click(R.id.tab4); // MY
        assertEquals(Arrays.asList("내 토크"), shown(1));
        host.click(R.id.tab0);
        // The men filter keeps only the two male members' talks, newest first.
        host.click(R.id.bot1); // men
        assertEquals(Arrays.asList("철수 토크", "내 토크"), shown(2));
        host.click(R.id.bot3); // popular first
        assertEquals("철수 토크", shown(20).get(0));
    }

    @Test
    public void expiredSessionLogsTheMemberOut() {
        me = host.member("나", "M", "30");
        talk(other("영희", "F", null), "안녕", 0);
        MainAc main = open();
        shown(1);
        // Giving the member another uuid and device on the server makes the next list request fail
        // its session check.
        synchronized (host.server.db) { me.uuid = "other-phone"; me.device = "other-phone"; }
        host.click(R.id.tab0);
        AlertDialog d = alert();
        assertFalse(shadowOf(d).isCancelable());
        // The dialog shows the server's AUTH_FAIL text unchanged and cannot be dismissed without
        // its button.
        assertEquals(ChatServer.AUTH_FAIL, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // Confirming logs the device out and closes MainAc.
        assertFalse(App2Function.checkLogin(app));
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    @Test
    public void photoGridShowsTalksWithPhotosAndOpensTheViewer() {
        me = host.member("나", "M", "30");
        Db.Member hee = other("영희", "F", null);
        Db.Talk pics = talk(hee, "사진 토크", 0);
        // The two photos fill slots 0 and 1 of the talk, so the viewer should list them in that
        // order.
        int p1 = photo(hee, pics, 0), p2 = photo(hee, pics, 1);
        talk(other("철수", "M", null), "글만 있는 토크", 0);
        open();
        shown(2);
        // imgView switches to the grid, which shows only talks with photos.
        host.click(R.id.imgView);
        assertEquals(Arrays.asList("사진 토크"), shown(1));
        AbsListView grid = host.top().findViewById(R.id.list);
        // Lays out the grid so that its first child exists before it is read.
        frame();
        grid.getChildAt(0).findViewById(R.id.imgFile).performClick();
        Photo2ViewPager viewer = host.waitFor(Photo2ViewPager.class);
        // Full-size photos are served under files/photo/ followed by the owner's sno.
        String dir = host.server.base() + "/files/photo/" + hee.sno + "/";
        assertEquals(Arrays.asList(dir + "p" + p1 + ".jpg", dir + "p" + p2 + ".jpg"),
                viewer.getIntent().getSerializableExtra("imgArray"));
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.photoPager)).getAdapter().getCount());
        viewer.finish();
        host.waitFor(MainAc.class);
        chat(0, "사진 예뻐요"); // the grid's own send box
        assertTrue(host.settleUntil(() -> "쪽지를 발송했습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The member starts with 10 points, as the refused send in the send-box test shows, and a
        // message costs one, giving 9.
        assertEquals(9, App2Function.getMemberInt(app, "user_point"));
    }

    @Test
    public void keywordSearchNeedsTwoCharactersAndFiltersTheList() {
        me = host.member("나", "M", "30");
        talk(other("영희", "F", null), "바다 보러 가요", 0);
        talk(other("철수", "M", null), "산이 좋아요", 0);
        MainAc main = open();
        shown(2);
        host.click(R.id.imgSearch);
        assertEquals(View.VISIBLE, main.findViewById(R.id.laySearch).getVisibility());
        EditText keyword = main.findViewById(R.id.edtKeyword);
        // Two characters with the trailing space, yet the search is refused, so the space does not
        // count toward the minimum.
        keyword.setText("바 ");
        host.click(R.id.btnSearch);
        assertEquals("검색어는 최소 2글자 이상 입력하셔야 합니다.", shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        keyword.setText("바다");
        host.click(R.id.btnSearch);
        assertEquals(Arrays.asList("바다 보러 가요"), shown(1));

        // the server may refuse search: the icon then shows its text instead of the bar
        host.server.searchAble = "검색은 프로필 등록 후 이용하실 수 있습니다.";
        keyword.setText("좋아");
        host.click(R.id.btnSearch);
        // The search itself still runs; only the icon shows the server's text in place of the bar.
        assertEquals(Arrays.asList("산이 좋아요"), shown(1));
        host.click(R.id.imgSearch);
        assertEquals(host.server.searchAble, shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void noticeAndBannerOpenWhatTheirLinksName() {
        me = host.member("나", "M", "30");
        other("영희", "F", null);
        // The notice links to a page served by the test server, with a title for the web screen.
        String web = host.server.base() + "/chat/web_g5_one.php?bo_table=terms&wr_id=4";
        Db.Notice notice = new Db.Notice("<b>새 소식</b>", web, "이용 안내");
        synchronized (host.server.db) {
            host.server.db.notices.put("talk", notice);
            host.server.db.ads.put("talk", new Db.Ad(host.server.base() + "/files/woman5.png", "https://ad.example/go?id=3", "#FFEEEE"));
        }
        MainAc main = open();
        // Waits until the bar is visible and has its click listener, which is set once the link
        // has arrived.
        View bar = shownNotice(host, main);
        // The notice's HTML is shown as plain text without its tags.
        assertEquals("새 소식", ((TextView) main.findViewById(R.id.txtNotice)).getText().toString());
        bar.performClick();
        Web2Contents page = host.waitFor(Web2Contents.class);
        assertEquals(web, page.getIntent().getStringExtra("goUrl"));
        assertEquals("이용 안내", page.getIntent().getStringExtra("goTitle"));
        page.finish();
        host.waitFor(MainAc.class);

        View ad = main.findViewById(R.id.layAD);
        // The banner is ready only once it has a click listener and its image has loaded.
        assertTrue(host.settleUntil(ad::hasOnClickListeners, 10000));
        ImageView adImage = main.findViewById(R.id.imgAD);
        assertTrue(host.settleUntil(() -> adImage.getDrawable() != null, 10000));
        ad.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The app appends usno and the member's sno to the banner's link before opening it.
        assertEquals("https://ad.example/go?id=3&usno=" + me.sno, view.getDataString());

        // a notice may name a screen of the app that nothing else opens
        synchronized (host.server.db) { notice.linkUrl = Search2Ac.class.getName(); }
        // Switching tabs reloads the notice, which now carries the class name as its link.
        host.click(R.id.tab_0);
        shownNotice(host, main).performClick();
        Search2Ac search = host.waitFor(Search2Ac.class);
        ListView users = search.findViewById(R.id.list);
        // Waits until the list of Search2Ac holds exactly one entry.
        assertTrue(host.settleUntil(() -> users.getAdapter() != null && users.getAdapter().getCount() == 1, 10000));
    }

    @Test
    public void adRowOfTheServerShowsAtItsPlaceAndOpensItsUrl() {
        me = host.member("나", "M", "30");
        Db.Member hee = other("영희", "F", null);
        talk(hee, "첫 토크", 0);
        talk(hee, "둘째 토크", 0);
        synchronized (host.server.db) {
            // A list ad at place 1 goes between the two talks, where its row has an empty memo.
            host.server.db.listAds.add(new Db.ListAd(1, host.server.base() + "/files/who.png", "<b>여름</b> 이벤트", "코인 두 배", "https://ad.example/list?id=7"));
        }
        open();
        assertEquals(Arrays.asList("첫 토크", "", "둘째 토크"), shown(3));
        View ad = row(1);
        // The ad row hides the talk part of the row layout.
        assertEquals(View.GONE, ad.findViewById(R.id.layTalk).getVisibility());
        // The ad title's HTML tags are dropped, leaving the plain text.
        assertEquals("여름 이벤트", ((TextView) ad.findViewById(R.id.txtAdTitle)).getText().toString());
        ad.findViewById(R.id.layAD).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://ad.example/list?id=7", view.getDataString());
    }

    @Test
    public void chatRequestsFromTalksSpendCoinsAndOfferCoinsWhenShort() {
        me = host.member("나", "M", "30");
        Db.Member hee = other("영희", "F", null), min = other("민지", "F", null);
        talk(hee, "같이 얘기해요", 0);
        // A coin value above 0 makes this a coin talk, which opens a different send box.
        talk(min, "코인 토크", 5);
        open();
        shown(2);

        chat(0, "안녕하세요");
        assertTrue(host.settleUntil(() -> "쪽지를 발송했습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(9, App2Function.getMemberInt(app, "user_point"));
        // The text last sent is kept in chat_talk under last_talk.
        assertEquals("안녕하세요", app.getSharedPreferences("chat_talk", 0).getString("last_talk", ""));

        Dialog box = chat(1, "코인 채팅 신청해요");
        assertEquals(app.getString(R.string.consul_talk), ((TextView) box.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(host.settleUntil(() -> "코인채팅을 신청했습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The request costs one point, 9 down to 8, while the server records the room with ispay 5
        // and me as the payer.
        assertEquals(8, App2Function.getMemberInt(app, "user_point"));
        synchronized (host.server.db) {
            Db.Room room = host.server.db.findRoom(me.sno, min.sno);
            assertEquals(5, room.ispay);
            assertEquals(me.sno, room.payer);
            // With no points left on the server, the next send ends in the offer to buy coins.
            me.point = 0;
        }

        chat(0, "한 번 더");
        AlertDialog noCoins = alert();
        assertEquals("보유 코인이 부족합니다.\n코인을 충전하시겠습니까?", shadowOf(noCoins).getMessage().toString());
        // Accepting the offer opens Coin2Buy.
        noCoins.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.waitFor(Coin2Buy.class);
    }

    @Test
    public void sendBoxRefusesEmptyOrLongTextAndShowsTheServersRefusal() {
        me = host.member("나", "M", "30");
        Db.Member hee = other("영희", "F", null);
        talk(hee, "같이 얘기해요", 0);
        open();
        shown(1);
        // Blank text is refused on the device with info_no_message.
        Dialog box = chat(0, "   ");
        assertEquals(app.getString(R.string.info_no_message), shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        ((EditText) box.findViewById(R.id.edtMessage)).setText(new String(new char[201]).replace('\0', '가'));
        box.findViewById(R.id.bt_right).performClick();
        assertTrue(shadowOf(alert()).getMessage().toString().startsWith(app.getString(R.string.info_200)));
        alert().dismiss();
        // No room exists yet, so neither refusal reached the server; blocking me then makes the
        // server refuse the next send.
        synchronized (host.server.db) { assertTrue(host.server.db.rooms.isEmpty()); hee.blocks.add(me.sno); }
        ((EditText) box.findViewById(R.id.edtMessage)).setText("안녕하세요");
        box.findViewById(R.id.bt_right).performClick();
        assertTrue(host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        assertEquals("상대 회원이 쪽지 수신을 거부하였습니다.", shadowOf(alert()).getMessage().toString());
        // After the server refuses, the box stays open and no point is spent, so the member still
        // has 10.
        assertTrue(box.isShowing());
        assertEquals(10, App2Function.getMemberInt(app, "user_point"));
    }

    @Test
    public void deletingOwnTalkRemovesItAndAFailedDeleteSaysSo() {
        me = host.member("나", "M", "30");
        Db.Talk mine = talk(me, "지울 토크", 0), coin = talk(me, "코인 토크", 3);
        talk(other("영희", "F", null), "영희 토크", 0);
        open();
        assertEquals(Arrays.asList("지울 토크", "코인 토크", "영희 토크"), shown(3));
        View row = row(0);
        // A member's own talk shows no chat button.
        assertEquals(View.GONE, row.findViewById(R.id.btnChat).getVisibility());
        row.findViewById(R.id.btnDel).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row disappears at once and the str_del_ok toast confirms the delete.
        assertEquals(Arrays.asList("코인 토크", "영희 토크"), shown(2));
        assertEquals(app.getString(R.string.str_del_ok), ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) {
            assertNull(host.server.db.talks.get(mine.sno));
            host.server.db.talks.remove(coin.sno); // gone already, e.g. deleted on another phone
        }
        row(0).findViewById(R.id.btnDel).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting a talk the server no longer has ends with the str_error alert.
        assertTrue(host.settleUntil(() -> app.getString(R.string.str_error).equals(shadowOf(alert()).getMessage().toString()), 10000));
    }

    @Test
    public void locationFixGoesToTheServerAndDistanceTabsOrderByIt() {
        me = host.member("나", "M", "30");
        // From latitude 37.5, the offsets of 0.30, 0.03 and 0.001 degrees are about 33 km, 3.3 km
        // and 0.1 km, which gives the talk texts.
        Db.Member far = other("멀리", "F", 37.80), mid = other("가까이", "F", 37.53), near = other("바로옆", "F", 37.501);
        talk(far, "30km", 0);
        talk(mid, "3km", 0);
        talk(near, "0.1km", 0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the app gets no position at the start.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        synchronized (host.server.db) { me.lat = 35.1; me.lng = 129.0; } // where the member was last time
        open();
        assertTrue(host.settleUntil(() -> "회원님의 위치정보를 사용할 수 없어 거리정보가 '?'로 표시되고 있습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // With no position the app clears the member's stored position on the server, so lat
        // becomes null.
        assertTrue(host.settleUntil(() -> { synchronized (host.server.db) { return me.lat == null; } }, 10000));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.click(R.id.tab99); // away and back: the tab asks for fixes again on resume
        host.waitFor(TalkWrite2Multi.class).finish();
        host.waitFor(MainAc.class);
        host.settle(300);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS position at 37.5, 127.0 is delivered to the tab that is listening
        // again.
        shadowOf(lm).simulateLocation(fix);
        // The position reaches the server once the member's lat is set again.
        assertTrue(host.settleUntil(() -> { synchronized (host.server.db) { return me.lat != null; } }, 10000));
        assertEquals(127.0, me.lng, 0);
        // At 5 km only the talks about 0.1 km and 3 km away remain, nearest first.
        host.click(R.id.tab3); // 5 km
        assertEquals(Arrays.asList("0.1km", "3km"), shown(2));
        host.click(R.id.tab1); // 100 km
        assertEquals(Arrays.asList("0.1km", "3km", "30km"), shown(3));
    }

    @Test
    public void pullingWhileOfflineStopsTheSpinnerOfListAndGrid() {
        me = host.member("나", "M", "30");
        talk(other("영희", "F", null), "안녕", 0);
        MainAc main = open();
        shown(1);
        host.click(R.id.imgView); // grid
        host.settle(500);
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // false means the spinner stopped after the refresh failed offline.
        assertFalse(pull(main, Fragment2AllListThum.class));
        // Going offline also raised an alert, which must be dismissed before the next step.
        alert().dismiss();
        host.click(R.id.imgView); // list
        // Switching back to the list tries to load again and raises the offline alert once more.
        alert().dismiss();
        assertFalse(pull(main, Fragment2AllList.class));
    }

    /** Pulls the list of the talks tab to refresh; true while its spinner still turns. */
    private boolean pull(MainAc main, Class<?> cls) {
        // MainAc's ll_fragment holds the talks tab, and that tab's child ll_fragment333 holds
        // either the list or the grid.
        Fragment all = main.getSupportFragmentManager().findFragmentById(R.id.ll_fragment);
        Fragment list = all.getChildFragmentManager().findFragmentById(R.id.ll_fragment333);
        assertEquals(cls, list.getClass());
        // The fragment itself is the refresh listener that host.pull triggers on its
        // swipe_container.
        return host.pull(list.getView().findViewById(R.id.swipe_container), (SwipeRefreshLayout.OnRefreshListener) list);
    }

    @Test
    public void leavingTheTabWhileItsRequestsWaitDoesNotCrash() throws Exception {
        me = host.member("나", "M", "30");
        talk(other("영희", "F", null), "안녕", 0);
        open();
        shown(1);
        host.settle(1500); // the banner has loaded
        try (ServerSocket hold = new ServerSocket(0)) { // takes requests, never answers
            // Requests made from now on go to the socket that never answers, so they stay pending.
            System.setProperty("solderia.server", "http://127.0.0.1:" + hold.getLocalPort());
            host.click(R.id.tab_3);
            host.click(R.id.tab_0); // the notice and the list wait
            host.click(R.id.tab_3);
            host.settle(300);
        }
        // Closing the socket fails the pending requests after their tabs are gone; the test passes
        // if nothing throws.
        host.settle(1500); // all of them fail now, on tabs that are gone
        // Points the app back at the test server for the rest of the test.
        System.setProperty("solderia.server", host.server.base());
    }

    // ------------------------------------------------------------------ helpers (also used by TalkWriteTest, PhotoAlbumTest)

    private Db.Member other(String name, String sex, Double lat) { return other(host, name, sex, lat); }
    private Db.Talk talk(Db.Member m, String memo, int coin) { return talk(host, m, memo, coin); }
    private MainAc open() { return open(host); }
    private List<String> shown(int n) { return shown(host, n); }
    private View row(int i) { return row(host, i); }
    private AlertDialog alert() { return alert(host); }

    /** Another member with a profile, at latitude lat on longitude 127 (null: position unknown). */
    static Db.Member other(AppHost host, String name, String sex, Double lat) {
        synchronized (host.server.db) {
            // Each member gets its own device key built from the name.
            Db.Member m = host.server.db.newMember("device-" + name);
            m.name = name; m.sex = sex; m.age = "25";
            // The longitude is always 127, so distances between these members depend only on the
            // latitude difference.
            if (lat != null) { m.lat = lat; m.lng = 127.0; }
            return m;
        }
    }

    /** A talk written a minute ago; each one a little earlier than the one before. */
    static Db.Talk talk(AppHost host, Db.Member m, String memo, int coin) {
        synchronized (host.server.db) {
            Db.Talk t = new Db.Talk();
            t.sno = host.server.db.next(); t.user = m.sno; t.memo = memo;
            t.coinTalk = coin > 0; t.coin = coin;
            // For example, sno 5 gives now minus 60000 minus 5000 ms, so a higher sno is older and
            // newest-first order matches the order of creation.
            t.wdate = t.udate = System.currentTimeMillis() - 60000 - 1000 * t.sno;
            host.server.db.talks.put(t.sno, t);
            return t;
        }
    }

    /** An approved photo of m, put in slot of talk t; returns its sno. */
    private int photo(Db.Member m, Db.Talk t, int slot) {
        synchronized (host.server.db) {
            Db.Photo p = new Db.Photo();
            p.sno = host.server.db.next(); p.user = m.sno; p.name = "p" + p.sno + ".jpg";
            // Both the full-size photo and its thumbnail reuse the bytes of woman5.png already
            // held in the Db's files.
            byte[] img = host.server.db.files.get("woman5.png");
            host.server.db.files.put("photo/" + m.sno + "/" + p.name, img);
            host.server.db.files.put("photo/" + m.sno + "/thum_" + p.name, img);
            host.server.db.photos.put(p.sno, p);
            // Recording the photo in the talk's slot is what puts the talk in the photo grid.
            t.photos[slot] = p.sno;
            return p.sno;
        }
    }

    static MainAc open(AppHost host) {
        host.launch();
        return host.waitFor(MainAc.class);
    }

    static List<String> memos(AppHost host) {
        AbsListView list = host.top().findViewById(R.id.list);
        List<String> l = new ArrayList<>();
        // An empty list is returned while the screen has no list or adapter yet, so polling can
        // start before the tab is ready.
        if (list == null || list.getAdapter() == null) return l;
        // Each item is read as a Talk2Item; an ad row gives an empty memo.
        for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(((Talk2Item) list.getAdapter().getItem(i)).getTalkMemo());
        return l;
    }

    /** The talks the list on top shows, once it shows n of them. */
    static List<String> shown(AppHost host, int n) {
        // When no n talks appear within 10 s, the current list is returned anyway, so the caller's
        // assertEquals shows what actually appeared.
        host.settleUntil(() -> memos(host).size() == n, 10000);
        // The extra 300 ms would let any late rows appear, so a list that grows past n is caught.
        host.settle(300);
        return memos(host);
    }

    /** Lets the window lay out, as a frame would. */
    static void frame() {
        // Runs the main looper for 100 ms, which lets pending layout and posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void scrollToEnd() {
        AbsListView list = host.top().findViewById(R.id.list);
        // Selecting the last row scrolls to the end, which triggers loading of the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        frame();
    }

    static View row(AppHost host, int i) {
        frame();
        AbsListView list = host.top().findViewById(R.id.list);
        // getChildAt counts only visible rows, so the first visible position is subtracted; for
        // example, row 5 with row 3 first on screen is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Taps the chat icon of row i, types the text and sends; returns the send box. */
    private Dialog chat(int i, String text) {
        row(i).findViewById(R.id.btnChat).performClick();
        // The click opened the send box, so it is the latest dialog.
        Dialog box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.edtMessage)).setText(text);
        box.findViewById(R.id.bt_right).performClick();
        // Gives the send request time to start before the caller checks the result.
        host.settle(300);
        return box;
    }

    /** The alert dialog showing now (waits for one). */
    static AlertDialog alert(AppHost host) {
        // If none appears within 10 s, this returns the latest alert anyway, which may be null or
        // hidden.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The notice bar, once the server's notice shows in it with its link. */
    static View shownNotice(AppHost host, MainAc main) {
        // The bar counts as shown only when it is visible and has its click listener, which comes
        // with the notice's link.
        assertTrue(host.settleUntil(() -> main.findViewById(R.id.layNotice).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.layNotice).hasOnClickListeners(), 10000));
        return main.findViewById(R.id.layNotice);
    }
}

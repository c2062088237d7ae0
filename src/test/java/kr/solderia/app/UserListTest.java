package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.tool.App2Function;
import server.ChatServer;
import server.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The users tab (Fragment2User with Fragment2UserList / Fragment2UserThum) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserListTest {

    AppHost host = new AppHost().withServer();
    Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void close() { host.close(); }

    Db.Member other(String name, String sex, Double lat, Double lng, int minutesAgo) {
        synchronized (host.server.db) {
            Db.Member m = host.server.db.newMember("");
            m.name = name; m.sex = sex; m.age = "25"; m.subject = name + " 소개";
            m.lat = lat; m.lng = lng; m.seen = System.currentTimeMillis() - minutesAgo * 60000L;
            return m;
        }
    }

    /** Gives the member an approved profile photo served under /files/photo/. */
    static String photo(AppHost host, Db.Member m) {
        synchronized (host.server.db) {
            Db.Photo p = new Db.Photo();
            p.sno = host.server.db.next(); p.user = m.sno; p.name = "p" + p.sno + ".png";
            host.server.db.photos.put(p.sno, p);
            m.photo = p.sno;
            byte[] png = host.server.db.files.get("woman5.png");
            host.server.db.files.put("photo/" + m.sno + "/" + p.name, png);
            host.server.db.files.put("photo/" + m.sno + "/thum_" + p.name, png);
            return host.server.base() + "/files/photo/" + m.sno + "/" + p.name;
        }
    }

    AbsListView openUsers() {
        host.launch();
        host.waitFor(MainAc.class);
        return openUsersTab();
    }

    AbsListView openUsersTab() {
        host.click(R.id.tab_1);
        return loaded();
    }

    AbsListView loaded() {
        host.settleUntil(() -> {
            AbsListView l = host.top().findViewById(R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        }, 10000);
        host.settle(300);
        return host.top().findViewById(R.id.list);
    }

    /** The first word of each row: the member's name. */
    static List<String> names(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String t = AppHost.text(list.getAdapter().getView(i, null, list));
            out.add(t.split("[ \n]")[0]);
        }
        return out;
    }

    static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    Fragment child() {
        Fragment user = ((MainAc) host.top()).getSupportFragmentManager().findFragmentById(R.id.ll_fragment);
        return user.getChildFragmentManager().findFragmentById(R.id.ll_fragment333);
    }

    /** What the SwipeRefreshLayout does on a pull: the child fragment reloads. */
    AbsListView refresh() {
        ((SwipeRefreshLayout.OnRefreshListener) child()).onRefresh();
        return loaded();
    }

    static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    static String alertText() {
        return String.valueOf(shadowOf(alert()).getMessage());
    }

    void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
    }

    /** Taps the chat bubble of a row, opening the send box. */
    Dialog noteBox(AbsListView list, int row) {
        list.getChildAt(row).findViewById(R.id.btnChat).performClick();
        host.settle(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    void send(Dialog box, String text) {
        ((EditText) box.findViewById(R.id.edtMessage)).setText(text);
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        box.findViewById(R.id.bt_right).performClick();
        host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
    }

    static String text(Dialog d) { return AppHost.text(d.getWindow().getDecorView()); }

    @Test
    public void fourTabsLoadPagesRefreshScrollAndKeepTheTab() {
        Db.Member me = host.member("철수", "M", "30");
        other("먼여자", "F", 37.4563, 126.7052, 1);
        other("가까운여자", "F", 37.5700, 126.9800, 60);
        other("먼남자", "M", 37.4563, 126.7052, 90);
        other("가까운남자", "M", 37.5700, 126.9800, 120);
        for (int i = 0; i < 20; i++) other("여" + i, "F", null, null, 200 + i);

        // A man first sees women by time (tab2); his first fix goes up through gps_update.php.
        AbsListView list = openUsers();
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(37.5665); loc.setLongitude(126.9780); loc.setTime(System.currentTimeMillis());
        shadowOf(locations()).simulateLocation(loc);
        host.settle(500);
        synchronized (host.server.db) { assertEquals(126.9780, me.lng, 1e-9); }
        assertTrue(host.top().findViewById(R.id.tab2).isSelected());
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(Arrays.asList("먼여자", "가까운여자", "여0"), names(list).subList(0, 3));

        // Scrolling to the end loads page 2, the last one.
        list.setSelection(19);
        AbsListView first = list;
        host.settleUntil(() -> first.getAdapter().getCount() > 20, 10000);
        assertEquals(22, list.getAdapter().getCount());

        // Pull to refresh starts again from page 1 with the distances now known.
        list = refresh();
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(AppHost.text(list.getChildAt(1)).contains("가까운여자 (여 25세)\n가까운여자 소개\n0.4Km"));

        host.click(R.id.tab0);
        assertEquals(Arrays.asList("가까운여자", "먼여자"), names(loaded()).subList(0, 2));
        host.click(R.id.tab3);
        assertEquals(Arrays.asList("먼남자", "가까운남자"), names(loaded()));
        host.click(R.id.tab1);
        assertEquals(Arrays.asList("가까운남자", "먼남자"), names(loaded()));

        // The chosen tab comes back when the users tab is built again.
        host.click(R.id.tab_0);
        host.click(R.id.tab_1);
        list = loaded();
        assertTrue(host.top().findViewById(R.id.tab1).isSelected());
        assertEquals(Arrays.asList("가까운남자", "먼남자"), names(list));
    }

    @Test
    public void gridShowsOnlyMembersWithPhotosAndTheChoiceIsKept() {
        Db.Member me = host.member("철수", "M", "30");
        other("사진없는", "F", null, null, 1);
        Db.Member withPhoto = other("사진있는", "F", null, null, 2);
        String url = photo(host, withPhoto);

        assertEquals(2, openUsers().getAdapter().getCount());
        host.click(R.id.imgView);
        AbsListView grid = loaded();
        assertTrue(grid instanceof GridView);
        assertEquals(Arrays.asList("사진있는"), names(grid));
        assertTrue(AppHost.text(grid.getChildAt(0)).contains("여 25세\n?Km"));
        assertEquals(R.drawable.view_grid, shadowOf(((ImageView) host.top().findViewById(R.id.imgView)).getDrawable()).getCreatedFromResId());

        // A cell's photo opens the viewer, and its chat button sends a note as a row's does.
        grid.getChildAt(0).findViewById(R.id.imgFile).performClick();
        assertEquals(url, host.waitFor(Photo2ViewAc.class).getIntent().getStringExtra("image_url"));
        host.top().finish();
        host.waitFor(MainAc.class);
        send(noteBox(grid, 0), "사진 멋져요");
        assertEquals("쪽지를 발송했습니다.", ShadowToast.getTextOfLatestToast());
        synchronized (host.server.db) { assertEquals(9, me.point); }

        // The second users tab reads the same choice.
        host.click(R.id.tab_2);
        assertTrue(loaded() instanceof GridView);
        host.click(R.id.imgView);
        assertTrue(loaded() instanceof ListView);
    }

    @Test
    public void keywordSearchFromTheSearchIconFiltersAndRefusesOneCharacter() {
        host.member("철수", "M", "30");
        other("영희", "F", null, null, 1);
        other("미영", "F", null, null, 2);
        other("수진", "F", null, null, 3);
        // While the talk list's search_able holds a message, the icon shows it instead of the bar.
        host.server.searchAble = "정회원만 검색할 수 있습니다.";
        openUsers();
        View bar = host.top().findViewById(R.id.laySearch);
        host.click(R.id.imgSearch);
        assertEquals("정회원만 검색할 수 있습니다.", alertText());
        confirm();
        assertEquals(View.GONE, bar.getVisibility());
        host.server.searchAble = "";
        host.click(R.id.tab_0);
        host.settle(1500);
        openUsersTab();

        bar = host.top().findViewById(R.id.laySearch);
        EditText keyword = host.top().findViewById(R.id.edtKeyword);
        host.click(R.id.imgSearch);
        assertEquals(View.VISIBLE, bar.getVisibility());

        keyword.setText(" 영 ");
        host.click(R.id.btnSearch);
        assertEquals("검색어는 최소 2글자 이상 입력하셔야 합니다.", alertText());
        confirm();
        assertEquals(3, loaded().getAdapter().getCount());

        keyword.setText("영희");
        host.click(R.id.btnSearch);
        assertEquals(Arrays.asList("영희"), names(loaded()));

        keyword.setText("없는사람");
        host.click(R.id.btnSearch);
        host.settleUntil(() -> host.top().findViewById(R.id.lay_info).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.lay_info).getVisibility());

        host.click(R.id.imgSearch);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void noteFromARowCostsACoinAndWithoutCoinsOffersCoinBuy() {
        Db.Member me = host.member("철수", "M", "30");
        Db.Member her = other("영희", "F", null, null, 1);
        AbsListView list = openUsers();

        Dialog box = noteBox(list, 0);
        assertTrue(text(box).contains("영희 (여 25세) ?Km"));
        assertTrue(text(box).contains("회원님의 보유 코인은 10 코인입니다."));
        send(box, "   ");
        assertEquals(ctx.getString(R.string.info_no_message), alertText());
        confirm();
        assertTrue(box.isShowing());

        send(box, "안녕하세요");
        assertEquals("쪽지를 발송했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(box.isShowing());
        synchronized (host.server.db) {
            assertEquals(9, me.point);
            assertEquals("안녕하세요", host.server.db.findRoom(me.sno, her.sno).messages.get(0).text);
        }
        assertEquals(9, App2Function.getMemberInt(ctx, "user_point"));

        // The next box keeps the note and shows the new balance; with no coins left the server says so.
        synchronized (host.server.db) { me.point = 0; }
        box = noteBox(list, 0);
        assertEquals("안녕하세요", ((EditText) box.findViewById(R.id.edtMessage)).getText().toString());
        assertTrue(text(box).contains("보유 코인은 9 코인"));
        send(box, "또 보내요");
        assertTrue(alertText().startsWith("보유 코인이 부족합니다."));
        confirm();
        host.waitFor(Coin2Buy.class);
        synchronized (host.server.db) { assertEquals(1, host.server.db.findRoom(me.sno, her.sno).messages.size()); }
    }

    @Test
    public void expiredSessionLogsTheMemberOut() {
        Db.Member me = host.member("철수", "M", "30");
        other("영희", "F", null, null, 1);
        openUsers();
        MainAc main = (MainAc) host.top();
        synchronized (host.server.db) { me.uuid = me.device = "다른기기"; }
        ShadowAlertDialog.reset();
        ((SwipeRefreshLayout.OnRefreshListener) child()).onRefresh();
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertFalse(shadowOf(alert()).isCancelable());
        assertEquals(ChatServer.AUTH_FAIL, alertText());
        confirm();
        assertEquals("", App2Function.getMember(ctx, "user_sno"));
        assertTrue(main.isFinishing() || main.isDestroyed());
    }

    @Test
    public void tappingAMemberPhotoShowsItFromImageUrl() {
        host.member("철수", "M", "30");
        String url = photo(host, other("영희", "F", null, null, 1));
        other("수진", "F", null, null, 2);
        AbsListView list = openUsers();

        list.getChildAt(1).findViewById(R.id.imgProfile).performClick();   // no photo: nothing opens
        host.settle(300);
        assertTrue(host.top() instanceof MainAc);
        list.getChildAt(0).findViewById(R.id.imgProfile).performClick();
        Photo2ViewAc viewer = host.waitFor(Photo2ViewAc.class);
        assertEquals(url, viewer.getIntent().getStringExtra("image_url"));
        ImageView img = viewer.findViewById(R.id.imgPhoto);
        assertTrue(host.settleUntil(() -> img.getDrawable() != null, 10000));
        img.performClick();
        host.waitFor(MainAc.class);
    }

    @Test
    public void noteRefusalsOver200AndFromTheServer() {
        Db.Member me = host.member("철수", "M", "30");
        Db.Member her = other("영희", "F", null, null, 1);
        AbsListView list = openUsers();
        Dialog box = noteBox(list, 0);
        char[] c = new char[201];
        Arrays.fill(c, '가');
        send(box, new String(c));
        assertEquals(ctx.getString(R.string.info_200) + " " + ctx.getString(R.string.now_length, "201"), alertText());
        confirm();

        synchronized (host.server.db) { her.blocks.add(me.sno); }
        send(box, "안녕하세요");
        assertEquals("상대 회원이 쪽지 수신을 거부하였습니다.", alertText());
        assertTrue(box.isShowing());
        synchronized (host.server.db) { assertEquals(10, me.point); }
        assertEquals(10, App2Function.getMemberInt(ctx, "user_point"));
    }

    @Test
    public void withoutLocationTheDistanceIsUnknownAndTheBannerOpensItsLink() {
        Db.Member me = host.member("철수", "M", "30");
        synchronized (host.server.db) {
            me.lat = 37.5; me.lng = 127.0;
            host.server.db.ads.put("user", new Db.Ad(host.server.base() + "/files/man5.png", "https://ad.example/go?x=1", "#112233"));
        }
        other("영희", "F", 37.5, 127.0, 1);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        AbsListView list = openUsers();
        assertEquals("회원님의 위치정보를 사용할 수 없어 거리정보가 '?'로 표시되고 있습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.settleUntil(() -> { synchronized (host.server.db) { return me.lat == null; } }, 10000));
        list = refresh();
        assertTrue(AppHost.text(list.getAdapter().getView(0, null, list)).endsWith("?Km"));

        assertTrue(host.settleUntil(() -> host.top().findViewById(R.id.layAD).hasOnClickListeners(), 10000));
        host.top().findViewById(R.id.layAD).performClick();
        host.settle(100);
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://ad.example/go?x=1&usno=" + me.sno, view.getDataString());
    }

    @Test
    public void leavingASubTabWhileItsListLoadsAndFails() throws Exception {
        host.member("철수", "M", "30");
        other("영희", "F", null, null, 1);
        openUsers();
        try (ServerSocket held = new ServerSocket(0)) {
            System.setProperty("solderia.server", "http://127.0.0.1:" + held.getLocalPort());
            ((SwipeRefreshLayout.OnRefreshListener) child()).onRefresh();
            host.click(R.id.tab3);   // replaces the list whose request still waits
        }
        ShadowToast.reset();
        host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        host.settle(500);
        assertEquals(ctx.getString(R.string.internet_nogood), ShadowToast.getTextOfLatestToast());
        System.setProperty("solderia.server", host.server.base());
    }
}

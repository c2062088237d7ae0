/*
 * Drives StartAc end to end against the in-process server that AppHost holds. The tests check what
 * a start stores on the device, which dialogs it raises and which screens it leaves on the
 * activity stack. Each test changes server fields or its Db, then launches and waits for the
 * outcome. Every read or write of the Db is synchronized on the Db object, since the server
 * answers on other threads. JUnit builds a new instance per test, so each test has its own server,
 * which close() stops afterwards.
 */
package kr.solderia.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kr.solderia.app.activi.Event2Popup;
import kr.solderia.app.activi.Notice2Web;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.DeviceUuid2Factory;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /**
     * A field initializer, so every test method gets a new host and server.
     */
    AppHost host = new AppHost().withServer();
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() { host.close(); }

    /**
     * Reads a member value the app has saved on the device, through App2Function.getMember.
     */
    String stored(String key) { return App2Function.getMember(app, key); }

    AlertDialog dialog() {
        // Polls for up to 10 s until the latest alert exists and is showing, and fails the test
        // otherwise.
        assertTrue(host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the app and waits for a dialog of this start, not one left from an earlier start. */
    StartAc launchToDialog() {
        // Clearing the shadow's latest dialog first means dialog() can only find a dialog raised
        // by this launch.
        ShadowAlertDialog.reset();
        StartAc start = (StartAc) host.launch();
        dialog();
        return start;
    }

    /**
     * String.valueOf turns a null message into the text "null", so a comparison reports a mismatch
     * instead of throwing.
     */
    static String message(AlertDialog d) { return String.valueOf(shadowOf(d).getMessage()); }

    /** Job 1: a new device gets a member record, stores URLs and member data, and events reach the main screen. */
    @Test
    public void newDeviceIsRegisteredAndKnownOnTheNextStart() {
        // The event is added before launch, so the start reply lists it and MainAc receives its
        // number in the event extra.
        synchronized (host.server.db) { host.server.db.events.add(new Db.Event("7", "봄맞이 이벤트", "<p>코인 2배</p>")); }
        host.launch();
        host.waitFor(Profile2Ac.class);
        Db.Member m;
        synchronized (host.server.db) {
            assertEquals(2, host.server.db.members.size()); // the operator and this device, though start ran twice
            // The record under FIRST_MEMBER_SNO is the one the start created for this device, as
            // the device check below shows.
            m = host.server.db.members.get(Db.FIRST_MEMBER_SNO);
        }
        assertEquals(new DeviceUuid2Factory(app).getDeviceUuid().toString(), m.device);
        assertEquals("" + m.sno, stored("user_sno"));
        assertEquals(m.uuid, stored("user_uuid"));
        assertEquals("Y", stored("user_push"));
        assertEquals(host.server.base(), App2Function.getServerUrl(app, "app1"));
        assertEquals(host.server.base(), App2Function.getServerUrl(app, "chat"));
        // The stack ends with MainAc, Event2Popup and Profile2Ac on top, so size minus 3 is MainAc
        // and size minus 2 is the popup.
        MainAc main = (MainAc) host.stack.get(host.stack.size() - 3).get();
        assertEquals(Arrays.asList("7"), main.getIntent().getStringArrayListExtra("event"));
        assertTrue(host.stack.get(host.stack.size() - 2).get() instanceof Event2Popup);

        // Changing the server record shows which fields the next start copies to the device for a
        // member it already knows.
        synchronized (host.server.db) { m.sex = "F"; m.auth = "Y"; m.name = "서버이름"; }
        host.launch();
        // Waits for the new sex value to arrive, which marks the second start's reply as handled.
        host.settleUntil(() -> stored("user_sex").equals("F"), 10000);
        assertEquals("Y", stored("user_auth"));
        assertEquals("", stored("user_name")); // a known member refreshes sex, auth, video and asset only
        // Still two members: the second start found this device and did not register it again.
        synchronized (host.server.db) { assertEquals(2, host.server.db.members.size()); }
    }

    /** Job 1 branches: the refusal closes; the update prompt's cancel goes on only with openApp "Y". */
    @Test
    public void refusalAndUpdatePrompt() {
        host.member("철수", "M", "30");
        // With a refuse message the server turns the start away; the dialog cannot be cancelled
        // and its only button closes StartAc.
        host.server.refuseMessage = "서버 점검 중입니다.";
        StartAc start = launchToDialog();
        AlertDialog d = dialog();
        assertEquals("서버 점검 중입니다.", message(d));
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertTrue(start.isDestroyed());

        host.server.refuseMessage = null;
        host.server.recentVersionCode = 2; // the app is version 1
        host.server.openApp = "N";
        start = launchToDialog();
        d = dialog();
        assertEquals(start.getString(R.string.info_update_title), String.valueOf(shadowOf(d).getTitle()));
        // With openApp N the update prompt's negative button closes the app outright, so nothing
        // is left on the stack.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertTrue(start.isDestroyed());
        assertTrue(host.stack.isEmpty());

        // The positive button opens the store address; the check reads the last intent that
        // host.outside recorded for it.
        host.server.storeUrl = "https://store.example/app";
        start = launchToDialog();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertEquals("https://store.example/app", host.outside.get(host.outside.size() - 1).getDataString());
        assertTrue(start.isDestroyed());

        // The version matches the app, yet updateMode F still raises the prompt, and with openApp
        // Y its cancel goes on to MainAc.
        host.server.recentVersionCode = 1;
        host.server.updateMode = "F";
        host.server.openApp = "Y";
        launchToDialog();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.waitFor(MainAc.class);
    }

    /** Job 2: the first start asks for the permissions and stores the pass; later starts skip it. */
    @Test
    public void firstRunPermissionsAreAskedOnce() {
        String[] used = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Before the first start none of the three permissions is granted.
        for (String p : used) assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(p));
        host.launch();
        host.waitFor(Profile2Ac.class);
        // After the first start reaches Profile2Ac, all three are granted and chat_permit holds
        // permit Y.
        for (String p : used) assertEquals(p, PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(p));
        assertEquals("Y", app.getSharedPreferences("chat_permit", Context.MODE_PRIVATE).getString("permit", ""));

        // The permissions are denied again before relaunching, so their staying denied shows that
        // the stored pass skipped the request.
        shadowOf(app).denyPermissions(used);
        host.launch();
        // Waits for Profile2Ac on top with four activities on the stack.
        host.settleUntil(() -> host.top() instanceof Profile2Ac && host.stack.size() == 4, 10000);
        assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.CAMERA));
    }

    /** Job 7: a push-opened start opens the notice, the event popup or the message dialog. */
    @Test
    public void pushOpenedStarts() throws Exception {
        host.member("영희", "F", "27");
        synchronized (host.server.db) { host.server.db.boards.put("notice/5", new Db.Board("점검 안내", "<p>새벽 2시 점검</p>")); }
        // The gcmSno 5 of a notice push matches the board key notice/5 seeded above.
        host.launch(new Intent(app, StartAc.class).putExtra("gcmGubun", "notice").putExtra("gcmSno", "5"));
        Notice2Web notice = host.waitFor(Notice2Web.class);
        String url = shadowOf((WebView) notice.findViewById(R.id.webView)).getLastLoadedUrl();
        // Fetches the address the WebView loaded from the test server and checks that the board's
        // title appears there as an h3 heading.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>점검 안내</h3>"));
        }

        host.launch(new Intent(app, StartAc.class).putExtra("gcmGubun", "event").putExtra("gcmSno", "9"));
        Event2Popup ev = host.waitFor(Event2Popup.class);
        assertEquals("9", ev.getIntent().getStringExtra("eventSno"));
        // An event popup opened by a push hides its btnNever button.
        assertEquals(View.GONE, ev.findViewById(R.id.btnNever).getVisibility());

        host.launch(new Intent(app, StartAc.class).putExtra("gcmGubun", "main").putExtra("gcmMessage", "오늘 밤 점검"));
        host.waitFor(MainAc.class);
        // A main push shows its gcmMessage in a dialog over MainAc that cannot be cancelled.
        AlertDialog d = dialog();
        assertEquals("오늘 밤 점검", message(d));
        assertFalse(shadowOf(d).isCancelable());
    }
}

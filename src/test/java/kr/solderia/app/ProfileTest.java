/*
 * Robolectric tests of the sign-up and profile-edit screen, run against a local test server that
 * each AppHost starts. Each test launches the real activities, fills the form by view id, presses
 * save, and then checks three things: the dialog or toast shown, the member values stored on the
 * device, and the member record in the server's Db. The fill, check and age helpers always act on
 * whatever activity is on top of the host's stack, so they must run while Profile2Ac is on top.
 * save() resets the dialog shadow before each click, so every call reads only its own answer.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.activi.Terms2Ac;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.DeviceUuid2Factory;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own host and
     * server; close() in the After hook releases them.
     */
    AppHost host = new AppHost().withServer();
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pastPermissions() {
        // commit() writes synchronously, so the permission flag is already stored when the test
        // launches the app.
        app.getSharedPreferences("chat_permit", Context.MODE_PRIVATE).edit().putString("permit", "Y").commit();
    }

    @After
    public void close() { host.close(); }

    /**
     * Launches with no member stored, waits for the profile screen, then settles 500 ms so its
     * setup is done before any field is filled.
     */
    Profile2Ac signUp() {
        host.launch();
        Profile2Ac p = host.waitFor(Profile2Ac.class);
        host.settle(500);
        return p;
    }

    /**
     * Looks the view up on the current top activity, so after a screen change the same id reaches
     * the new screen.
     */
    void fill(int id, String text) { ((EditText) host.top().findViewById(id)).setText(text); }

    void check(int id) { ((CheckBox) host.top().findViewById(id)).setChecked(true); }

    /**
     * Selects the spinner entry whose value equals the given text, for example "25".
     */
    void age(String age) { App2Function.selectValue((Spinner) host.top().findViewById(R.id.spn_age), age); }

    /** Clicks save and returns the message of the dialog it shows, or null. */
    String save() {
        // Without the reset, a dialog left from an earlier save would be read as this save's
        // answer.
        ShadowAlertDialog.reset();
        host.click(R.id.btnSave);
        // Waits up to 10 s for either outcome: an error dialog appears, or MainAc comes back on
        // top after a successful save.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || host.top() instanceof MainAc, 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog means the save passed every check.
        if (d == null) return null;
        // Dismissing it means the next save starts with no dialog showing.
        d.dismiss();
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Job 4: a logged-out start opens sign-up; saving creates and stores the profile; it then loads for edit with sex locked. */
    @Test
    public void signUpThenEditWithSexLocked() {
        Profile2Ac p = signUp();
        // The entry just below the top of the stack is MainAc, so sign-up was opened over the main
        // screen.
        assertSame(MainAc.class, host.stack.get(host.stack.size() - 2).get().getClass());
        // The consent section is shown only while there is no profile yet.
        assertEquals(View.VISIBLE, p.findViewById(R.id.layTerm).getVisibility());
        ((RadioButton) p.findViewById(R.id.radioSexF)).setChecked(true);
        // The padding spaces are trimmed before saving; the server record below expects "하늘".
        fill(R.id.edtName, "  하늘  ");
        fill(R.id.edtSubject, "반가워요");
        age("25");
        check(R.id.chkTerms); check(R.id.chkPrivacy); check(R.id.chkGps);
        assertNull(save());
        assertEquals(p.getString(R.string.join_ok), ShadowToast.getTextOfLatestToast());
        Db.Member m;
        // The server thread mutates the Db, so reads lock on it.
        synchronized (host.server.db) { m = host.server.db.member(App2Function.getMember(app, "user_sno")); }
        assertEquals("하늘|F|25|반가워요", m.name + "|" + m.sex + "|" + m.age + "|" + m.subject);
        assertEquals("하늘", App2Function.getMember(app, "user_name"));
        assertEquals("F", App2Function.getMember(app, "user_sex"));
        // A new member starts with the server's JOIN_POINT balance.
        assertEquals(server.ChatServer.JOIN_POINT, App2Function.getMemberInt(app, "user_point"));
        assertTrue(MainAc.flagLogin);

        host.click(R.id.imgProfile);
        p = host.waitFor(Profile2Ac.class);
        // The name field fills only once the member has loaded from the server, so a non-empty
        // name means the edit form is ready.
        host.settleUntil(() -> ((EditText) host.top().findViewById(R.id.edtName)).getText().length() > 0, 10000);
        assertEquals(View.VISIBLE, p.findViewById(R.id.layInfo).getVisibility());
        assertEquals("반가워요", ((EditText) p.findViewById(R.id.edtSubject)).getText().toString());
        assertEquals("25", ((Spinner) p.findViewById(R.id.spn_age)).getSelectedItem().toString());
        // Tapping the other sex leaves F checked and shows join_sex_old, so sex cannot change
        // after sign-up.
        p.findViewById(R.id.radioSexM).performClick();
        assertTrue(((RadioButton) p.findViewById(R.id.radioSexF)).isChecked());
        assertEquals(p.getString(R.string.join_sex_old), ShadowToast.getTextOfLatestToast());
        fill(R.id.edtSubject, "새 인사말이에요");
        assertNull(save());
        // m is the same Db.Member read earlier, so this sees the server's update in place: the
        // subject changed and the sex is still F.
        synchronized (host.server.db) { assertEquals("새 인사말이에요|F", m.subject + "|" + m.sex); }
    }

    /** Job 4 rules: each field and consent is checked in the code's order; the server's refusal shows its message. */
    @Test
    public void saveChecksInOrder() {
        // Another member already holds this name, so once every local check passes the server
        // refuses the duplicate.
        synchronized (host.server.db) { host.server.db.newMember("other").name = "하늘"; }
        Profile2Ac p = signUp();
        // With nothing filled in, the first check to fail is the name.
        assertEquals(p.getString(R.string.join_nick), save());
        // Trimmed to one character, this name fails the length check.
        fill(R.id.edtName, " 하 ");
        assertEquals(p.getString(R.string.join_215), save());
        // A 16-character name fails the same check, so the accepted range lies between these two
        // lengths.
        fill(R.id.edtName, "하늘하늘하늘하늘하늘하늘하늘하늘");
        assertEquals(p.getString(R.string.join_215), save());
        fill(R.id.edtName, "하늘");
        assertEquals(p.getString(R.string.join_age), save());
        age("70");
        // Trimmed to one character, the subject is refused.
        fill(R.id.edtSubject, " 안 ");
        assertEquals(p.getString(R.string.join_subject), save());
        fill(R.id.edtSubject, "안녕");
        assertEquals(p.getString(R.string.join_a_terms), save());
        check(R.id.chkTerms);
        assertEquals(p.getString(R.string.join_a_private), save());
        check(R.id.chkPrivacy);
        assertEquals(p.getString(R.string.join_a_gps), save());
        check(R.id.chkGps);
        // Every local check now passes, and the server's refusal text is shown exactly as the
        // server sent it.
        assertEquals("이미 사용중인 닉네임입니다.", save());
        // A refused save stores nothing on the device.
        assertEquals("", App2Function.getMember(app, "user_name"));
        fill(R.id.edtName, "바다");
        assertNull(save());
        synchronized (host.server.db) { assertEquals("70", host.server.db.member(App2Function.getMember(app, "user_sno")).age); }
    }

    /** Job 4 branches: a device that left lately is refused and the app closes; leaving without a profile asks first. */
    @Test
    public void refusedDeviceAndLeavingWithoutProfileCloseTheApp() {
        synchronized (host.server.db) {
            // Records this device's uuid as having left just now, so the server refuses a new
            // sign-up from it.
            host.server.db.leftDevices.put(new DeviceUuid2Factory(app).getDeviceUuid().toString(), System.currentTimeMillis());
        }
        signUp();
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("탈퇴 후"));
        // The dialog cannot be cancelled, so only its button dismisses it, and that button closes
        // the app.
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // An empty stack means every activity has finished.
        assertTrue(host.stack.isEmpty());

        // Clearing the list lets the second half sign up normally.
        synchronized (host.server.db) { host.server.db.leftDevices.clear(); }
        Profile2Ac p = signUp();
        // Going back with no profile saved asks for confirmation first.
        p.onBackPressed();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(p.getString(R.string.join_info), String.valueOf(shadowOf(d).getMessage()));
        // The negative button keeps the user on the profile screen.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertSame(p, host.top());
        p.onBackPressed();
        // Confirming with the positive button closes the whole app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertTrue(host.stack.isEmpty());
    }

    /** Job 5: the consent links open the terms screen on their tab; each tab loads its page from the server. */
    @Test
    public void termsTabsLoadTheirPages() throws Exception {
        signUp();
        // The privacy link opens the terms screen with tab_1 already selected.
        host.click(R.id.txtPrivacy);
        Terms2Ac t = host.waitFor(Terms2Ac.class);
        // The order starts from the tab the link opened, and titles[i] is the heading expected on
        // tabs[i].
        int[] tabs = {R.id.tab_1, R.id.tab_0, R.id.tab_2};
        String[] titles = {"개인정보 처리방침", "서비스 이용약관", "위치기반 서비스 이용약관"};
        for (int i = 0; i < 3; i++) {
            // On the first pass the link has already selected its tab, so there is no click.
            if (i > 0) host.click(tabs[i]);
            // Exactly one tab is selected: the current one.
            for (int tab : new int[]{R.id.tab_0, R.id.tab_1, R.id.tab_2})
                assertEquals(tab == tabs[i], t.findViewById(tab).isSelected());
            WebView web = t.getSupportFragmentManager().findFragmentById(R.id.ll_fragment222).getView().findViewById(R.id.webView);
            String url = shadowOf(web).getLastLoadedUrl();
            // The WebView does not render under Robolectric, so the test fetches the URL it was
            // told to load and checks for the page's h3 heading.
            try (InputStream in = new URL(url).openStream()) {
                assertTrue(url, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + titles[i] + "</h3>"));
            }
        }
    }
}

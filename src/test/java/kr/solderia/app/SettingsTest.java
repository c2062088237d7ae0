/*
 * Robolectric tests of the settings screen. One member is created when the test instance is built,
 * and openSettings() reaches Config2Ac through tab 4. toggle() clicks a switch and waits for the
 * toast that ends the save. server() and stored() each join the push, bell and vibration flags
 * into one string such as "YYN", so a single assert checks the server and the device together.
 * dialog() waits up to 10 s for a showing dialog and returns it.
 */
package kr.solderia.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import kr.solderia.app.activi.Config2Ac;
import kr.solderia.app.activi.Terms2Ac;
import kr.solderia.app.tool.App2Function;
import server.ChatServer;
import server.Db;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    AppHost host = new AppHost().withServer();
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Built with the instance, before any test runs, so both tests start with this member stored.
     */
    Db.Member me = host.member("설정맨", "M", "33");

    @After
    public void close() { host.close(); }

    Config2Ac openSettings() {
        host.attendedToday(me);
        host.launch();
        host.waitFor(MainAc.class);
        host.click(R.id.tab_4);
        host.settle(700);
        host.click(R.id.layConfig);
        return host.waitFor(Config2Ac.class);
    }

    boolean on(int id) { return ((CheckBox) host.top().findViewById(id)).isChecked(); }

    /** Clicks a switch and waits for the save's toast. */
    void toggle(int id) {
        // After the reset the toast text stays null until the next save reports.
        ShadowToast.reset();
        host.top().findViewById(id).performClick();
        // settleUntil's result is asserted, so a save that never answers fails here and does not
        // go on to later checks.
        assertTrue(host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
    }

    String server() {
        // Reads under the Db lock; for example push Y, bell Y, vib N gives "YYN".
        synchronized (host.server.db) { return me.push + me.bell + me.vib; }
    }

    String stored() {
        return App2Function.getMember(app, "user_push") + App2Function.getMember(app, "user_bell") + App2Function.getMember(app, "user_vib");
    }

    AlertDialog dialog() {
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 8: switches saved and redrawn, enter-to-send kept locally, version and terms open, withdrawal closes the app. */
    @Test
    public void switchesVersionTermsAndWithdrawal() {
        Config2Ac c = openSettings();
        // A new member starts with push, bell and vibration on and enter-to-send off.
        assertTrue(on(R.id.tog_push) && on(R.id.tog_bell) && on(R.id.tog_vib) && !on(R.id.togEnter));
        toggle(R.id.tog_vib);
        assertEquals(c.getString(R.string.config_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("YYN", server());
        assertEquals("YYN", stored());
        // Turning push off also turns bell and vibration off: "NNN".
        toggle(R.id.tog_push);
        assertEquals("NNN", server());
        assertFalse(on(R.id.tog_push) || on(R.id.tog_bell) || on(R.id.tog_vib));
        // Bell can be switched back on alone, leaving "NYN" with push still off.
        toggle(R.id.tog_bell);
        assertEquals("NYN", server());
        assertEquals("NYN", stored());
        assertTrue(on(R.id.tog_bell) && !on(R.id.tog_push));

        ShadowToast.reset();
        // Enter-to-send is stored only on the device: no toast appears, so no save took place.
        c.findViewById(R.id.togEnter).performClick();
        host.settle(300);
        assertEquals("Y", App2Function.getMember(app, "user_enter"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // The version button shows the app_ver text followed by " 1)".
        assertEquals(c.getString(R.string.app_ver) + " 1)", ((Button) c.findViewById(R.id.btnApp)).getText().toString());
        host.click(R.id.btnApp);
        assertEquals("market://details?id=kr.solderia.app", host.outside.get(host.outside.size() - 1).getDataString());
        host.click(R.id.btnTerm);
        Terms2Ac t = host.waitFor(Terms2Ac.class);
        // From settings, the terms screen opens on tab_0.
        assertTrue(t.findViewById(R.id.tab_0).isSelected());
        t.finish();
        host.waitFor(Config2Ac.class);

        host.click(R.id.btnOut);
        AlertDialog ask = dialog();
        assertEquals(c.getString(R.string.user_out_word), String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog that is neither the question nor a progress dialog; that dialog is
        // the result.
        host.settleUntil(() -> dialog() != ask && !(dialog() instanceof ProgressDialog), 10000);
        AlertDialog done = dialog();
        // The result dialog cannot be cancelled; the member is marked out on the server and
        // cleared on the device.
        assertFalse(shadowOf(done).isCancelable());
        synchronized (host.server.db) { assertTrue(me.out); }
        assertEquals("", App2Function.getMember(app, "user_sno"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        assertTrue(host.stack.isEmpty());
    }

    /** Job 8 error paths: no reply and the server's refusal change nothing stored; a refused withdrawal keeps the member. */
    @Test
    public void refusalsAndNoReplyKeepTheMember() throws Exception {
        Config2Ac c = openSettings();
        // A uuid that does not match makes the server refuse, so the bell switch changes nothing.
        App2Function.setMember(app, "user_uuid", "not-mine");
        c.findViewById(R.id.tog_bell).performClick();
        host.settle(1000);
        assertEquals("YYY", server());
        assertEquals("YYY", stored());

        host.click(R.id.btnOut);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused withdrawal shows the server's AUTH_FAIL text in a cancelable dialog and keeps
        // the member number.
        host.settleUntil(() -> ChatServer.AUTH_FAIL.equals(String.valueOf(shadowOf(dialog()).getMessage())), 10000);
        assertTrue(shadowOf(dialog()).isCancelable());
        assertEquals("" + me.sno, App2Function.getMember(app, "user_sno"));
        synchronized (host.server.db) { assertFalse(me.out); }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(300);
        // Closing that dialog leaves the settings screen on top.
        assertSame(c, host.top());

        // Takes a free port and closes the socket, so nothing listens there; pointing
        // solderia.server at it makes the next save fail to connect.
        try (ServerSocket s = new ServerSocket(0)) { System.setProperty("solderia.server", "http://127.0.0.1:" + s.getLocalPort()); }
        toggle(R.id.tog_vib);
        // A failed connection shows internet_nogood and leaves the stored flags unchanged.
        assertEquals(c.getString(R.string.internet_nogood), ShadowToast.getTextOfLatestToast());
        assertEquals("YYY", stored());
    }
}

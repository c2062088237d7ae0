/*
 * Robolectric tests of the launcher StartAc when the address in the solderia.server system
 * property gives no reply. The address is either a port that refuses connections or one that
 * accepts and never answers. The first test checks that the no-internet toast shows while the
 * splash layout stays on screen. The second presses back while the request waits and checks that
 * no toast comes later. Each test clears the property in finally, so later tests in the same JVM
 * are not sent to a dead port.
 */
package kr.solderia.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartAcTest {

    @Test
    public void launcherWithNoServerShowsSplashAndNoInternetToast() throws Exception {
        int closed;
        // Binding port 0 takes a free port from the system, and closing it at once leaves a port
        // that refuses connections, so the start request fails quickly instead of waiting.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("solderia.server", "http://127.0.0.1:" + closed);
        try {
            AppHost host = new AppHost();
            Activity ac = host.launch();
            assertTrue(ac instanceof StartAc);
            // Polls for up to 20 s until the failed request has shown a toast; the assertion fails
            // if none appears.
            assertTrue(host.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
            assertEquals(ac.getString(R.string.internet_nogood), ShadowToast.getTextOfLatestToast());
            assertEquals(StartAc.class, host.top().getClass());
            // A second inflation of the splash layout gives a reference view; it is a new
            // instance, so it is compared by class and text rather than by identity.
            View splash = LayoutInflater.from(ac).inflate(R.layout.start, null);
            View content = ((ViewGroup) ac.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(splash.getClass(), content.getClass());
            assertEquals(AppHost.text(splash), AppHost.text(content));
        } finally {
            System.clearProperty("solderia.server");
        }
    }

    /** Back on the splash while start.php is still pending: the late end of the request does nothing. */
    @Test
    public void backBeforeTheReplyLeavesNothingBehind() throws Exception {
        AppHost host = new AppHost();
        try (ServerSocket held = new ServerSocket(0)) {
            System.setProperty("solderia.server", "http://127.0.0.1:" + held.getLocalPort());
            // Back is pressed while the request to the held socket is still open, before any reply
            // can arrive.
            host.launch().onBackPressed();
            assertTrue(host.settleUntil(() -> host.stack.isEmpty(), 5000));
        } finally {
            System.clearProperty("solderia.server");
        }
        // The held socket is closed by now, so the pending request fails here; 2 s of settling
        // gives that failure time to show a toast if the finished screen still reacted to it.
        host.settle(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Sends the install-referrer broadcast to the app's own package with a referrer extra, then checks
 * that the logged-in member's refer field on the test server holds that exact string.
 */
package kr.solderia.app;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Db;

import static org.junit.Assert.assertEquals;

/** The install referrer broadcast (tool/ManyInstall2Receiver) reported with tool/Save2Referer. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    AppHost host = new AppHost().withServer();

    @After
    public void close() { host.close(); }

    @Test
    public void referrerReachesServerForMember() {
        Db.Member me = host.member("민지", "F", "25");
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=friend&utm_campaign=spring"));
        // The report reaches the server asynchronously, so the test polls the Db under its lock
        // for up to 10 s.
        host.settleUntil(() -> { synchronized (host.server.db) { return !me.refer.isEmpty(); } }, 10000);
        assertEquals("utm_source=friend&utm_campaign=spring", me.refer);
    }
}

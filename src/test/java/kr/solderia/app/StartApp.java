/*
 * Runs one start of the app against the in-process server and reports the screen it ends on.
 * Native graphics mode makes the saved PNG hold rendered pixels.
 */
package kr.solderia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the server replacement, points the app's addresses at it and
 * opens StartAc as the launcher does, then prints the screen the app settles on and saves its PNG
 * as target/start.png. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().withServer();
        try {
            host.launch();
            // settled: the same screen on top for 3 s (on a busy machine the start takes longer than a fixed wait)
            Object[] last = {null};
            long[] since = {System.currentTimeMillis()};
            // Each poll restarts the 3 s clock whenever another activity is on top, so it stops
            // once one screen has stayed for 3 s or when the start.millis limit, 30000 ms by
            // default, runs out.
            host.settleUntil(() -> {
                if (host.top() != last[0]) { last[0] = host.top(); since[0] = System.currentTimeMillis(); }
                return System.currentTimeMillis() - since[0] > 3000;
            }, Long.getLong("start.millis", 30000));
            System.out.println("== screen: " + host.top().getClass().getName());
            System.out.println(AppHost.text(host.screen()));
            host.savePng(new File("target/start.png"));
            System.out.println("== saved target/start.png");
        } finally {
            // close stops the server even when the launch or the PNG save throws.
            host.close();
        }
    }
}

/*
 * Robolectric test helper that acts as the system for the app's activities. launch and open push
 * controllers onto stack. settleUntil calls step repeatedly; each step runs the main looper in
 * line with wall time, opens the activities the app started, and records outside intents. It also
 * removes finished activities, resumes the one beneath with its result, and grants pending
 * permission requests. A test may call withServer, seeds data with member, drives the screens with
 * click, waitFor and pull, and must call close so the address property does not carry over to the
 * next test.
 */
package kr.solderia.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.DeviceUuid2Factory;
import server.ChatServer;
import server.Db;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts each activity the
 * app asks for, pauses the one below it, destroys finished ones and resumes the one that comes back,
 * and runs the main looper while the app's background tasks work. Nothing more.
 */
public class AppHost {

    /**
     * Controllers in the order they were opened; the last one is the top activity. Only open and
     * step change it.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Started intents the host does not open itself (other apps: ACTION_VIEW, camera, ...), in order. */
    public final List<Intent> outside = new ArrayList<>();

    /** The server replacement the app's addresses point at, or null. */
    public ChatServer server;

    public AppHost() {
        // FileProvider keeps each authority's folders for the life of the process, while each test
        // here gets folders of its own.
        try {
            // The field is private and static, so it is reached through reflection; if it cannot
            // be found the host fails at construction.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server replacement on a free port and points the app's addresses at it. */
    public AppHost withServer() {
        // Port 0 lets the system pick a free port; the address from base() then replaces the host
        // of every request through App2Http.serverUrl.
        server = ChatServer.start(0);
        System.setProperty("solderia.server", server.base());
        return this;
    }

    public void close() {
        // Clearing the property makes App2Http use the app's own addresses again, so a later test
        // without a server does not reach a stopped one.
        System.clearProperty("solderia.server");
        if (server != null) server.stop();
    }

    /**
     * A member who signed up on this device earlier: known to the server, stored in the app's
     * member data, past the first-run permission screen. launch() then opens the main screen.
     */
    public Db.Member member(String name, String sex, String age) {
        Context ctx = RuntimeEnvironment.getApplication();
        Db.Member m;
        // Requires withServer first, since server is dereferenced. The member is created and
        // filled under the lock on server.db, so other code that locks it never sees it
        // half-filled.
        synchronized (server.db) {
            // The member's uuid is the device UUID that DeviceUuid2Factory stores, so the app and
            // the server agree on this device.
            m = server.db.newMember(new DeviceUuid2Factory(ctx).getDeviceUuid().toString());
            m.name = name; m.sex = sex; m.age = age; m.subject = name + "입니다"; m.point = 10;
        }
        // Copies the server's values into the member preferences under the keys the app reads,
        // such as user_push for the push service.
        String[][] data = {{"user_sno", "" + m.sno}, {"user_uuid", m.uuid}, {"user_name", name},
                {"user_age", age}, {"user_sex", sex}, {"user_subject", m.subject}, {"user_push", m.push},
                {"user_bell", m.bell}, {"user_vib", m.vib}, {"user_video", m.video},
                {"user_asset_view", m.assetView}, {"user_auth", m.auth}};
        for (String[] kv : data) App2Function.setMember(ctx, kv[0], kv[1]);
        App2Function.setMemberInt(ctx, "user_point", m.point);
        // commit writes at once, so the flag is stored before the first activity starts.
        ctx.getSharedPreferences("chat_permit", Context.MODE_PRIVATE).edit().putString("permit", "Y").commit();
        return m;
    }

    /** Marks the member's attendance for today, so the More tab does not remind them to check in. */
    public void attendedToday(Db.Member m) {
        // Today's date as yyyy-MM-dd in the default time zone, added under the db lock.
        synchronized (server.db) { m.attended.add(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())); }
    }

    /** Runs the looper until the top activity is of this class. */
    public <T extends Activity> T waitFor(Class<T> cls) {
        // Allows up to 20 seconds. The check is repeated after the wait, so a timeout fails and
        // names the class that is actually on top.
        settleUntil(() -> cls.isInstance(top()), 20000);
        if (!cls.isInstance(top())) throw new AssertionError("expected " + cls.getSimpleName() + " on top, not " + top());
        return cls.cast(top());
    }

    /** Clicks the view with this id on the visible screen (the dialog if one shows) and settles. */
    public void click(int id) {
        // Looks in the visible dialog first and then in the top activity, so an id that is in both
        // resolves to the dialog's view.
        View v = screen().findViewById(id);
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + top());
        v.performClick();
        // 300 ms of settling lets click handlers, posted work and activity starts run before the
        // test looks again.
        settle(300);
    }

    public Activity launch(Intent intent) {
        open(intent);
        return top();
    }

    /** Starts StartAc as the launcher does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity top() {
        // Null when no activity is open.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the looper and follows started and finished activities until the condition holds. */
    public boolean settleUntil(java.util.function.BooleanSupplier done, long millis) {
        // With done null, the loop runs until the time is up and then returns true. Otherwise it
        // returns true as soon as done holds, and false on timeout. The check follows each step,
        // so at least one step always runs.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (done != null && done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return done == null;
            // The real sleep lets background threads, such as request tasks, make progress between
            // steps; an interruption ends the wait with false.
            try { Thread.sleep(25); } catch (InterruptedException e) { return false; }
        }
    }

    /** Pulls a list to refresh as the user does; true while its spinner still turns a second later. */
    public boolean pull(android.support.v4.widget.SwipeRefreshLayout swipe,
                        android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener list) {
        // Sets the spinner and calls the listener directly, as a swipe would; the list is expected
        // to clear refreshing when its load ends.
        swipe.setRefreshing(true);
        list.onRefresh();
        settleUntil(() -> !swipe.isRefreshing(), 1000);
        return swipe.isRefreshing();
    }

    /** Runs the looper for the given time. */
    public void settle(long millis) {
        settleUntil(null, millis);
    }

    /**
     * Wall-clock time of the previous step; each step moves the looper forward by the difference.
     */
    private long clock = System.currentTimeMillis();

    private void step() {
        // The looper's clock follows the real one, so the app's delayed work runs when it is due.
        long now = System.currentTimeMillis();
        // Example: if 40 ms passed since the last step, delayed work due within those 40 ms runs
        // now. Math.max keeps a clock that moved backwards from giving a negative duration.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity gives the latest first: open them in the order the app started them.
        List<Intent> started = new ArrayList<>();
        // Inserting at 0 reverses the order: A then B come out as B, A, and are opened as A, B, so
        // B ends up on top.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
        for (Intent next : started) {
            ComponentName c = next.getComponent();
            // Intents that name a class in this package are opened here. Intents with no
            // component, or for another package, go to outside and are not opened.
            if (c != null && c.getPackageName().equals(app.getPackageName())) open(next);
            else outside.add(next);
        }
        // Walks from the top down, so removing an entry leaves the indices still to be visited
        // valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> ac = stack.get(i);
            if (ac.get().isFinishing() || ac.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                // An activity the app already destroyed is only dropped; a finishing one is taken
                // through pause, stop and destroy.
                if (!ac.get().isDestroyed()) ac.pause().stop().destroy();
                // Only when the top activity finishes is the one beneath brought back; a finished
                // activity lower down is just removed.
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                    // Same order as on a device: restart, then the result, then resume, so
                    // onActivityResult runs before onResume.
                    below.restart();
                    deliverResult(below.get(), ac.get());
                    below.resume();
                }
            }
        }
        Activity top = top();
        if (top != null) {
            // The platform's permission dialog: the user allows what the app asks for.
            ShadowActivity.PermissionsRequest req = shadowOf(top).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request on later steps, and the
            // identity set makes sure each request is answered once.
            if (req != null && answered.add(req)) {
                shadowOf(app).grantPermissions(req.requestedPermissions);
                // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every permission
                // reads as granted.
                int[] granted = new int[req.requestedPermissions.length];
                top.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
            }
        }
        // A last idle runs the work posted by the lifecycle calls and the permission callback
        // above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Android does: a finished activity started for a result hands its result to its caller. */
    private static void deliverResult(Activity caller, Activity done) {
        try {
            // receiveResult finds the request code by matching the finished activity's intent
            // against the caller's recorded startActivityForResult calls.
            shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (NullPointerException e) {
            // "No intent matches": started with startActivity, so no result goes back
            if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches")) throw e;
        }
    }

    /**
     * Permission requests already answered, compared by identity, kept for the life of the host.
     */
    private final java.util.Set<Object> answered =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>());

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            // Expects an explicit intent; an intent without a component throws a
            // NullPointerException here.
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity below is paused and stopped before the new one is created, as on a
            // device; a finishing one is left for step to destroy.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            // setup takes the new activity through create, start, postCreate, resume and visible.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible dialog if one shows, else the top activity's window. */
    public View screen() {
        // The most recently created dialog; once it is dismissed, the activity's window is used
        // instead.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        // Skips views that are not visible and everything beneath them, so the result holds only
        // text a user could see.
        if (v.getVisibility() != View.VISIBLE) return;
        // Each non-empty TextView gives one line, in depth-first order; buttons and edit fields
        // count too, since they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Draws the top activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public void savePng(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // A fixed 1080x1920 frame, measured exactly, so the image does not depend on the emulated
        // display.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(bmp);
            // Centres the dialog by its own measured size; e.g. a 900x600 dialog is drawn at (90,
            // 660).
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        // Missing folders are created. The try-with-resources closes the file even if compression
        // fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

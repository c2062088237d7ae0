package kr.solderia.app.tool;

import android.content.Context;
import android.os.PowerManager;

public class WakeUpLock2Screen {
    /**
     * Each acquire() releases the lock still held here, then creates a new one in this field, so
     * release() frees the only lock held.
     */
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context, long timeout) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                context.getClass().getName());

        // A timeout of zero or less holds the lock until release() is called.
        if (timeout > 0) {
            wakeLock.acquire(timeout);
        } else {
            wakeLock.acquire();
        }
    }

    public static void acquire(Context context) {
        acquire(context, 0);
    }

    public static void release() {
        // Releasing a lock that is not held throws. This covers a missing acquire and an expired
        // timeout.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}

/*
 * Thin wrappers over android.util.Log: the one-argument forms use the fixed TAG, the two-argument
 * form takes the caller's tag.
 */
package kr.solderia.app.tool;

import android.util.Log;

public class App2Log {
    private static final String TAG = "jbseo";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

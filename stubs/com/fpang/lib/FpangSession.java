// Stand-in for an offerwall SDK session (plain stand-in: shows nothing, does nothing).
package com.fpang.lib;

import android.app.Activity;
import android.content.Context;

public class FpangSession {

    public static void init(Context context) {
    }

    public static void setDebug(boolean debug) {
    }

    public static void setUserId(String userId) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(String gender) {
    }

    public static void showAdsyncList(Activity activity, String title) {
    }
}

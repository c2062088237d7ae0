// Stand-in for an offerwall SDK session (plain stand-in: there are no ads here; its offer list is a plain dialog with no offers).
package com.fpang.lib;

import android.app.Activity;
import android.app.AlertDialog;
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
        new AlertDialog.Builder(activity).setTitle(title).setMessage("참여할 수 있는 광고가 없습니다.").setPositiveButton(android.R.string.ok, null).show();
    }
}

// Stand-in for an offerwall SDK session (plain stand-in: there are no ads here; its offer list is a plain dialog with no offers).
package com.tnkfactory.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class TnkSession {

    public static void setUserName(Context context, String userName) {
    }

    public static void showAdList(Activity activity, String title) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage("참여할 수 있는 광고가 없습니다.").setPositiveButton(android.R.string.ok, null).show();
    }
}

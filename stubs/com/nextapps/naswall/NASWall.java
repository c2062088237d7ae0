// Stand-in for an offerwall SDK (plain stand-in: there are no ads here; its offer list is a plain dialog with no offers).
package com.nextapps.naswall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class NASWall {

    public static void init(Context context, boolean testMode) {
    }

    public static void open(Activity activity, String userId) {
        new AlertDialog.Builder(activity).setTitle("NASWall").setMessage("참여할 수 있는 광고가 없습니다.").setPositiveButton(android.R.string.ok, null).show();
    }
}

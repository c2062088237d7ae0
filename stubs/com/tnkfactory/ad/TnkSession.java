// Stand-in for an offerwall SDK session (plain stand-in: shows nothing, does nothing).
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;

public class TnkSession {

    public static void setUserName(Context context, String userName) {
    }

    public static void showAdList(Activity activity, String title) {
    }
}

// Stand-in for an offerwall SDK (plain stand-in: shows nothing, does nothing).
package com.nextapps.naswall;

import android.app.Activity;
import android.content.Context;

public class NASWall {

    public static void init(Context context, boolean testMode) {
    }

    public static void open(Activity activity, String userId) {
    }
}

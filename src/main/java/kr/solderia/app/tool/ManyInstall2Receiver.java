/*
 * Passes the referrer extra of the install broadcast to the Save2Referer task; a broadcast without
 * the extra passes null on.
 */
package kr.solderia.app.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives com.android.vending.INSTALL_REFERRER and reports the referrer to the server.
 */
public class ManyInstall2Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        new Save2Referer(context).execute(referrer);
    }
}

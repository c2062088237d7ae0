// Stand-in for the base service of the phone's push service (that service is a host these machines
// lack). It keeps the two callbacks the app's own push service overrides, and deliverToken /
// deliverMessage, with which a test or host hands on a token or a message as the phone's service
// would: it finds the app's service declared for com.google.firebase.MESSAGING_EVENT in the
// manifest, creates it on the given context, calls the callback on the caller's thread and destroys it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The library calls onNewToken and onMessageReceived on a background thread of its own, not on
     * the caller's thread as here.
     */
    public static void deliverToken(Context context, String token) {
        FirebaseMessagingService service = create(context);
        service.onNewToken(token);
        service.onDestroy();
    }

    public static void deliverMessage(Context context, Map<String, String> data) {
        FirebaseMessagingService service = create(context);
        service.onMessageReceived(new RemoteMessage(data));
        service.onDestroy();
    }

    private static FirebaseMessagingService create(Context context) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("no service declared for " + ACTION);
        try {
            FirebaseMessagingService service = (FirebaseMessagingService)
                    Class.forName(found.get(0).serviceInfo.name).newInstance();
            service.attachBaseContext(context.getApplicationContext());
            service.onCreate();
            return service;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

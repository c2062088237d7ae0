/*
 * Handles push traffic in a fixed order. A new token is stored locally before it is uploaded. An
 * incoming chat message is first broadcast and counted, and is only then checked against the room
 * on screen. The member's user_push setting is checked last. Only after all these checks does
 * sendNotification build the tap intent, choose sound and vibration, post the notification and
 * wake the screen.
 */
package kr.solderia.app.tool;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.StartAc;

/**
 * Receives the push token and messages. A new token is kept in ah_firebase/regId, which StartAc
 * sends as gcm_id, and is sent with Save2FcmId.
 * A chat message (gcm_bang_sno set) is handed to the open room ("Msg") and to the room list
 * ("kr.solderia.app.view" with a chatmon: data URI), and the badge is fetched again. Every message
 * is shown as a notification that opens StartAc with its extras, unless the member switched push
 * off or the message's room is on screen (Chat/CURRENT_ACTIVE).
 */
public class FcmMessage2Service extends FirebaseMessagingService {

    /**
     * Process-wide counter used as both the notification id and the request code. It starts again
     * at 0 when the process is recreated.
     */
    private static int notifyId = 0;

    @Override
    public void onNewToken(String token) {
        // Stored with commit before the upload starts, so the local copy does not depend on the
        // upload succeeding.
        getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("regId", token).commit();
        new Save2FcmId(getApplicationContext()).execute(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // value maps a missing key to "", so a non-chat message has bangSno "" and skips the chat
        // branch.
        String bangSno = value(data, "gcm_bang_sno");

        // chat
        if (!bangSno.equals("")) {
            Intent msg = new Intent("Msg");
            msg.putExtra("gcm_bang_sno", bangSno);
            // The local broadcast reaches only receivers in this process; the sendBroadcast on the
            // next line goes to any receiver registered for that action.
            LocalBroadcastManager.getInstance(this).sendBroadcast(msg);

            sendBroadcast(new Intent("kr.solderia.app.view", Uri.parse("chatmon://" + bangSno)));

            // Get2Badge shows the count on MainAc's views, so it runs only while MainAc exists.
            if (MainAc.active) {
                new Get2Badge(getApplicationContext()).execute(App2Function.getMember(this, "user_sno"));
            }

            // The room on screen shows the message itself.
            if (getSharedPreferences("Chat", Context.MODE_PRIVATE).getString("CURRENT_ACTIVE", "0").equals(bangSno)) {
                // Returns before the push setting is checked and before any notification; the
                // broadcasts above have already gone out.
                return;
            }
        }

        // 메시지 알림 off
        if (!App2Function.getMember(this, "user_push").equals("Y")) {
            // Push off suppresses only the notification; the chat broadcasts and the badge refresh
            // have already run.
            return;
        }
        sendNotification(data, bangSno);
    }

    private void sendNotification(Map<String, String> data, String bangSno) {
        // NEW_TASK is needed because a service has no task of its own; CLEAR_TOP brings a running
        // StartAc forward and drops the activities above it.
        Intent intent = new Intent(this, StartAc.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("gcmGubun", value(data, "gcmGubun"));
        intent.putExtra("gcmMessage", value(data, "gcmMessage"));
        intent.putExtra("gcmSno", value(data, "gcmSno"));
        String title = getString(R.string.app_name);
        // Chat notifications also carry the sender in an INFO bundle and use the sender's name as
        // title; other messages keep the app name.
        if (!bangSno.equals("")) {
            Bundle info = new Bundle();
            info.putString("gcm_bang_sno", bangSno);
            info.putString("gcm_fuser_sno", value(data, "gcm_fuser_sno"));
            info.putString("gcm_fuser_name", value(data, "gcm_fuser_name"));
            intent.putExtra("INFO", info);
            title = value(data, "gcm_fuser_name");
        }

        // Each notification keeps its own request code, so a later one does not replace the extras
        // of an earlier one.
        notifyId++;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 벨소리, 진동
        boolean bell = App2Function.getMember(this, "user_bell").equals("Y");
        boolean vib = App2Function.getMember(this, "user_vib").equals("Y");
        // Lights are always set. For example, user_bell Y and user_vib N give DEFAULT_LIGHTS |
        // DEFAULT_SOUND here and the channel id push_YN below.
        int defaults = Notification.DEFAULT_LIGHTS;
        if (bell) defaults |= Notification.DEFAULT_SOUND;
        if (vib) defaults |= Notification.DEFAULT_VIBRATE;

        // From Android 8 the sound and vibration belong to the channel: one channel per pair.
        String channelId = "push_" + (bell ? "Y" : "N") + (vib ? "Y" : "N");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its sound or vibration, so
        // each settings pair needs its own id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // A new channel plays the default sound unless it is cleared here; on these versions
            // the channel, not setDefaults, decides the sound.
            if (!bell) channel.setSound(null, null);
            channel.enableVibration(vib);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon_bubble_red)
                .setContentTitle(title)
                .setContentText(value(data, "gcmMessage"))
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(pendingIntent);
        // A new id each time, so the notification appears next to earlier ones instead of
        // replacing them.
        notificationManager.notify(notifyId, builder.build());

        // 화면 켜기
        WakeUpLock2Screen.acquire(getApplicationContext(), 5000);
    }

    /**
     * Missing keys read as "", so callers can compare with equals and put extras without null
     * checks.
     */
    private static String value(Map<String, String> data, String key) {
        String v = data.get(key);
        return v == null ? "" : v;
    }
}

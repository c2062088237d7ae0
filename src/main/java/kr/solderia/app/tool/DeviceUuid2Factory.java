/*
 * Gives a UUID that stays the same for as long as the chat_device preferences are kept. The first
 * construction derives the value and stores it; later ones read it back.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A per-device UUID, made once (from ANDROID_ID where present, otherwise random) and kept in
 * SharedPreferences, so every call gives the same value.
 */
public class DeviceUuid2Factory {

    private static final String PREFS_FILE = "chat_device";
    private static final String PREFS_DEVICE_ID = "device_uuid";

    private final UUID uuid;

    public DeviceUuid2Factory(Context context) {
        // Locking on the class keeps two constructions from each deriving and storing a value at
        // the same time.
        synchronized (DeviceUuid2Factory.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The name-based UUID gives the same value for the same ANDROID_ID, so clearing
                // the preferences can rebuild it; only without an ANDROID_ID is the value random.
                uuid = (androidId != null && androidId.length() > 0)
                        ? UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")))
                        : UUID.randomUUID();
                // commit writes synchronously, so the value is stored before the lock is released.
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}

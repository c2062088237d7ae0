/*
 * Static helpers used across the screens: SharedPreferences wrappers for member data and server
 * base URLs, a connectivity check, a multipart POST over HttpURLConnection, toasts and device
 * lookups. Every preference write uses commit, so the value is on disk when the call returns.
 * Reads fall back to "" or 0 and never return null.
 */
package kr.solderia.app.tool;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.solderia.app.StartAc;

/**
 * Shared helpers. The member data and the server URLs (app1, app2, app3, image, chat) are kept in
 * two SharedPreferences files.
 */
public class App2Function {

    private static final String PREF_MEMBER = "chat_member";
    private static final String PREF_SERVER = "chat_server";

    /**
     * All member getters and setters go through this one file, so delMember clears every key they
     * wrote, including the user_sno and user_name that checkLogin reads.
     */
    private static SharedPreferences member(Context context) {
        return context.getSharedPreferences(PREF_MEMBER, Context.MODE_PRIVATE);
    }

    // member
    public static String getMember(Context context, String key) {
        // A missing key reads "", never null, so callers can call equals on the result directly.
        return member(context).getString(key, "");
    }

    public static void setMember(Context context, String key, String value) {
        member(context).edit().putString(key, value).commit();
    }

    /**
     * A missing int reads 0, the same as a stored 0.
     */
    public static int getMemberInt(Context context, String key) {
        return member(context).getInt(key, 0);
    }

    public static void setMemberInt(Context context, String key, int value) {
        member(context).edit().putInt(key, value).commit();
    }

    /**
     * Clears only the member file. Server URLs live in the other file and survive.
     */
    public static void delMember(Context context) {
        member(context).edit().clear().commit();
    }

    /** A member is known and has a profile: user_sno and user_name are both stored. */
    public static boolean checkLogin(Context context) {
        // Both must be non-empty; e.g. user_sno "12" with user_name "" returns false.
        return !getMember(context, "user_sno").equals("") && !getMember(context, "user_name").equals("");
    }

    // server
    public static String getServerUrl(Context context, String key) {
        // An unset key returns "", so a caller appending a path gets only the path, e.g.
        // "/chat/talk_get.php".
        return context.getSharedPreferences(PREF_SERVER, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setServerUrl(Context context, String key, String value) {
        context.getSharedPreferences(PREF_SERVER, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    // network
    public static boolean jbIsOnline(Context context) {
        // Reports only that a network is connected, not that the server is reachable. No active
        // network reads as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Posts a multipart entity and returns the reply body, or null on failure. */
    public static String multipost(String url, MultipartEntity entity) throws UnsupportedEncodingException {
        HttpURLConnection conn = null;
        try {
            // The url passes through App2Http.serverUrl before the connection is opened.
            conn = (HttpURLConnection) new URL(App2Http.serverUrl(url)).openConnection();
            // Waits up to 15 seconds to connect and 30 seconds on a read. A timeout is an
            // IOException, which returns null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Taken from the entity so the header carries the multipart boundary that writeTo uses
            // in the body.
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            OutputStream out = conn.getOutputStream();
            entity.writeTo(out);
            out.close();
            // getInputStream also throws an IOException on an HTTP error status, so that case
            // returns null as well.
            return App2Http.readBody(conn.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the successful return.
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean checkPlayService(Context context) {
        // True only for SUCCESS; any other status, such as an update being required, returns
        // false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    // toast
    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Same as Toast: both show a short toast, and only JBToastLong uses the long duration.
     */
    public static void JBToast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void JBToastLong(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
    }

    /** Selects the spinner item whose text equals value; nothing changes when none does. */
    public static void selectValue(Spinner spinner, String value) {
        // Compares each item's String.valueOf text, and the first match wins; e.g. items A, B, B
        // with value B select position 1.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /** The device phone number, or "" where the platform does not give it. */
    public static String jbPhone(Context context) {
        try {
            // getLine1Number may return null, which becomes "". A missing permission throws
            // SecurityException, which also gives "".
            String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The first Google account name, or "" where none is visible to the app. */
    public static String jbEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            // Only the first account is used; an empty array gives "".
            return accounts.length > 0 ? accounts[0].name : "";
        } catch (SecurityException e) {
            return "";
        }
    }

    /** Sets the launcher icon badge through the common BADGE_COUNT_UPDATE broadcast. */
    public static void updateIconBadge(Context context, int count) {
        // Sent as a plain broadcast, so a launcher that does not listen for this action ignores
        // it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Names StartAc as the target class, so the badge applies to the launcher entry for that
        // activity.
        intent.putExtra("badge_count_class_name", StartAc.class.getName());
        context.sendBroadcast(intent);
    }
}

/*
 * Background task that asks the chat server for the unread count and applies it on the main
 * thread. doInBackground posts the request and parses bcount, and returns null for any failure.
 * onPostExecute then updates MainAc.bag when it exists and passes the count on to
 * MainAc.updateMainBadge. A null result leaves both untouched.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import kr.solderia.app.MainAc;

/**
 * Fetches the unread count (bcount of chat/bang_list.php, page 1) for the user_sno given to
 * execute(), shows it on MainAc.bag (hidden at 0) and on the launcher icon.
 */
public class Get2Badge extends AsyncTask<String, String, Integer> {

    /**
     * Used off the main thread for member preference reads and the server address.
     */
    private Context context;

    public Get2Badge(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... args) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", "1");
        // execute must be given the user_sno as its first argument.
        params.put("user_sno", args[0]);
        params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
        params.put("view_friend", "");
        params.put("user_device", "A");
        params.put("user_app_code", "CM2");

        JSONObject json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_list.php", params);
        if (json == null) {
            return null;
        }
        try {
            String bcount = json.getString("bcount").trim();
            // A blank bcount counts as 0; e.g. " 3 " trims to 3, while "abc" throws and yields
            // null.
            return bcount.equals("") ? 0 : Integer.parseInt(bcount);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        // Null means the request or the parsing failed, so the count already shown is kept rather
        // than hidden.
        if (count == null) {
            return;
        }
        if (MainAc.bag != null) {
            if (count > 0) {
                MainAc.bag.setText(String.valueOf(count));
                MainAc.bag.show();
            } else {
                MainAc.bag.hide();
            }
        }
        // The count goes to updateMainBadge even when the badge view does not exist.
        MainAc.updateMainBadge(count);
    }
}

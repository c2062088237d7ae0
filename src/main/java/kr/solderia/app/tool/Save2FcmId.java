/*
 * Sends an ID string to a remote endpoint on a background thread, along with the device UUID and
 * fixed device and app codes. The JSONObject that App2Http.httpRequest returns is kept in a field.
 * The first argument to execute() is the ID.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class Save2FcmId extends AsyncTask<String, String, String> {

    private Context context;
    private JSONObject jsonObject;

    public Save2FcmId(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... args) {

        String strURL = "https://app.sample-chat.example/chat/fcm_id_save.php";

        HashMap<String, String> params = new HashMap<>();
        // execute() must be given at least one argument, or this throws
        // ArrayIndexOutOfBoundsException.
        params.put("fcm_id", args[0]);
        // The UUID comes from the constructor's context and is read on the worker thread when the
        // request is built.
        params.put("user_uuid", new DeviceUuid2Factory(context).getDeviceUuid().toString());
        params.put("user_device", "A");
        params.put("user_app_code", "CM2");

        //json string으로 받기
        this.jsonObject = App2Http.httpRequest(strURL, params);

        // Because null is returned, onPostExecute always receives null.
        return null;
    }

    @Override
    protected void onPostExecute(String temp) {
    }

}

/*
 * Sends a referrer string to a remote endpoint on a background thread, along with the saved member
 * sno and uuid and fixed device and app codes. The JSONObject that App2Http.httpRequest returns is
 * kept in a field. The first argument to execute() is the referrer.
 */
package kr.solderia.app.tool;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class Save2Referer extends AsyncTask<String, String, String> {

    private Context context;
    private JSONObject jsonObject;

    public Save2Referer(Context context) {
        this.context = context;
    }

    /**
     * The ManyInstall2Receiver argument is not stored, so this constructor acts the same as the
     * single-argument one.
     */
    public Save2Referer(ManyInstall2Receiver manyInstall2Receiver, Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... args) {

        String strURL = "https://app.sample-chat.example/chat/install_save.php";

        HashMap<String, String> params = new HashMap<>();
        // execute() must be given at least one argument, or this throws
        // ArrayIndexOutOfBoundsException.
        params.put("refer", args[0]);
        // user_sno and user_uuid come from saved member data. They are read through the context
        // that each constructor takes.
        params.put("user_sno", App2Function.getMember(context, "user_sno"));
        params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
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

/*
 * Runs the launch screen: it reads push extras from the starting intent, checks for Google Play
 * services and reads the installed version code, then posts device and member details to a start
 * endpoint on a background task. The reply is parsed into fields of this activity, and on the UI
 * thread those fields choose the next step: a closing notice when the server reports failure, an
 * update prompt, or a hand-off to the permission screen or the main screen. Server addresses and
 * member data from the reply are saved, and event numbers are forwarded, before leaving.
 */
package kr.solderia.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.HashMap;

import kr.solderia.app.activi.Permission2Check;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.DeviceUuid2Factory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartAc extends AppCompatActivity {

    /**
     * Static reference to the current instance, set in onCreate before the task starts; the task
     * and both dialogs use it as their Context.
     */
    public static Context context;
    // 구글플레이 설치된 경우만....
    private Boolean isGooglePlay;
    /**
     * Filled from the reply in doInBackground and read in onPostExecute; AsyncTask runs those two
     * calls in that order. If a key is missing, the JSONException stops parsing there and the
     * later fields keep their earlier values, e.g. a reply without success leaves it at 0 and the
     * failure dialog shows.
     */
    private int success;
    private int recent_version_code;
    private String message;
    private JSONObject json;
    /**
     * Start empty rather than null so equals and contains in onPostExecute still work when parsing
     * stops before these keys.
     */
    private String openApp = "";
    private String storeUrl = "";
    private String updateMess = "";
    private String updateMode = "";
    private String today_talk = "";
    /**
     * Stays null if the package lookup fails; both readers check for null, and then version 0 is
     * sent and no version comparison is made.
     */
    private PackageInfo pi = null;
    /**
     * Filled in onPostExecute from the reply's event array and passed on to the main screen as a
     * string-list extra.
     */
    private ArrayList<String> eventSno; // 메시지의 이벤트 번호
    /**
     * Push details from the launch intent; onCreate turns missing ones into empty strings and they
     * reach the main screen unchanged.
     */
    private String gcmGubun;
    private String gcmMessage;
    private String gcmSno;
    private Bundle bundle;
    /**
     * Kept so onDestroy can cancel the request.
     */
    private UpdateCheck updateCheck;



    @Override
    @SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start);

        // The status bar colour call exists only from Lollipop; the flag lets the window draw the
        // bar background so the colour shows.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#d03958"));
        }

        // Must be set before the task starts, since doInBackground and the dialogs read this
        // static field.
        context = this;

        eventSno = new ArrayList<String>();
        Intent intent = getIntent();
        bundle = intent.getBundleExtra("INFO");
        gcmGubun = intent.getStringExtra("gcmGubun");
        gcmMessage = intent.getStringExtra("gcmMessage");
        gcmSno = intent.getStringExtra("gcmSno");
        // Missing extras become empty strings, so the main screen always receives a string for
        // each key rather than null.
        if(gcmGubun==null) { gcmGubun=""; }
        if(gcmMessage==null) { gcmMessage=""; }
        if(gcmSno==null) { gcmSno=""; }

        // 구글 플레이 서비스가 설치되었는지 체크하는 부분
        if (!checkPlayServices()) {
            isGooglePlay = false;
            App2Log.d("jbseo", "Not found Google play service....");
        } else {
            isGooglePlay = true;
        }

        // 버전 정보...
        try {
            // Flags 0 asks only for basic package info; versionCode is the only part used.
            this.pi = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Started last, after pi is set, because doInBackground reads pi for the version it sends.
        updateCheck = new UpdateCheck();
        updateCheck.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply that comes after this screen is gone opens nothing.
        updateCheck.cancel(false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UpdateCheck class
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////


    private class UpdateCheck extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            // The push registration id saved under that preference file; an empty string is sent
            // when none has been saved.
            String regId = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", "");

            String model = "";
            int version = 0;

            try {
                // Fields are joined with '|', but MODEL and DEVICE sit side by side with no
                // separator, so model X1 on device y gives X1y in that slot.
                model = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.PRODUCT + "|" + Build.MODEL + Build.DEVICE + "|" + Build.VERSION.RELEASE;
                if(StartAc.this.pi != null) { version = StartAc.this.pi.versionCode; }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Request body: device and member identifiers plus fixed platform and app codes; the
            // stored user_sno is sent as is, and onPostExecute treats an empty stored value as no
            // saved member.
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("gcm_id"       , regId);
            hashMap.put("android_id", (new DeviceUuid2Factory(context)).getDeviceUuid().toString());
            hashMap.put("user_model"    , model);
            hashMap.put("user_ver"      , Integer.toString(version));
            hashMap.put("user_device"   , "A");
            hashMap.put("user_sno"      , App2Function.getMember(context, "user_sno"));
            hashMap.put("user_app_code" , "CM2");

            // Runs on the worker thread; onPostExecute treats a null result as a network failure
            // and only shows a toast.
            json = App2Http.httpRequest("https://start.example/chat/start.php", hashMap);

            // update process..
            if (json != null) {
                try {
                    success             = json.getInt("success");
                    message             = json.getString("message");
                    recent_version_code = json.getInt("recent_version_code");
                    openApp             = json.getString("openApp");
                    storeUrl            = json.getString("storeUrl");
                    updateMess          = json.getString("updateMess");
                    updateMode          = json.getString("updateMode");
                    today_talk          = json.getString("today_talk");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result is unused; onPostExecute reads the fields set above instead.
            return null;
        }

        protected void onPostExecute(String result) {
            // Returning here leaves the launch screen open with only the toast.
            if(json == null) {
                App2Function.Toast(StartAc.this, getString(R.string.internet_nogood));
                return;
            }

            // 서버가 실패를 알린 경우 안내 후 종료
            if (success == 0) {
                // Not cancelable, so the only way out is the confirm button, which closes this
                // activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alertDialogBuilder.setTitle(R.string.infor);
                alertDialogBuilder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                finish();
                            }
                        });

                alertDialogBuilder.show();
                return;
            }
            else {
                // Each block below has its own try, so a missing server or user key skips the rest
                // of that block while the event list and the update check still run.
                try {
                    // 서버 경로...
                    JSONObject server = json.getJSONObject("server");
                    App2Function.setServerUrl(context, "app1" , server.getString("app1"));
                    App2Function.setServerUrl(context, "app2" , server.getString("app2"));
                    App2Function.setServerUrl(context, "app3" , server.getString("app3"));
                    App2Function.setServerUrl(context, "image", server.getString("image"));
                    App2Function.setServerUrl(context, "chat" , server.getString("chat"));

                    // 사용자의 기본 정보 체크
                    JSONObject user = json.getJSONObject("user");

                    // 저장된 사용자 정보가 없으면 전체 저장, 있으면 일부만 갱신
                    if(App2Function.getMember(context, "user_sno").equals("")) {
                        App2Function.setMember(context, "user_sno"       , user.getString("user_sno"));
                        App2Function.setMember(context, "user_uuid"      , user.getString("user_uuid"));
                        App2Function.setMember(context, "user_name"      , user.getString("user_name"));
                        App2Function.setMember(context, "user_age"       , user.getString("user_age"));
                        App2Function.setMember(context, "user_sex"       , user.getString("user_sex"));
                        App2Function.setMember(context, "user_subject"   , user.getString("user_subject"));
                        App2Function.setMember(context, "user_push"      , user.getString("user_push"));          // 메시지 알림
                        App2Function.setMember(context, "user_bell"      , user.getString("user_bell"));          // 벨소리
                        App2Function.setMember(context, "user_vib"       , user.getString("user_vib"));           // 진동
                        App2Function.setMember(context, "user_video"     , user.getString("user_video"));         // 영상 채팅 허용여부
                        App2Function.setMember(context, "user_asset_view", user.getString("user_asset_view"));

                        // Point is the only value saved as an int, through its own setter.
                        App2Function.setMemberInt(context, "user_point", user.getInt("user_point"));
                        App2Function.setMember(context, "user_auth" , user.getString("user_auth"));
                    }
                    else {
                        // On a later launch only sex, auth, video and asset-view values are
                        // refreshed; name, age, alert settings and point keep their saved values.
                        App2Function.setMember(context, "user_sex"       , user.getString("user_sex"));
                        App2Function.setMember(context, "user_auth"      , user.getString("user_auth"));
                        App2Function.setMember(context, "user_video"     , user.getString("user_video"));           // 영상 채팅 허용여부
                        App2Function.setMember(context, "user_asset_view", user.getString("user_asset_view"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 이벤트 고유번호 담기
                try {
                    // If the reply has no event array or an element lacks sno, the list keeps the
                    // numbers added before the failure and startup continues.
                    JSONArray eventArray = json.getJSONArray("event");
                    for (int i = 0; i < eventArray.length(); i++) {
                        JSONObject event = eventArray.getJSONObject(i);
                        String sno = event.getString("sno");
                        eventSno.add(sno);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 업데이트가 필요한 경우 이동
                Boolean update = false;
                // Mode F forces the prompt whatever the version; otherwise it shows only when the
                // server's recent_version_code is higher, e.g. 12 against an installed 11, and
                // never when pi is null.
                if(updateMode.equals("F")) {
                    update = true;
                }
                else {
                    if(StartAc.this.pi != null) {
                        if(recent_version_code > StartAc.this.pi.versionCode) { update = true; }
                        else { update = false; }
                    }
                }

                // 업데이트 해야 되는 경우 업데이트 창..
                if(update == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle(R.string.info_update_title);
                    // updateMess is rendered as HTML.
                    builder.setMessage(Html.fromHtml(updateMess));
                    // Not cancelable, so back cannot close the prompt and leave the splash waiting.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // storeUrl is used only when it contains a market or http(s) scheme;
                            // anything else, including empty, falls back to this app's own store
                            // page by package name.
                            if( storeUrl.contains("market://") || storeUrl.contains("http://") || storeUrl.contains("https://") ) {
                                intent.setData(Uri.parse(storeUrl));
                            }
                            else {
                                intent.setData(Uri.parse("market://details?id="+getPackageName()));
                            }
                            startActivity(intent);
                            // The launch screen closes once the store has been opened.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            // openApp Y lets the user skip the update and go on; any other value
                            // closes this activity.
                            if(openApp.equals("Y")) { GoMain(); } else { finish(); }
                        }
                    });

                    // 다이얼로그 생성
                    builder.show();
                }
                else {
                    GoMain();
                }
            }
        }
    }

    // 최초 방문의 경우 권한 설정하는 페이지로 이동
    private void GoMain() {
        // Any permit value other than Y, including none saved, sends the user to the permission
        // screen first.
        SharedPreferences pref = getSharedPreferences("chat_permit", MODE_PRIVATE);
        String  permit = pref.getString("permit", "");

        if (!permit.equals("Y")) {
            Intent intent = new Intent(this, Permission2Check.class);
            startActivity(intent);
            finish();
        }
        else {
            GoMainActivity();
        }
    }

    // 메인으로 이동
    private void GoMainActivity() {
        Intent intent = new Intent(this, MainAc.class);
        // Hands over the event numbers, push details and today_talk gathered above.
        intent.putStringArrayListExtra("event", eventSno);
        intent.putExtra("gcmSno", gcmSno);
        intent.putExtra("gcmGubun", gcmGubun);
        intent.putExtra("gcmMessage", gcmMessage);
        intent.putExtra("today_talk", today_talk);
        startActivity(intent);
        finish();
        // Swaps the default transition for a fade, called right after startActivity and finish.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Google Play Service가 설치된것인지 체크하는 부분
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; a recoverable error only shows a toast, any
        // other also closes this activity.
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.info_google_alarm, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.info_push, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
            return false;
        }

        return true;
    }
}

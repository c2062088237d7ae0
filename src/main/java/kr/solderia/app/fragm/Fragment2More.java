/*
 * Shows a menu screen with the signed-in user's profile summary, rows that open other screens and
 * a server-driven ad banner. Each onResume calls refresh, which fetches the profile through
 * HttpInfo, and arms a one-shot Timer that starts ADloader a second later; onPause cancels that
 * timer. Row taps all go to onClick, where several rows first check flagLogin, which onCreate sets
 * once. The three AsyncTask inner classes share the context, progressDialog, json and success
 * fields, and each checks isAdded after its request before touching views.
 */
package kr.solderia.app.fragm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.solderia.app.R;
import kr.solderia.app.activi.Cash2Info;
import kr.solderia.app.activi.Chat2Ac;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Config2Ac;
import kr.solderia.app.activi.Customer2Center;
import kr.solderia.app.activi.Gifticon2Ac;
import kr.solderia.app.activi.Block2Ac;
import kr.solderia.app.activi.Notice2Web;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2More extends Fragment implements View.OnClickListener{
    /**
     * Set in onCreateView from getActivity(); refresh, loginPop and the AsyncTasks read it, so it
     * is null until the view has been created.
     */
    public Context context;
    private ImageView user_photo, imgAD;
    private TextView txtName, txtAge;
    private RelativeLayout layPhone, laySingo, layYouth;
    private LinearLayout layAD;

    /**
     * Sent as the ad_page parameter so the banner endpoint can choose an ad for this screen.
     */
    private String adPage = "more";
    /**
     * Written by HttpInfo.doInBackground on a worker thread and read in its onPostExecute; null
     * means the request failed.
     */
    private JSONObject json;
    /**
     * Keeps its last value when a response lacks "success", and starts at 0, which onPostExecute
     * treats as failure.
     */
    private int success;
    /**
     * Shared by HttpInfo and HttpAttend; each task's onPreExecute overwrites it, so the field
     * holds the dialog of the task that started most recently.
     */
    private AppProgress2Dialog progressDialog;

    private Timer timer;
    private TimerTask myTask;
    /**
     * Saved by ADloader so the banner's click listener reads the URL or class name from the latest
     * response.
     */
    private String ad_url;

    /**
     * flagGet stops refresh from starting a second HttpInfo while one is still running;
     * HttpInfo.onPostExecute sets it back to false.
     */
    private Boolean flagLogin = false, flagGet = false;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child screen such as Profile2Ac fetches fresh
        // profile data.
        refresh();

        // The task runs on the Timer's background thread, checks connectivity at that moment, and
        // skips the banner request if offline.
        myTask = new TimerTask() {
            @Override
            public void run() {
                if (App2Function.jbIsOnline(getActivity()))
                    new ADloader().execute();
            }
        };

        timer = new Timer();
        // One-shot schedule with a 1000 ms delay, not repeating; each resume builds a new Timer
        // and task.
        timer.schedule(myTask, 1000);
    }

    @Override
    public void onPause() {
        // Cancelling here drops a banner load that has not started yet if the user leaves within
        // the first second; an ADloader already running is not stopped.
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Login state is read only here, so a login that happens while the fragment exists is not
        // seen until the fragment is created again.
        if(App2Function.checkLogin(getActivity())){
            flagLogin = true;
        }else{
            flagLogin = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        context = getActivity();

        user_photo = (ImageView) view.findViewById(R.id.user_photo);
        txtName = (TextView) view.findViewById(R.id.txtName);
        txtAge = (TextView) view.findViewById(R.id.txtAge);

        // The profile button has its own anonymous listener; every other row is routed to the
        // shared onClick switch below.
        Button btnProfile = (Button) view.findViewById(R.id.btnProfile);
        btnProfile.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(getActivity(), Profile2Ac.class);
               startActivity(intent);
           }
       });

        LinearLayout lay_notice = (LinearLayout) view.findViewById(R.id.lay_notice);
        lay_notice.setOnClickListener(this);

        LinearLayout layGuide = (LinearLayout) view.findViewById(R.id.layGuide);
        layGuide.setOnClickListener(this);

        LinearLayout layPayBack = (LinearLayout) view.findViewById(R.id.layPayBack);
        layPayBack.setOnClickListener(this);

        LinearLayout lay_attend = (LinearLayout) view.findViewById(R.id.lay_attend);
        lay_attend.setOnClickListener(this);

        LinearLayout lay_center = (LinearLayout) view.findViewById(R.id.lay_center);
        lay_center.setOnClickListener(this);

        LinearLayout layConfig = (LinearLayout) view.findViewById(R.id.layConfig);
        layConfig.setOnClickListener(this);
        
        // layPhone, layYouth and laySingo are kept as fields because HttpInfo.onPostExecute can
        // make layPhone visible after the profile response.
        layPhone = (RelativeLayout) view.findViewById(R.id.layPhone);
        layPhone.setOnClickListener(this);

        layYouth = (RelativeLayout) view.findViewById(R.id.layYouth);
        layYouth.setOnClickListener(this);

        laySingo = (RelativeLayout) view.findViewById(R.id.laySingo);
        laySingo.setOnClickListener(this);

        LinearLayout layCash = (LinearLayout) view.findViewById(R.id.layCash);
        layCash.setOnClickListener(this);

        LinearLayout layBlock = (LinearLayout) view.findViewById(R.id.layBlock);
        layBlock.setOnClickListener(this);

        // layAD and imgAD start without a listener or image; ADloader fills them only when the
        // server returns a non-empty ad_image.
        layAD = (LinearLayout) view.findViewById(R.id.layAD);
        imgAD = (ImageView) view.findViewById(R.id.imgAD);

        return view;
    }

    /**
     * Offline, a non-cancelable dialog asks the user to check the connection and no request is
     * made; online, a fetch starts only when none is already pending.
     */
    private void refresh(){
        if(App2Function.jbIsOnline(getActivity())){
            if(!flagGet){
                new HttpInfo().execute();
                // Set after execute() so a second refresh during the same fetch sees true and does
                // nothing; HttpInfo.onPostExecute resets it.
                flagGet = true;
            }
        }else{
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) { }
                    })
                    .show();
        }
    }

    /**
     * Loads the server's default profile picture, cropped to 200x200 with the same border
     * transform used for real photos, so both look alike.
     */
    private void blankImage(){
        Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image")+"/files/profile_no2.png")
                .resize(200, 200).centerCrop()
                .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                .into(user_photo);
    }

    /**
     * Rows guarded by flagLogin (attendance, support chat, settings, layPhone, laySingo) show
     * loginPop for guests; the other rows open their screens for anyone.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.lay_notice:
                intent = new Intent(getActivity(), Notice2Web.class);
                intent.putExtra("bo_table", "notice");
                startActivity(intent);
                break;
            case R.id.layGuide:
                intent = new Intent(getActivity(), Web2Contents.class);
                intent.putExtra("goTitle", getString(R.string.guide));
                // The guide opens as a web page inside Web2Contents, built from the "app2" server
                // base plus a fixed board path and post id.
                intent.putExtra("goUrl", App2Function.getServerUrl(context, "app2")+"/chat/web_g5_one.php?bo_table=terms&wr_id=4");
                startActivity(intent);
                break;
            case R.id.layPayBack:
                intent = new Intent(getActivity(), Cash2Info.class);
                startActivity(intent);
                break;            
            case R.id.lay_attend:
                // Attendance needs both a login and a connection; offline users get a dismissible
                // notice instead of the request.
                if(flagLogin){
                    if(App2Function.jbIsOnline(getActivity()))
                        new HttpAttend().execute();
                    else {
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) { }
                                })
                                .show();
                    }

                }else{
                    loginPop();
                }
                break;
            case R.id.lay_center:
                if(flagLogin){
                    // The support chat opens Chat2Ac with a hard-coded partner sno and name and
                    // blank age, sex, mind, asset, distance and room fields, wrapped in the INFO
                    // bundle.
                    Bundle wArgument = new Bundle();
                    wArgument.putString("gcm_fuser_sno", "88");
                    wArgument.putString("gcm_fuser_name", "고객센터");
                    wArgument.putString("gcm_fuser_age", "");
                    wArgument.putString("gcm_fuser_sex", "");
                    wArgument.putString("gcm_fuser_mind", "");
                    wArgument.putString("gcm_fuser_asset", "");
                    wArgument.putString("gcm_fuser_distance", "");
                    wArgument.putString("gcm_bang_sno", "");

                    intent = new Intent(getActivity(), Chat2Ac.class);
                    intent.putExtra("INFO", wArgument);
                    // CLEAR_TOP with SINGLE_TOP reuses a Chat2Ac already on the back stack instead
                    // of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }else{
                    loginPop();
                }
                break;
            case R.id.layConfig:
                if(flagLogin){
                    intent = new Intent(getActivity(), Config2Ac.class);
                    startActivity(intent);
                }else{
                    loginPop();
                }
                break;
            case R.id.layCash:
                intent = new Intent(getActivity(), Coin2Buy.class);
                startActivity(intent);
                break;
            case R.id.layBlock:
                intent = new Intent(getActivity(), Block2Ac.class);
                startActivity(intent);
                break;
            case R.id.layPhone:
                if(flagLogin){
                    intent = new Intent(getActivity(), Gifticon2Ac.class);
                    startActivity(intent);
                }else{
                    loginPop();
                }
                break;
            case R.id.layYouth:
                // Opens an outside web page in whatever app handles ACTION_VIEW; no login is
                // needed.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.cyber1388.kr/"));
                startActivity(intent);
                break;
            case R.id.laySingo:
                if(flagLogin){
                    intent = new Intent(context, Customer2Center.class);
                    // Mode "S" is passed so Customer2Center opens in the mode this row needs.
                    intent.putExtra("mode", "S");
                    startActivity(intent);
                }else{
                    loginPop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by every login-guarded row; the confirm button only closes the dialog and starts no
     * login flow.
     */
    private void loginPop(){
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.infor)
                .setMessage(R.string.info_join)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                })
                .show();
    }
    
    /**
     * Fetches the banner for adPage and, if the response names an image, sets the banner
     * background, image and tap action.
     */
    private class ADloader extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // The member values come from App2Function.getMember, so the server gets whatever is
            // stored locally for this user, plus fixed device and app codes.
            HashMap<String,String> params = new HashMap<>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_sex", App2Function.getMember(context, "user_sex"));
            params.put("ad_page", adPage);
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");
            return App2Http.httpRequest(App2Function.getServerUrl(context, "app2")+"/chat/ad_banner.php", params);
        }

        @Override
        protected void onPostExecute(JSONObject json1) {
            // The fragment may have been detached while the request ran; touching views or
            // getString then would fail, so the result is dropped.
            if (!isAdded()) return;
            if (json1 != null){
                try {
                    String ad_image = json1.getString("ad_image");
                    // An empty ad_image means no ad for this page; the banner keeps its earlier
                    // state and no click listener is set.
                    if (!ad_image.equals("")){
                        ad_url = json1.getString("ad_url");
                        String ad_color = json1.getString("ad_backcolor");
                        // ad_backcolor is parsed as an Android color string, such as a "#RRGGBB"
                        // value, and fills the banner area behind the image.
                        layAD.setBackgroundColor(Color.parseColor(ad_color));

                        Glide.with(context).load(ad_image).into(imgAD);
                        layAD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Values containing a market, http or https scheme are opened with
                                // ACTION_VIEW; any other value goes to the class-name branch
                                // below.
                                if (ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {
                                    // The user's sno is appended with the right separator: for
                                    // example page?id=5 becomes page?id=5&usno=42, while page
                                    // becomes page?usno=42.
                                    String url = ad_url + (ad_url.contains("?") ? "&" : "?") + "usno="+ App2Function.getMember(context, "user_sno");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(intent);
                                }else{
                                    // not a URL: ad_url names an activity class to open
                                    try {
                                        // A name that does not resolve to a class, or names a
                                        // class that cannot be started, throws; the exception is
                                        // printed and the tap does nothing.
                                        Class<?> clazz = Class.forName(ad_url);
                                        Intent intent = new Intent(context, clazz);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Loads the user's profile and attendance flag, fills the header views, and may prompt the
     * user to check attendance.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        /**
         * Set from the "attend" field of the response; stays null if the request fails or parsing
         * stops before it.
         */
        private String attend;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before the request and closed in onPostExecute whether or not
            // the fragment is still attached.
            progressDialog = AppProgress2Dialog.show(getActivity(), true);
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String,String> params = new HashMap<>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            // check_attend=Y asks the server to include the "attend" flag that onPostExecute
            // reads.
            params.put("check_attend", "Y");
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");
            // The result goes into the shared json field rather than being returned, and
            // onPostExecute reads it back from there.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app2")+"/chat/profile_get.php", params);

            if(json != null){
                // If "success" is missing, the exception skips the "attend" read too, leaving
                // success at its previous value and attend null.
                try{ success = json.getInt("success"); attend = json.getString("attend");
                }catch(JSONException e){ e.printStackTrace(); }
            }

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            if(progressDialog != null) progressDialog.dismiss();
            // This early return comes before flagGet is reset, so a task that finishes after the
            // fragment is detached leaves flagGet true.
            if (!isAdded()) return;

            // A null response gives a toast and returns early, also before flagGet is reset.
            if ( json == null ) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }else{
                if (success == 1){
                    try{
                        String view_gifticon = json.getString("view_gifticon");
                        JSONObject objItem = json.getJSONObject("user");

                        String sexString;
                        String user_sex = objItem.getString("user_sex");
                        String user_age = objItem.getString("user_age");
                        // Any user_sex other than "F" gets the male label; for example "F" and
                        // "25" give the female label, a space, "25" and the age suffix.
                        sexString = user_sex.equals("F")?getString(R.string.str_womansung):getString(R.string.str_mansung);

                        txtName.setText(objItem.getString("user_name"));
                        txtAge.setText(sexString+" "+user_age+getString(R.string.str_age));

                        // An empty user_only falls back to the default picture; otherwise the
                        // thumbnail is loaded and the full image can be opened from it.
                        if(objItem.getString("user_only").equals("")){
                            blankImage();
                        }else{
                            final String user_image = objItem.getString("user_image");
                            Picasso.with(getActivity()).load(objItem.getString("user_thum"))
                                    .resize(200, 200).centerCrop()
                                    .transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E")))
                                    .into(user_photo);
                            // The photo becomes tappable only when a full-size user_image exists;
                            // the viewer gets that URL, not the thumbnail.
                            if(!objItem.getString("user_image").equals("")){
                                user_photo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, Photo2ViewAc.class);
                                        intent.putExtra("image_url", user_image);
                                        context.startActivity(intent);
                                    }
                                });
                            }

                        }

                        // Only ever made visible here; nothing in this class hides layPhone again,
                        // so it stays shown until the view is rebuilt.
                        if(view_gifticon.equals("Y"))
                            layPhone.setVisibility(View.VISIBLE);

                        // "Y" means attendance has not been checked yet; the reminder waits 600 ms
                        // and checks isAdded again, since the fragment may be gone by then.
                        if (attend.equals("Y")){
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  if (!isAdded()) return;
                                  new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                          .setTitle(R.string.infor)
                                          .setMessage(R.string.plcheck)
                                          .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int id) { }
                                          })
                                          .show();
                              }
                            }, 600);
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    // A non-1 success shows the default picture and leaves the name and age text
                    // as they were.
                    blankImage();
                }
            }

            flagGet = false;
        }
    }

    /**
     * Posts an attendance check and shows the server's reply; started only from the attendance row
     * after the login and online checks.
     */
    private class HttpAttend extends AsyncTask<String, String, JSONObject> {
        private String message1;
        /**
         * Like the outer success field, this stays 0 when the response lacks "success", and
         * onPostExecute treats 0 as failure.
         */
        private int success1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses context rather than getActivity(); both refer to the same activity once
            // onCreateView has run.
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            HashMap<String,String> params = new HashMap<>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");
            JSONObject json1 = App2Http.httpRequest(App2Function.getServerUrl(context, "app2")+"/chat/attend_check.php", params);

            if ( json1 != null ) {
                try{ success1 = json1.getInt("success"); message1 = json1.getString("message");
                }catch(JSONException e){ e.printStackTrace(); }
            }
            // The JSON is returned as well as parsed so onPostExecute can tell a failed request
            // (null) from a server-side refusal.
            return json1;
        }

        @Override
        protected void onPostExecute(JSONObject json1) {

            if(progressDialog != null) progressDialog.dismiss();
            if (!isAdded()) return;

            if ( json1 == null ) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            }else{
                // On success the server's message is rendered as HTML, so tags in it format the
                // text; any other code shows the generic error string.
                if (success1 == 1){
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(Html.fromHtml(message1))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) { }
                            })
                            .show();
                }else{
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_error)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) { }
                            })
                            .show();
                }
            }
        }
    }
}

/*
 * Shows a tabbed talk list: top tabs pick a distance filter, bottom tabs pick a user filter, and
 * each pick swaps a list or thumbnail-grid child fragment into a container, passing both filters
 * as arguments. While resumed, it receives fused location fixes and posts each one to a server. It
 * also fetches a notice banner on each view creation and an ad banner one second after each
 * resume. onCreateView must run gpsInit before onResume calls startLocationUpdates, and onPause
 * cancels the ad timer and stops location updates. The filter strings, the list-or-grid choice and
 * the current tab index are shared fields that every rebuild reads.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.solderia.app.R;
import kr.solderia.app.activi.GpsTest;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for all ten tab buttons. The search button and the view toggle use their own
 * anonymous listeners.
 */
public class Fragment2All extends Fragment implements View.OnClickListener {
    /**
     * Used only as the log tag for the location settings and stop messages below.
     */
    private static final String TAG = GpsTest.class.getSimpleName();

    private static final int REQUEST_CHECK_SETTINGS = 100;

    /**
     * With 10000 ms here, the fastest interval on the next line works out to 10000 / 2 = 5000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Last fix from the callback. startLocationUpdates reuses it on a later resume so the server
     * gets a position before the next fix arrives.
     */
    private Location mCurrentLocation;

    /**
     * Set from each fix, or to 0.0 when the settings check fails. updateLocationUI turns them into
     * the strings that HttpGPS sends.
     */
    private double latitude;
    private double longitude;
    public Context context;
    /**
     * Static so the static viewSearch can reach the bar. Each onCreateView assigns it again, so it
     * points at the latest inflated view.
     */
    public static LinearLayout laySearch;
    public static EditText edtKeyword;
    private Button btnSearch;
    private ImageButton imgView;

    /**
     * Top tabs use 0 to 4 and bottom tabs use 10 to 13. The two ranges stay apart so one switch in
     * getFragment can tell which group a click came from.
     */
    public final int FRAGMENT_0 = 0;
    public final int FRAGMENT_1 = 1;
    public final int FRAGMENT_2 = 2;
    public final int FRAGMENT_3 = 3;
    public final int FRAGMENT_4 = 4;
    public final int FRAGBOT_0 = 10;
    public final int FRAGBOT_1 = 11;
    public final int FRAGBOT_2 = 12;
    public final int FRAGBOT_3 = 13;

    /**
     * distance and userpop are sent as child arguments. Each one keeps its value until a tab of
     * its own group changes it, so picking a bottom tab keeps the last distance and the reverse.
     */
    private String distance;
    private String userpop;
    /**
     * Tracks whether laySearch is shown. viewSearch toggles it, onCreateView resets it to false,
     * and onResume reads it back from the bar's visibility.
     */
    public static Boolean searchFlag = false;

    /**
     * HttpNotice's background thread fills these fields, and its onPostExecute reads them on the
     * main thread.
     */
    private int success;
    private String message;
    private Boolean viewOk;
    private String title;
    private String linkUrl;
    private String backColor;
    private TextView txtNotice;

    /**
     * "Y" picks the thumbnail grid and any other value picks the list. The value is kept under
     * "view_grid" in the "chat_order" preferences.
     */
    public String view_grid = "";

    /**
     * Index of the last tab picked. The search button and the view toggle rebuild this same tab.
     */
    public int mCurrentFragmentIndex;
    private Button bt_fragment_0;
    private Button bt_fragment_1;
    private Button bt_fragment_2;
    private Button bt_fragment_3;
    private Button bt_fragment_4;
    private Button bt_fragment_99;
    private Button bt_bottom_0;
    private Button bt_bottom_1;
    private Button bt_bottom_2;
    private Button bt_bottom_3;
    private LinearLayout layNotice;

    private LinearLayout layAD;
    private ImageView imgAD;
    /**
     * Strings sent by HttpGPS. adPage is sent as ad_page with every ad request.
     */
    private String user_lat = "";
    private String user_lng = "";
    private String adPage = "talk";

    /**
     * onResume makes a new Timer and onPause cancels it. So the ad fetch runs at most once per
     * resume, and not at all if the fragment pauses within the first second.
     */
    private Timer timer;
    private TimerTask myTask;
    /**
     * Shared between HttpNotice's two halves, so onPostExecute can tell a failed request (null)
     * from a parsed reply.
     */
    private JSONObject json = null;
    public FragmentActivity activity;

    /**
     * The click listener reads this when the banner is clicked, so a click uses the value from the
     * latest ad reply.
     */
    private String ad_url;

    public Fragment2All() {
    }

    /**
     * Static toggle that other code can call without an instance. It needs onCreateView to have
     * run first, because laySearch is set there. Hiding is instant, while showing fades alpha from
     * 0 to 1 over 500 ms.
     */
    public static void viewSearch() {
        if (searchFlag) {
            laySearch.setVisibility(View.GONE);
            searchFlag = false;
        }
        else {
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(500);
            laySearch.setVisibility(View.VISIBLE);
            laySearch.setAnimation(animation);
            searchFlag = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Matches the flag to the bar, which stays as it was while the screen was away.
        searchFlag = laySearch.getVisibility() == View.VISIBLE;

        // Pairs with stopLocationUpdates in onPause. It relies on gpsInit, which ran in
        // onCreateView before the first onResume.
        startLocationUpdates();

        // The Timer runs this task on its own background thread after 1000 ms. It skips the ad
        // request when the device is offline.
        myTask = new TimerTask() {
            @Override
            public void run() {
                if (App2Function.jbIsOnline(getActivity()))
                    new ADloader().execute();
            }
        };
        timer = new Timer();
        timer.schedule(myTask, 1000);
    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot schedule again. Nulling it here makes the next onResume build a
        // fresh one.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Called before super.onPause so no new fix arrives while the fragment is paused.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView sets context again, from the same activity.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_all, container, false);
        activity = getActivity();
        context = getActivity();

        // Reset with each new view. onResume then matches it to the bar.
        searchFlag = false;

        // A new view starts with no distance and no user filter, so the first list is unfiltered.
        distance = "";
        userpop = "";

        layNotice = mView.findViewById(R.id.layNotice);
        txtNotice = mView.findViewById(R.id.txtNotice);

        laySearch = mView.findViewById(R.id.laySearch);
        edtKeyword = mView.findViewById(R.id.edtKeyword);
        // Starts empty, so the first fragmentReplace below passes the keyword length check.
        edtKeyword.setText("");
        btnSearch = mView.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the current tab after the keyword check in fragmentReplace. The keyword
                // is not added to the child's arguments here.
                fragmentReplace(mCurrentFragmentIndex);
            }
        });
        imgView = mView.findViewById(R.id.imgView);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between "Y" and "". For example, a grid view becomes a list, the icon
                // changes, the choice is saved, and the tab is rebuilt with the other fragment
                // class.
                if (view_grid.equals("Y")) view_grid = "";
                else view_grid = "Y";
                UIupdate();
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE).edit();
                editor.putString("view_grid", view_grid);
                // commit writes synchronously, so the choice is stored before the rebuild.
                editor.commit();
                fragmentReplace(mCurrentFragmentIndex);
            }
        });

        // UI update
        SharedPreferences prefs = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
        // Defaults to "" on first run, which means list view.
        view_grid = prefs.getString("view_grid", "");
        UIupdate();

        // All ten tab buttons share this fragment's onClick.
        bt_fragment_0 = mView.findViewById(R.id.tab0);
        bt_fragment_0.setOnClickListener(this);
        bt_fragment_1 = mView.findViewById(R.id.tab1);
        bt_fragment_1.setOnClickListener(this);
        bt_fragment_2 = mView.findViewById(R.id.tab2);
        bt_fragment_2.setOnClickListener(this);
        bt_fragment_3 = mView.findViewById(R.id.tab3);
        bt_fragment_3.setOnClickListener(this);
        bt_fragment_4 = mView.findViewById(R.id.tab4);
        bt_fragment_4.setOnClickListener(this);
        bt_fragment_99 = mView.findViewById(R.id.tab99);
        bt_fragment_99.setOnClickListener(this);
        bt_bottom_0 = mView.findViewById(R.id.bot0);
        bt_bottom_0.setOnClickListener(this);
        bt_bottom_1 = mView.findViewById(R.id.bot1);
        bt_bottom_1.setOnClickListener(this);
        bt_bottom_2 = mView.findViewById(R.id.bot2);
        bt_bottom_2.setOnClickListener(this);
        bt_bottom_3 = mView.findViewById(R.id.bot3);
        bt_bottom_3.setOnClickListener(this);

        // Initial state: bottom tab 0 is selected and top tab 0 is built, so distance and userpop
        // are both "".
        bt_bottom_0.setSelected(true);
        mCurrentFragmentIndex = FRAGMENT_0;
        fragmentReplace(mCurrentFragmentIndex);
        // Must run here, before onResume, because startLocationUpdates uses the clients and
        // request it creates.
        gpsInit();
        // The notice is fetched only once per view creation, and only when online.
        if (App2Function.jbIsOnline(getActivity()))
            new HttpNotice().execute();

        // The ad views are bound after the first rebuild. ADloader starts at least one second
        // after onResume, so these fields are set by the time its reply arrives.
        layAD = mView.findViewById(R.id.layAD);
        imgAD = mView.findViewById(R.id.imgAD);
        return mView;
    }

    /**
     * Only swaps the toggle icon. The child fragment is rebuilt separately by fragmentReplace.
     */
    private void UIupdate() {
        if (view_grid.equals("Y"))
            imgView.setImageResource(R.drawable.view_grid);
        else
            imgView.setImageResource(R.drawable.view_list);
    }

    /**
     * The keyword is trimmed and then checked. An empty keyword passes, a single character such as
     * " a " is rejected with a dialog and nothing is rebuilt, and two or more characters pass.
     */
    public void fragmentReplace(int reqNewFragmentIndex) {
        String keyword = edtKeyword.getText().toString().trim();
        if (!keyword.equals("") && keyword.length() < 2) {
            // Shows the minimum-length message. Confirming returns focus to the keyword box.
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage("검색어는 최소 2글자 이상 입력하셔야 합니다.")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edtKeyword.requestFocus();
                        }
                    })
                    .show();
            return;
        }

        // 새로운 Fragment 생성
        Fragment newFragment = getFragment(reqNewFragmentIndex);

        // Child fragments live in this fragment's own child manager, so they are replaced inside
        // its container and not in the activity.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // 기존 Fragment 대체 전달인자 (컨테이너 뷰 ID, 새로운 Fragment, 태그값)
        ft.replace(R.id.ll_fragment333, newFragment, "tName555" + Integer.toString(reqNewFragmentIndex));
        // Fragment 교체가 이루어지도록 커밋
        ft.commitAllowingStateLoss();
    }

    /**
     * Has side effects: it sets the selected buttons and the filter fields for idx, then picks the
     * fragment class. An unknown idx is logged and still builds a fragment with the current
     * filters. Example: tab3 then bot1 gives distance "5" and userpop "M".
     */
    private Fragment getFragment(int idx) {
        Fragment newFragment = null;

        switch (idx) {
            case FRAGMENT_0:
                distance = "";
                bt_fragment_0.setSelected(true);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(false);
                bt_fragment_4.setSelected(false);
                break;

            case FRAGMENT_1:
                distance = "100";
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(true);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(false);
                bt_fragment_4.setSelected(false);
                break;

            case FRAGMENT_2:
                distance = "20";
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(true);
                bt_fragment_3.setSelected(false);
                bt_fragment_4.setSelected(false);
                break;

            case FRAGMENT_3:
                distance = "5";
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(true);
                bt_fragment_4.setSelected(false);
                break;

            //MY 리스트
            case FRAGMENT_4:
                // Clears userpop and view_grid and selects bottom tab 0. view_grid changes only in
                // memory, so the saved preference comes back on the next onCreateView.
                distance = "me";
                userpop = "";
                view_grid = "";
                UIupdate();
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(false);
                bt_fragment_4.setSelected(true);
                bt_bottom_0.setSelected(true);
                bt_bottom_1.setSelected(false);
                bt_bottom_2.setSelected(false);
                bt_bottom_3.setSelected(false);
                break;

            //bottom
            case FRAGBOT_0:
                //전체
                userpop = "";
                bt_bottom_0.setSelected(true);
                bt_bottom_1.setSelected(false);
                bt_bottom_2.setSelected(false);
                bt_bottom_3.setSelected(false);
                break;

            case FRAGBOT_1:
                //남자
                userpop = "M";
                bt_bottom_0.setSelected(false);
                bt_bottom_1.setSelected(true);
                bt_bottom_2.setSelected(false);
                bt_bottom_3.setSelected(false);
                break;

            case FRAGBOT_2:
                //여자
                userpop = "F";
                bt_bottom_0.setSelected(false);
                bt_bottom_1.setSelected(false);
                bt_bottom_2.setSelected(true);
                bt_bottom_3.setSelected(false);
                break;

            case FRAGBOT_3:
                //인기톡
                userpop = "pop";
                bt_bottom_0.setSelected(false);
                bt_bottom_1.setSelected(false);
                bt_bottom_2.setSelected(false);
                bt_bottom_3.setSelected(true);
                break;
            default:
                App2Log.d("Unhandle case");
                break;
        }

        // Chosen after the switch so FRAGMENT_4's reset of view_grid takes effect.
        if (view_grid.equals("Y")) newFragment = new Fragment2AllListThum();
        else newFragment = new Fragment2AllList();
        // The child reads both filters from these arguments.
        Bundle args = new Bundle();
        args.putString("distance", distance);
        args.putString("userpop", userpop);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Each tab stores its index before rebuilding. tab99 opens TalkWrite2Multi and leaves the
     * current index and list as they are.
     */
    @Override
    public void onClick(View view) {
        Intent goIntent;
        switch (view.getId()) {
            case R.id.tab0:
                mCurrentFragmentIndex = FRAGMENT_0;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab1:
                mCurrentFragmentIndex = FRAGMENT_1;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab2:
                mCurrentFragmentIndex = FRAGMENT_2;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab3:
                mCurrentFragmentIndex = FRAGMENT_3;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab4:
                mCurrentFragmentIndex = FRAGMENT_4;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab99:
                goIntent = new Intent(getActivity(), TalkWrite2Multi.class);
                startActivity(goIntent);
                break;

            //전체
            case R.id.bot0:
                mCurrentFragmentIndex = FRAGBOT_0;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            //남자
            case R.id.bot1:
                mCurrentFragmentIndex = FRAGBOT_1;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            //여자
            case R.id.bot2:
                mCurrentFragmentIndex = FRAGBOT_2;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            //인기톡
            case R.id.bot3:
                mCurrentFragmentIndex = FRAGBOT_3;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the location clients, the callback and the request. Every non-null fix goes through
     * updateLocationUI, so each delivered fix sends one HttpGPS request.
     */
    private void gpsInit() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mSettingsClient = LocationServices.getSettingsClient(getActivity());

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation returns the newest fix in the batch. A null fix is skipped and
                // the previous coordinates are kept.
                mCurrentLocation = locationResult.getLastLocation();
                if (mCurrentLocation != null) {
                    latitude = mCurrentLocation.getLatitude();
                    longitude = mCurrentLocation.getLongitude();
                    updateLocationUI();
                }
            }
        };

        mLocationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // The settings request below is built from this request. checkLocationSettings then tests
        // whether the device settings meet high accuracy.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Requests updates only after the settings check succeeds. On failure it shows a toast and
     * sends 0.0, 0.0, which reaches the server as "0.0". The listeners are tied to the activity's
     * lifecycle.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
            .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    Log.i(TAG, "All location settings are satisfied.");
                    // Looper.myLooper() is the calling thread's looper. onResume calls this on the
                    // main thread, so fixes arrive there.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    if (mCurrentLocation != null) {
                        latitude = mCurrentLocation.getLatitude();
                        longitude = mCurrentLocation.getLongitude();
                        updateLocationUI();
                    }
                }
            })
            .addOnFailureListener(getActivity(), new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(getActivity(), "회원님의 위치정보를 사용할 수 없어 거리정보가 '?'로 표시되고 있습니다.", Toast.LENGTH_SHORT).show();
                    latitude = 0.0;
                    longitude = 0.0;
                    updateLocationUI();
                }
            });
    }

    /**
     * Changes no views: it converts the coordinates, for example 12.5 to "12.5", and starts
     * HttpGPS only when online.
     */
    private void updateLocationUI() {
        user_lat = String.valueOf(latitude);
        user_lng = String.valueOf(longitude);

        if (App2Function.jbIsOnline(getActivity())) {
            Log.e("jbseo", "GPS DB update ------------ "+user_lat + " / " + user_lng);
            new HttpGPS().execute();
        }
    }

    /**
     * Removes the callback added in startLocationUpdates. The completion listener only logs.
     */
    public void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback).addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.i(TAG, "Location updates stopped!");
            }
        });
    }

    // AD banner
    private class ADloader extends AsyncTask<String, String, JSONObject> {
        /**
         * ADloader asks the server for a banner for this member and page, then shows the image and
         * binds its click in onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the member fields plus ad_page, a fixed device "A" and the app code "CM2". The
         * reply JSON, or null, goes to onPostExecute.
         */
        @Override
        protected JSONObject doInBackground(String... args) {
            HashMap<String, String> httpParams = new HashMap<>();
            httpParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            httpParams.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            httpParams.put("user_sex", App2Function.getMember(context, "user_sex"));
            httpParams.put("ad_page", adPage);
            httpParams.put("user_device", "A");
            httpParams.put("user_app_code", "CM2");
            return App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/ad_banner.php", httpParams);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Stops when the fragment is no longer attached, so no views or context are touched
            // after detaching.
            if (!isAdded()) return;
            if (json != null) {
                try {
                    String ad_image = json.getString("ad_image");
                    // An empty ad_image means no banner, and the layout stays as it was. A missing
                    // key throws JSONException, which is caught silently, leaving the banner
                    // unchanged.
                    if (!ad_image.equals("")) {
                        ad_url = json.getString("ad_url");
                        String ad_backcolor = json.getString("ad_backcolor");
                        layAD.setBackgroundColor(Color.parseColor(ad_backcolor));
                        Glide.with(context) .load(ad_image) .into(imgAD);
                        layAD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A web or store link opens in an outside app with usno added. A
                                // link with no "?" gets "?usno=" plus the member number, and one
                                // that already has "?" gets "&usno=".
                                if (ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {
                                    String url = ad_url + (ad_url.contains("?") ? "&" : "?") + "usno=" + App2Function.getMember(context, "user_sno");
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(webIntent);
                                }
                                else {
                                    // anything else is taken as the class name of an activity to open
                                    try {
                                        // If the class cannot be found or started as an activity,
                                        // the exception is printed and nothing opens.
                                        Class<?> dest = Class.forName(ad_url);
                                        Intent activityIntent = new Intent(context, dest);
                                        startActivity(activityIntent);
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
     * Fetches the notice in the background, parsing it into the fields above. onPostExecute then
     * shows the bar or a connection toast.
     */
    private class HttpNotice extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> httpParams = new HashMap<>();
            httpParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            httpParams.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            httpParams.put("user_sex", App2Function.getMember(context, "user_sex"));
            httpParams.put("user_device", "A");
            httpParams.put("user_app_code", "CM2");
            // Stored in the shared field, so onPostExecute can tell a null reply from a parsed
            // one.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/talk_notice2.php", httpParams);
            if (json != null) {
                try {
                    // Parsing stops at the first missing key. Fields after it keep earlier values,
                    // which are null on the first run.
                    success = json.getInt("success");
                    message = json.getString("message");
                    backColor = json.getString("backColor");
                    linkUrl = json.getString("linkUrl");
                    viewOk = json.getBoolean("viewOk");
                    title = json.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String args) {
            // Stops when the fragment is detached, since getString and the views need an attached
            // fragment.
            if (!isAdded()) return;
            if(json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            }
            else {
                // Boolean.TRUE.equals is false for null, so a notice whose viewOk was never parsed
                // stays hidden.
                if (Boolean.TRUE.equals(viewOk)) {
                    layNotice.setVisibility(View.VISIBLE);
                    layNotice.setBackgroundColor(Color.parseColor(backColor));
                    // Html.fromHtml renders markup in the message as styled text.
                    txtNotice.setText(Html.fromHtml(message));

                    // With an empty link the bar shows but has no click listener. http and https
                    // links open in Web2Contents with the title, market links open in an outside
                    // app, and anything else is tried as an activity class name.
                    if (!linkUrl.equals("")) {
                        layNotice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
                                    Intent webIntent = new Intent(getActivity(), Web2Contents.class);
                                    webIntent.putExtra("goTitle", title);
                                    webIntent.putExtra("goUrl", linkUrl);
                                    startActivity(webIntent);
                                } else if (linkUrl.contains("market://")) {
                                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                    linkIntent.setData(Uri.parse(linkUrl));
                                    startActivity(linkIntent);
                                } else {
                                    try {
                                        Class<?> dest = Class.forName(linkUrl);
                                        Intent activityIntent = new Intent(context, dest);
                                        startActivity(activityIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    // 개인 실시간 위치정보 서버 업데이트
    private class HttpGPS extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            // Reads user_lat and user_lng when the task runs, so it sends the coordinates from the
            // latest updateLocationUI. It posts to the "app3" server, not "app1".
            HashMap<String, String> httpParams = new HashMap<>();
            httpParams.put("user_lat", user_lat);
            httpParams.put("user_lng", user_lng);
            httpParams.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            httpParams.put("user_sno", App2Function.getMember(context, "user_sno"));
            httpParams.put("user_device", "A");
            httpParams.put("user_app_code", "CM2");

            // The reply affects nothing here: success is read and then dropped, and onPostExecute
            // is empty.
            JSONObject json = App2Http.httpRequest(App2Function.getServerUrl(context, "app3")+"/chat/gps_update.php", httpParams);
            if (json != null) {
                try {
                    json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String args) {
        }
    }
}

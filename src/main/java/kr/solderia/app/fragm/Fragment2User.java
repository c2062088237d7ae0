/*
 * Shows a tabbed list of other members, choosing one of four views from a mode ("F" or "M") and an
 * order (distance or time), and hosts a grid or a list child fragment built for that pair.
 * onCreateView wires the tabs, the grid toggle and the search box, restores the last choice from
 * the "chat_order" preferences, prepares the location objects in gpsInit and loads a notice from
 * the server. onResume then starts location updates and schedules a banner load one second later;
 * while the device is online, each fix is sent to the server through HttpGPS. onPause cancels the
 * timer and stops the updates, so gpsInit must have run before either lifecycle call. The static
 * search layout and flag are shared with callers of viewSearch.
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
import android.support.v4.app.FragmentManager;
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
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.solderia.app.R;
import kr.solderia.app.activi.GpsTest;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;

import org.json.JSONException;
import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////
public class Fragment2User extends Fragment implements View.OnClickListener{

    /**
     * Log tag for the location messages; its value is GpsTest's simple class name, not this
     * class's.
     */
    private static final String TAG = GpsTest.class.getSimpleName();

    /**
     * Tab indices: 0 and 2 go with mode "F", 1 and 3 with mode "M"; 0 and 1 use distance order, 2
     * and 3 time order, as onClick and onCreateView assign them.
     */
    public final int FRAGMENT_0 = 0;
    public final int FRAGMENT_1 = 1;
    public final int FRAGMENT_2 = 2;
    public final int FRAGMENT_3 = 3;
    /**
     * Index of the tab shown now; the search button and the grid toggle pass it back to
     * fragmentReplace to rebuild the same tab.
     */
    public int mCurrentFragmentIndex;
    private Button bt_fragment_0, bt_fragment_1, bt_fragment_2, bt_fragment_3;
    public FragmentActivity activity;
    public Context context;
    /**
     * Static so viewSearch can reach them without an instance; each onCreateView replaces them
     * with the newest view's widgets.
     */
    public static LinearLayout laySearch;
    public static EditText edtKeyword;
    private Button btnSearch;
    /**
     * True while the search bar is shown; onCreateView and onResume reset it to false.
     */
    public static Boolean searchFlag;
    private ImageButton imgView;
    /**
     * "Y" selects the grid child fragment and anything else the list; it is saved under the
     * "view_grid" preference key.
     */
    public String view_grid = "";
    /**
     * Sent as ad_page in the banner request.
     */
    private String adPage = "user";

    // The desired interval for location updates. Inexact. Updates may be more or less frequent.
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;   // 10초

    // The fastest rate for active location updates. Updates will never be more frequent than this value.
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    // Constant used in the location settings dialog.
    private static final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Text forms of latitude and longitude, written by updateLocationUI on the main thread and
     * read by HttpGPS in the background.
     */
    private String user_lat = "";
    private String user_lng = "";

    // Provides access to the Fused Location Provider API.
    private FusedLocationProviderClient mFusedLocationClient;

    // Provides access to the Location Settings API.
    private SettingsClient mSettingsClient;

    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    // Stores the types of location services the client is interested in using. Used for checking settings.
    private LocationSettingsRequest mLocationSettingsRequest;

    // Callback for Location events.
    private LocationCallback mLocationCallback;

    // Represents a geographical location.
    private Location mCurrentLocation;

    /**
     * Coordinates of the last fix; both become 0.0 when the location settings check fails.
     */
    private double latitude;
    private double longitude;
    /**
     * umode is "F" or "M", and uorder is the text of R.string.order_distance or
     * R.string.order_time; both go to the child fragment as arguments and are saved as user_view
     * and user_order.
     */
    private String umode = "";
    private String uorder = "";

    private LinearLayout layNotice;
    private TextView txtNotice;
    /**
     * Filled by HttpNotice on its background thread and read by its onPostExecute on the main
     * thread; json stays null when the request returned nothing.
     */
    private JSONObject json = null;
    private int success;
    private String message, backColor, linkUrl, title;
    private Boolean viewOk;

    private ImageView imgAD;
    private LinearLayout layAD;
    /**
     * Target of a banner tap, replaced each time a banner with an image loads.
     */
    private String ad_url;
    /**
     * Created in onResume and cancelled in onPause, so each resume schedules at most one banner
     * load.
     */
    private Timer timer;
    private TimerTask myTask;

    /**
     * Hides the bar when it is shown; otherwise shows it with a half-second fade from transparent
     * to opaque. Either way searchFlag is flipped. onCreateView must have set laySearch and
     * searchFlag first.
     */
    public static void viewSearch() {
        if(searchFlag) {
            laySearch.setVisibility(View.GONE);
            searchFlag = false;
        } else {
            Animation alphaAni = new AlphaAnimation(0.0f, 1.0f);
            alphaAni.setDuration(500);
            laySearch.setVisibility(View.VISIBLE);
            laySearch.setAnimation(alphaAni);
            searchFlag = true;
        }
    } // end viewSearch().


    ///////////////////////////////////
    // 수명 주기
    ///////////////////////////////////


    @Override
    public void onResume() {
        super.onResume();

        // With the flag at false, the next viewSearch call shows the bar with its fade.
        searchFlag = false;

        // 위치정보를 업데이트한다.
        startLocationUpdates();


        // 1초 후에 AD를 업데이트한다.
        myTask = new TimerTask() {
            // Runs once on the Timer's own thread one second after resume. The banner loads only
            // if the device is online at that moment, and nothing retries it.
            @Override
            public void run() {
                if (App2Function.jbIsOnline(getActivity())) {
                    new ADloader().execute();        // JSON 통신 시작!
                }
            }
        };
        // A new Timer is needed on each resume because onPause cancels the old one, and a
        // cancelled java.util.Timer cannot schedule again.
        timer = new Timer();
        timer.schedule(myTask, 1 * 1000);        // 1초
    }

    @Override
    public void onPause() {
        // Cancelling drops the banner load if it has not fired yet; setting the field to null lets
        // the next onResume start over.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // 위치정보 업데이트를 중지한다.
        stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    // 최초 호출
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity, used later by the network tasks, dialogs and member
        // lookups.
        context = getActivity();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View viewFrag0 = inflater.inflate(R.layout.fragment_user, container, false);

        activity = this.getActivity();
        context = this.getActivity();


        searchFlag = false;

        layNotice = (LinearLayout) viewFrag0.findViewById(R.id.layNotice);
        txtNotice = (TextView) viewFrag0.findViewById(R.id.txtNotice);


        laySearch = (LinearLayout) viewFrag0.findViewById(R.id.laySearch);
        edtKeyword = (EditText) viewFrag0.findViewById(R.id.edtKeyword);
        // With the keyword cleared on each view creation, the first fragmentReplace below always
        // passes the length check.
        edtKeyword.setText("");
        btnSearch = (Button) viewFrag0.findViewById(R.id.btnSearch);
        // Rebuilds the current tab, which runs the keyword check in fragmentReplace against the
        // text now in the box.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragmentReplace(mCurrentFragmentIndex);
            }
        });

        imgView = (ImageButton) viewFrag0.findViewById(R.id.imgView);
        // Flips between grid and list, updates the icon, saves the choice and rebuilds. If
        // fragmentReplace rejects a one-character keyword, the icon and saved choice still change,
        // but the child view stays as it was until the next successful replace.
        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (view_grid.equals("Y")) {
                    view_grid = "";
                } else {
                    view_grid = "Y";
                }
                UIupdate();
                SharedPreferences pref_order = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref_order.edit();
                editor.putString("view_grid", view_grid);
                editor.commit();
                fragmentReplace(mCurrentFragmentIndex);
            }
        });

        // Restores the grid choice and the last tab's mode and order; the empty defaults mark a
        // first run.
        SharedPreferences prefs = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
        view_grid = prefs.getString("view_grid", "");
        UIupdate();

        umode = prefs.getString("user_view", "");
        uorder = prefs.getString("user_order", "");

        // 변수 초기화
        bt_fragment_0 = (Button) viewFrag0.findViewById(R.id.tab0);
        bt_fragment_0.setOnClickListener(this);

        bt_fragment_1 = (Button) viewFrag0.findViewById(R.id.tab1);
        bt_fragment_1.setOnClickListener(this);

        bt_fragment_2 = (Button) viewFrag0.findViewById(R.id.tab2);
        bt_fragment_2.setOnClickListener(this);

        bt_fragment_3 = (Button) viewFrag0.findViewById(R.id.tab3);
        bt_fragment_3.setOnClickListener(this);


        //첫화면 표시 : 이성 - 시간순
        if (umode.equals("")) {
            if (App2Function.getMember(context, "user_sex").equals("M")) {
                umode = "F";
                uorder = getString(R.string.order_time);
                mCurrentFragmentIndex = FRAGMENT_2;
            } else {
                umode = "M";
                uorder = getString(R.string.order_time);
                mCurrentFragmentIndex = FRAGMENT_3;
            }
        } else {
            // Saved state: any mode other than "F" counts as "M", and only an order equal to the
            // distance string picks tab 0 or 1. For example, saved "F" with the time order gives
            // index 2.
            if (umode.equals("F")) {
                if (uorder.equals(getString(R.string.order_distance))) {
                    mCurrentFragmentIndex = FRAGMENT_0;
                } else {
                    mCurrentFragmentIndex = FRAGMENT_2;
                }
            } else {  // M
                if (uorder.equals(getString(R.string.order_distance))) {
                    mCurrentFragmentIndex = FRAGMENT_1;
                } else {
                    mCurrentFragmentIndex = FRAGMENT_3;
                }
            }
        }

        // 위치정보를 초기화한다.
        gpsInit();

        // 탭버튼 클릭시 각 Fragment를 동적으로 생성하고 layout에 세팅할 코드
        fragmentReplace(mCurrentFragmentIndex);

        // The notice is fetched once per view creation and only when online.
        if (App2Function.jbIsOnline(getActivity())) {        // 네트워크 연결되었는지 체크
            // 공지메세지 서버읽기...오프라인은 기존 메세지만 보여준다.
            new HttpNotice().execute();
        }

        // ADloader runs only after onResume's one-second delay, which comes after this view is
        // returned, so these fields are set by the time it reads them.
        layAD = (LinearLayout) viewFrag0.findViewById(R.id.layAD);
        imgAD = (ImageView) viewFrag0.findViewById(R.id.imgAD);


        return viewFrag0;
    }



    /**
     * Sets the toggle's icon from view_grid: the grid drawable for "Y", the list drawable for
     * anything else.
     */
    private void UIupdate() {
        if (view_grid.equals("Y")) {
            imgView.setImageResource(R.drawable.view_grid);
        } else {
            imgView.setImageResource(R.drawable.view_list);
        }
    }


    // Fragment 생성 메소드
    public void fragmentReplace(int reqNewFragmentIndex) {

        // An empty keyword passes. A trimmed length of 1 shows a notice dialog that refocuses the
        // box on confirm, and the method returns without replacing. For example, " a " becomes "a"
        // and is blocked, while " ab " becomes "ab" and passes.
        String keyword = edtKeyword.getText().toString().trim();
        if (!keyword.equals("")) {
            if (keyword.length() < 2) {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage("검색어는 최소 2글자 이상 입력하셔야 합니다.")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        edtKeyword.requestFocus();
                                    }
                                }).show();

                return;
            }
        }


        // getFragment also marks the matching tab button as selected.
        Fragment newFragment = getFragment(reqNewFragmentIndex);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Swaps whatever child sits in ll_fragment333. The tag is "tName888" followed by the
        // index, so index 2 gives "tName8882".
        transaction.replace(R.id.ll_fragment333, newFragment, "tName888" + Integer.toString(reqNewFragmentIndex));
        // commitAllowingStateLoss commits even after the host has saved its state; in that case
        // the change can be lost if that state is later restored.
        transaction.commitAllowingStateLoss();
    } // end fragmentReplace().


    // 각 Framgent 리턴 메소드
    private Fragment getFragment(int idx) {
        // Selects exactly the tab for idx. An idx outside 0 to 3 leaves all four buttons as they
        // were but still builds a fragment from the current umode and uorder.
        Fragment newFragment = null;
        Bundle bundle = null;

        // 선택된 탭버튼을 표시
        switch (idx) {
            case FRAGMENT_0:
                bt_fragment_0.setSelected(true);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(false);
                break;

            case FRAGMENT_1:
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(true);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(false);
                break;
            case FRAGMENT_2:
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(true);
                bt_fragment_3.setSelected(false);
                break;
            case FRAGMENT_3:
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                bt_fragment_3.setSelected(true);
                break;
        }


        // 화면에 출력할 Fragment를 생성
        if (view_grid.equals("Y")) {
            // view_grid picks the child class: Fragment2UserThum for "Y", Fragment2UserList
            // otherwise.
            newFragment = new Fragment2UserThum();
        } else {
            newFragment = new Fragment2UserList();
        }
        bundle = new Bundle();

        // The child receives only the mode and order; the view style is carried by which class was
        // built.
        bundle.putString("view_mode", umode);
        bundle.putString("view_order", uorder);
        newFragment.setArguments(bundle);


        return newFragment;
    }


    @Override
    public void onClick(View view) {
        // Each tab sets mode, order and index together and then rebuilds through fragmentReplace.
        switch (view.getId()) {
            case R.id.tab0:        //이성 - 거리순
                umode = "F";
                uorder = getString(R.string.order_distance);
                mCurrentFragmentIndex = FRAGMENT_0;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab1:        //동성 - 거리순
                umode = "M";
                uorder = getString(R.string.order_distance);
                mCurrentFragmentIndex = FRAGMENT_1;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab2:        //이성 - 시간순
                umode = "F";
                uorder = getString(R.string.order_time);
                mCurrentFragmentIndex = FRAGMENT_2;
                fragmentReplace(mCurrentFragmentIndex);
                break;

            case R.id.tab3:        //동성 - 시간순
                umode = "M";
                uorder = getString(R.string.order_time);
                mCurrentFragmentIndex = FRAGMENT_3;
                fragmentReplace(mCurrentFragmentIndex);
                break;
        }

        // Mode and order are saved after every tab click, even when fragmentReplace refused
        // because of a short keyword, so the next onCreateView opens that tab.
        SharedPreferences prefs = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_view", umode);
        editor.putString("user_order", uorder);
        editor.commit();
    }


    ///////////////////////////////////////
    // 위치업데이트할 함수들
    ///////////////////////////////////////

    private void gpsInit() {
        // Both clients are bound to the host activity; startLocationUpdates and
        // stopLocationUpdates need them, so this must run first.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mSettingsClient = LocationServices.getSettingsClient(getActivity());

        // Kick off the process of building the LocationCallback, LocationRequest, and LocationSettingsRequest objects.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Only the last location in each delivered batch is used; a null one changes
                // nothing.
                mCurrentLocation = locationResult.getLastLocation();
                if (mCurrentLocation != null) {

                    latitude = mCurrentLocation.getLatitude();     // 위도
                    longitude = mCurrentLocation.getLongitude();    // 경도

                    // Every fix sends an update to the server, roughly every 10 seconds and no
                    // more often than every 5, per the request built below.
                    updateLocationUI();
                }

            }
        };

        // Interval 10000 ms, fastest 10000 / 2 = 5000 ms, at high accuracy. The settings request
        // wraps this one request, so the check matches what will be asked for.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                    // The activity-scoped listener runs on the main thread, so Looper.myLooper()
                    // is the main looper and fixes arrive there too. Any fix kept from an earlier
                    // run is sent at once instead of waiting for a new one.
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");

                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        if (mCurrentLocation != null) {

                            latitude = mCurrentLocation.getLatitude();     // 위도
                            longitude = mCurrentLocation.getLongitude();    // 경도
                            updateLocationUI();
                        }

                    }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    // When the settings are not met, a toast is shown, no updates are requested,
                    // and updateLocationUI sends "0.0" for both coordinates.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast toast = Toast.makeText(getActivity(), "회원님의 위치정보를 사용할 수 없어 거리정보가 '?'로 표시되고 있습니다.", Toast.LENGTH_SHORT);
                        toast.show();
                        latitude = 0.0;     // 위도
                        longitude = 0.0;    // 경도
                        updateLocationUI();

                    }
                });
    }


    /**
     * Sends the current location to the server.
     */
    private void updateLocationUI() {


        // String.valueOf gives "37.5" for 37.5 and "0.0" for 0.0; HttpGPS sends these strings as
        // they are.
        user_lat = String.valueOf(latitude);
        user_lng = String.valueOf(longitude);

        // Offline fixes are dropped, not queued.
        if (App2Function.jbIsOnline(getActivity())) {        // 네트워크 연결되었는지 체크
            Log.e("applog", "GPS DB update ------------ " + user_lat + " / " + user_lng);
            new HttpGPS().execute();
        }
    }


    /**
     * Removes location updates from the FusedLocationApi.
     */
    public void stopLocationUpdates() {

        // Removal is matched by the callback object that gpsInit created, so gpsInit must have
        // run.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.i(TAG, "Location updates stopped!");
                    }
                });
    }





    /**
     * Asks the server for a banner for this page and member, then applies the result on the main
     * thread in onPostExecute.
     */
    private class ADloader extends AsyncTask<String, String, JSONObject> {
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected JSONObject doInBackground(String... strings) {
            // Sends the member's serial, uuid and sex from App2Function.getMember, the page value
            // "user", device "A" and app code "CM2".
            Map<String, String> params = new HashMap<>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_sex", App2Function.getMember(context, "user_sex"));
            params.put("ad_page", adPage);
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // ########## 서버 관리 시작 ###
            String url = App2Function.getServerUrl(context, "app1");
            // onPostExecute does nothing when this returns null.
            return App2Http.httpRequest(url + "/chat/ad_banner.php", params);
        }


        protected void onPostExecute(JSONObject json) {
            // The user may have left the screen, and its activity be gone, while the request ran.
            if (!isAdded()) return;
            if(json != null) {
                try {
                    // An empty ad_image means no banner and nothing changes. A missing key throws
                    // JSONException, which is caught with no action, leaving the banner area as it
                    // was.
                    String ad_img = json.getString("ad_image");        // 이미지 주소

                    if (!ad_img.equals("")) {
                        ad_url = json.getString("ad_url");        // 이동할 주소
                        String ad_backcolor = json.getString("ad_backcolor");        // 배경색상

                        // Color.parseColor reads the server's color text, for example a "#RRGGBB"
                        // value.
                        layAD.setBackgroundColor(Color.parseColor(ad_backcolor));
                        Glide.with(context).load(ad_img).into(imgAD);

                        // ==============================
                        // 클릭시 새창 열어준다.
                        // ==============================
                        layAD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The checks use contains, not a prefix test. The member number is
                                // added to the link on each tap, after '&' when it already has a
                                // query string, else after '?'.
                                if (ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {
                                    String url = ad_url + (ad_url.contains("?") ? "&" : "?") + "usno=" + App2Function.getMember(context, "user_sno");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(intent);

                                }  else {
                                    // Any other value is treated as the full class name of an
                                    // activity to start; a failure to find or start it is only
                                    // printed.
                                    try {
                                        Class classForm = Class.forName(ad_url);
                                        Intent intent = new Intent(context, classForm);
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
        }       // end onPostExecute().
    }       // end AsyncTask.






    // ---------------------------
    // HttpNotice 클래스
    // ---------------------------
    private class HttpNotice extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Same member parameters as ADloader, without a page.
            Map<String, String> params = new HashMap<>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_sex", App2Function.getMember(context, "user_sex"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // ########## 서버 관리 시작 ###
            String url = App2Function.getServerUrl(context, "app1");
            // Kept in the field so onPostExecute can test it; the parsed values below go into
            // fields as well.
            json = App2Http.httpRequest(url + "/chat/user_notice2.php", params);

            if(json != null) {
                try {
                    // Keys are read in order, and the first missing one ends parsing. For example,
                    // with no "backColor", linkUrl, viewOk and title keep their earlier values.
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

        protected void onPostExecute(String result) {

            // The user may have left the screen while the request ran.
            if (!isAdded()) return;

            // A null response shows the internet_nogood string as a toast, and no notice is shown.
            if(json == null){
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            // viewOk stays null when a key read before it is missing.
            if(Boolean.TRUE.equals(viewOk)) {
                // The layout shows the server's color, and Html.fromHtml renders markup in the
                // message.
                layNotice.setVisibility(View.VISIBLE);
                layNotice.setBackgroundColor(Color.parseColor(backColor));
                txtNotice.setText(Html.fromHtml(message));

                // With an empty link the notice gets no click listener.
                if (!linkUrl.equals("")) {
                    layNotice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The tests run in order: http or https links open in Web2Contents
                            // with the title and link as goTitle and goUrl, market links go to
                            // ACTION_VIEW, and anything else is tried as a class name.
                            if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
                                Intent intent = new Intent(getActivity(), Web2Contents.class);
                                intent.putExtra("goTitle", title);
                                intent.putExtra("goUrl", linkUrl);
                                startActivity(intent);

                            } else if (linkUrl.contains("market://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(linkUrl));
                                startActivity(intent);

                            } else {
                                try {
                                    Class classForm = Class.forName(linkUrl);
                                    Intent intent = new Intent(context, classForm);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }


        }       // end onPostExecute().
    }       // end class.







    // ---------------------------
    // HttpGPS 클래스...위도,경도를 DB에 기록
    // ---------------------------
    private class HttpGPS extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Sends the coordinate strings with the member ids, device and app code. This task
            // uses the "app3" server, while the banner and notice use "app1".
            Map<String, String> params = new HashMap<>();
            params.put("user_lat", user_lat);
            params.put("user_lng", user_lng);
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // ########## 서버 관리 시작 ###
            String url = App2Function.getServerUrl(context, "app3");
            // A local variable, separate from the json field that HttpNotice writes.
            JSONObject json = App2Http.httpRequest(url + "/chat/gps_update.php", params);

            if(json != null) {
                try {
                    // The result is only logged: success 1 logs the coordinates, any other value
                    // logs a failure, and a missing key is printed.
                    if (json.getInt("success") == 1) {
                        App2Log.i("GPS DB update ------------ " + user_lat + " / " + user_lng);
                    } else {
                        App2Log.i("GPS DB update 실패!!!");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Empty, so the GPS upload never touches the screen.
         */
        @SuppressLint("NewApi")
        protected void onPostExecute(String result) {
        }       // end onPostExecute().
    }       // end class.

}       // end fragment.

/*
 * Shows a paged, pull-to-refresh list of talk posts fetched from the server, filtered by the
 * distance and userpop fragment arguments and by the keyword typed in Fragment2All's search field.
 * refresh() calls init() to reset the page counter, list and adapter, then starts HttpProcess;
 * each HttpProcess reply appends rows to the talks list that SaleListAdapter reads, and scrolling
 * to the bottom starts the next page until the server reports the last page. Each row lets the
 * post's owner delete it through HttpDeleteTalk, which reloads the list, or lets another member
 * open a compose dialog that sends through HttpMessage, or through HttpMessageFree when the post's
 * coin value is "0". The network tasks share fields of the fragment: each writes json, message and
 * its codes in doInBackground and reads them back in onPostExecute, and each overwrites the single
 * progressDialog reference. A list reply can also log the member out on code 4 or force an app
 * update dialog when updateMode is "F".
 */
package kr.solderia.app.fragm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewPager;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2AllList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to the hosting activity in onCreateView before any request starts; the tasks, dialogs
     * and row click handlers read it. It is static, so every instance of this fragment shares the
     * same reference.
     */
    public static Context context;
    /**
     * Recomputed from the stored login state each time the view is created.
     */
    public static Boolean flagLogin = false;

    /**
     * The compose dialog most recently built by callTalkSendBox or callTalkSendBoxFree; the cancel
     * button and a successful send dismiss whichever dialog this field holds at that moment.
     */
    private Dialog mSupportInfoDialog;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    /**
     * Keeps the scroll listener from starting a second page request while one is pending; it is
     * set in onScroll and set back to false only after HttpProcess has parsed a page.
     */
    boolean loadingMore = false;

    /**
     * layInfo is the "no result" panel: hidden after a page parses, and shown when the list reply
     * cannot be parsed.
     */
    private LinearLayout layList, layInfo;

    /**
     * Update fields read from each list reply; only updateMode, updateMess, storeUrl and openApp
     * decide what the update dialog does.
     */
    private int recent_version_code;
    private String openApp = "", storeUrl = "", updateMess = "", updateMode = "";
    /**
     * Package info of the running app, looked up in onCreate; it stays null if the lookup fails.
     */
    private PackageInfo pi = null;
    /**
     * message holds the server text of the last reply; save_ment is the text a send reply returns,
     * and it is stored as the next prefilled draft.
     */
    private String message = "", save_ment = "";
    /**
     * suPay is the success code of the last send reply and user_point the balance that reply
     * reported; both keep their old values when the reply lacks those keys.
     */
    private int suPay, user_point = 0;

    // 리스트 관련
    private int page, pageEnd;
    /**
     * Rebuilt by every init(), so each refresh binds a new adapter to a new list.
     */
    private SaleListAdapter listAdapter;
    /**
     * firstValue is empty for the first page and afterwards holds the first_value of the previous
     * reply, which is sent back unchanged with the next page request.
     */
    private String keyword, firstValue = "";
    /**
     * The same list object is handed to SaleListAdapter, so rows added here by HttpProcess appear
     * after notifyDataSetChanged.
     */
    private List<Talk2Item> talks;
    /**
     * Written by HttpProcess, HttpMessage and HttpMessageFree; onPostExecute treats null as a
     * connection failure. HttpDeleteTalk uses its own local variable instead.
     */
    private JSONObject json = null;
    /**
     * One reference shared by all tasks; each onPreExecute replaces it, and each onPostExecute
     * dismisses whatever it holds at that time.
     */
    private AppProgress2Dialog progressDialog;

    /**
     * Copied from the fragment arguments and passed as-is in every list request.
     */
    private String distance = "", userpop = "";

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments, because getArguments() returns null
        // otherwise and this line throws; a missing key yields a null string.
        distance = getArguments().getString("distance");
        userpop = getArguments().getString("userpop");

        // If the package lookup throws, only the stack trace is printed and pi stays null.
        try {
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, wires the list and swipe layout, and immediately loads page one, so
        // each new view starts from a fresh list.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all_list, container, false);

        // Must be assigned before refresh() below, because the tasks started there read the static
        // context.
        context = getActivity();

        // 로그인 여부 체크
        if(App2Function.checkLogin(getActivity())) {
            flagLogin = true;
        } else {
            flagLogin = false;
        }

        layList = (LinearLayout) rootView.findViewById(R.id.lay_list);
        layInfo = (LinearLayout) rootView.findViewById(R.id.lay_info);

        // 리스트뷰
        listView = (ListView) rootView.findViewById(R.id.list);

        // Swipe View
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // A pull-down gesture calls onRefresh, which reruns refresh() and discards all loaded
        // pages.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                                             android.R.color.holo_red_light,
                                             android.R.color.holo_green_light,
                                             android.R.color.holo_blue_bright);
        mSwipeLayout.post(new Runnable() {
            @Override public void run() {
            }
        });

        // Runs only after listView and mSwipeLayout are assigned, since init() and the offline
        // branch use both.
        refresh();

        return rootView;
    }

    /**
     * Resets the list through init(), then loads page one if the device is online; offline, it
     * stops the swipe spinner and shows an alert, leaving the new list empty.
     */
    private void refresh() {

        // init() runs before the online check, so the old rows are cleared even when no request is
        // sent.
        init();

        // 인터넷 연결을 확인한다.
        if(App2Function.jbIsOnline(getActivity())) {
            new HttpProcess().execute();
        } else {
            // In the online branch the spinner is stopped later, in HttpProcess.onPostExecute.
            mSwipeLayout.setRefreshing(false);
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    }).show();
        }

    }

    private void init() {

        // HttpProcess increments page before each request, so resetting to 0 makes the first
        // request ask for page 1 and the first scroll load ask for page 2.
        page = 0;

        // Reads the static search field of Fragment2All, which must already exist when this
        // fragment builds its view; the trimmed text is sent as the keyword of every page until
        // the next refresh.
        keyword = Fragment2All.edtKeyword.getText().toString().trim();
        firstValue = "";
        // A new list and adapter replace the old ones instead of clearing them, so any row bound
        // to the old adapter is dropped at once.
        talks = new ArrayList<Talk2Item>();
        listAdapter = new SaleListAdapter(getActivity(), talks);
        listView.setAdapter(listAdapter);

        // 스크롤 체크
        listView.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requiring firstVisibleItem > 0 means paging starts only after the user has
                // scrolled past the first row, so a short list that fits on screen, or an empty
                // list, does not request more pages.
                if(firstVisibleItem > 0) {
                    // Example: firstVisibleItem 12 and visibleItemCount 8 give lastVisible 20;
                    // with totalItemCount 20 the bottom is reached and the next page is requested.
                    int lastVisible = firstVisibleItem + visibleItemCount;
                    if (lastVisible == totalItemCount && loadingMore == false) {
                        // The flag is set before the online check, so after the offline alert it
                        // stays true and further scrolling sends nothing until a later list reply
                        // is parsed.
                        loadingMore = true;

                        // 인터넷 연결을 확인한다.
                        if(App2Function.jbIsOnline(getActivity())) {
                            new HttpProcess().execute();
                        } else {
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(R.string.infor)
                                    .setMessage(R.string.internet)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                    }).show();
                        }
                    }
                }
            }
        });

    }

    @Override public void onRefresh() {
        // Pull-to-refresh reloads from page one with the current keyword.
        refresh();
    }

    /**
     * Builds the coin-chat compose dialog: name is an HTML header line, uso the recipient's
     * user_sno and coin the post's talk_coin string. The send button accepts 1 to 200 characters
     * after trimming and then starts HttpMessage.
     */
    private void callTalkSendBox(String name, final String uso, final String coin) {
        final LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);
        final EditText edtMessage = (EditText) linearLayout.findViewById(R.id.edtMessage);
        final TextView textContent = (TextView) linearLayout.findViewById(R.id.tv_content);
        TextView textPoint = (TextView) linearLayout.findViewById(R.id.txtPoint);
        TextView textTitle = (TextView) linearLayout.findViewById(R.id.txtTitle);

        // 버튼 셋팅
        Button btnLeft = (Button) linearLayout.findViewById(R.id.bt_left);
        Button btnRight = (Button) linearLayout.findViewById(R.id.bt_right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Dismisses the dialog held in the shared field, which is the one this method
                // assigned last.
                if(mSupportInfoDialog != null)
                    mSupportInfoDialog.dismiss();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimming means a message made only of spaces counts as empty.
                String message = edtMessage.getText().toString().trim();

                if(message.length() == 0) {
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.info_no_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtMessage.requestFocus();
                                }
                            }).show();
                } else if(message.length() > 200) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length), Integer.toString(message.length())))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtMessage.requestFocus();
                                }
                            }).show();
                } else {
                    // 인터넷 연결을 확인한다.
                    if(App2Function.jbIsOnline(getActivity())) {
                        // The argument order matters: HttpMessage reads args[0] as recipient,
                        // args[1] as text and args[2] as coin.
                        new HttpMessage().execute(uso, message, coin);
                    } else {
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                }).show();
                    }
                }
            }
        });

        // The name string is HTML built by the row's chat button, with colour, age and distance.
        textContent.setText(Html.fromHtml(name));
        textTitle.setText(getString(R.string.consul_talk));

        // Groups digits by thousands, so a balance of 1234567 is shown as 1,234,567 and 0 as 0.
        DecimalFormat df = new DecimalFormat("#,###,###");
        // Shows the locally stored balance, which the send tasks update after a successful send.
        String ment = df.format(App2Function.getMemberInt(context, "user_point"));
        textPoint.setText(Html.fromHtml("지금 발송시 <font color='#DA6D22'><b>1코인</b></font>이 차감되며 이후부터 대화를 보낼때마다 상대방에게 <font color='#B66D92'><b>" + coin + "코인</b></font>이 전달되는 코인채팅 입니다.<br>" + getResources().getString(R.string.info_26) + " <font color='#B66D92'><b>" + ment + "</b></font> " + getResources().getString(R.string.info_27)));

        SharedPreferences sPrefs = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
        // Prefills the draft saved under "last_talk" by the last successful send, or an empty
        // field if none was saved.
        edtMessage.setText(sPrefs.getString("last_talk", ""));

        // A new Dialog is built on every call and replaces the previous reference in the field.
        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        // requestWindowFeature has to come before setContentView, or Android throws.
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(linearLayout);
        mSupportInfoDialog.show();
    }

    /**
     * Same compose dialog for posts whose coin value is "0": no title is set, the hint text
     * describes a one-time charge, and the send button starts HttpMessageFree with only recipient
     * and text.
     */
    private void callTalkSendBoxFree(String name, final String uso) {

        final LinearLayout linearLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);
        final EditText edtMessage = (EditText) linearLayout.findViewById(R.id.edtMessage);
        final TextView textContent = (TextView) linearLayout.findViewById(R.id.tv_content);
        TextView textPoint = (TextView) linearLayout.findViewById(R.id.txtPoint);

        // 버튼 셋팅
        Button btnLeft = (Button) linearLayout.findViewById(R.id.bt_left);
        Button btnRight = (Button) linearLayout.findViewById(R.id.bt_right);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(mSupportInfoDialog != null)
                    mSupportInfoDialog.dismiss();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Validation matches the coin dialog: empty after trimming, or over 200 trimmed
                // characters, only shows an alert.
                String message = edtMessage.getText().toString().trim();

                if(message.length() == 0) {
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.info_no_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtMessage.requestFocus();
                                }
                            }).show();
                } else if(message.length() > 200) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length), Integer.toString(message.length())))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtMessage.requestFocus();
                                }
                            }).show();
                } else {
                    // 인터넷 연결을 확인한다.
                    if(App2Function.jbIsOnline(getActivity())) {
                        // HttpMessageFree reads args[0] as recipient and args[1] as text; no coin
                        // value is sent.
                        new HttpMessageFree().execute(uso, message);
                    } else {
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                }).show();
                    }
                }
            }
        });

        textContent.setText(Html.fromHtml(name));

        DecimalFormat df = new DecimalFormat("#,###,###");
        String ment = df.format(App2Function.getMemberInt(context, "user_point"));
        textPoint.setText(Html.fromHtml("지금 발송시만 <font color='#B66D92'><b>1코인</b></font>이 차감되며 이후 대화는 코인이 차감되지 않습니다.<br>" + getResources().getString(R.string.info_26) + " <font color='#B66D92'><b>" + ment + "</b></font> " + getResources().getString(R.string.info_27)));

        SharedPreferences sPrefs = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
        edtMessage.setText(sPrefs.getString("last_talk", ""));

        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(linearLayout);
        mSupportInfoDialog.show();
    }

    /**
     * Sends a free-chat message to talk_3send.php and stores the reply's success, message,
     * save_ment and user_point in the shared fields. onPostExecute handles code 2 by offering a
     * coin purchase, code 1 by saving the draft and syncing points, and any other code with an
     * alert.
     */
    private class HttpMessageFree extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the static context, which onCreateView set to the hosting activity.
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> map = new HashMap<String, String>();
            // The sender is identified by the stored user_sno and user_uuid; the recipient comes
            // from the first argument.
            map.put("from_user_sno", App2Function.getMember(context, "user_sno"));
            map.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            map.put("to_user_sno", args[0]);
            map.put("to_message", args[1]);
            map.put("user_device", "A");
            map.put("user_app_code", "CM2");

            String url = App2Function.getServerUrl(context, "app1") + "/chat/talk_3send.php";
            // Stored in the shared field so onPostExecute can tell a failed connection (null) from
            // a reply.
            json = App2Http.httpRequest(url, map);
            if (json != null) {
                // The keys are read in order and a missing one throws, so later fields keep
                // earlier values; for example, a reply lacking save_ment updates suPay and message
                // but leaves user_point as the previous reply set it.
                try {
                    suPay = json.getInt("success");
                    message = json.getString("message");
                    save_ment = json.getString("save_ment");
                    user_point = json.getInt("user_point");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result travels through the shared fields, not the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed before the isAdded check, so it closes even when the
            // fragment has left its activity.
            if(progressDialog != null)
                progressDialog.dismiss();
            // getActivity() and getString() need an attached fragment, so nothing else runs after
            // the user has left.
            if (!isAdded()) return;

            // 접속 에러
            if(json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            // Code 2 shows the server's HTML message; confirm opens Coin2Buy when
            // App2Function.checkPlayService passes, and otherwise shows the info_google alert.
            if (suPay == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.infor);
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // 구글 플레이 서비스 체크
                                if (App2Function.checkPlayService(context)) {
                                    // 구글 플레이 서비스 체크
                                    if (App2Function.checkPlayService(context)) {
                                        Intent intent = new Intent(getActivity(), Coin2Buy.class);
                                        startActivity(intent);

                                    } else {
                                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                                .setTitle(R.string.infor)
                                                .setMessage(R.string.info_google)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                                }).show();
                                    }
                                } else {
                                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(R.string.infor)
                                            .setMessage(R.string.info_google)
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { }
                                            }).show();
                                }
                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                builder.show();


            } else if (suPay == 1) {
                // 내용을 저장한다.
                SharedPreferences sPrefs = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the saved save_ment is the draft the next
                // compose dialog prefills.
                SharedPreferences.Editor ed = sPrefs.edit();
                ed.putString("last_talk", save_ment);
                ed.commit();

                // 포인트 싱크
                App2Function.setMemberInt(context, "user_point", user_point);

                // The compose dialog closes only on success; on any other code the user keeps the
                // typed text.
                if(mSupportInfoDialog != null)
                    mSupportInfoDialog.dismiss();

                App2Function.JBToast(getActivity(), message);

            } else {
                // Any code other than 1 or 2 lands here; when "success" could not be read, suPay
                // still holds the previous reply's code.
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
            }

        }
    }

    /**
     * Deletes one talk post by its talk_sno and reloads the list on success; it keeps its own JSON
     * reply and success code, so the shared fields stay untouched.
     */
    private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {

        /**
         * Defaults to 0, so a reply without "success" shows the error alert.
         */
        private int success1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses getActivity() instead of the static context; both refer to the hosting activity
            // while the fragment is attached.
            progressDialog = AppProgress2Dialog.show(getActivity(), true);
        }

        @Override
        protected JSONObject doInBackground(final String... args) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("user_sno", App2Function.getMember(context, "user_sno"));
            map.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            map.put("talk_sno", args[0]);
            map.put("user_device", "A");
            map.put("user_app_code", "CM2");

            String url = App2Function.getServerUrl(context, "app1") + "/chat/talk_delete2.php";
            // A local variable that hides the shared json field.
            JSONObject json = App2Http.httpRequest(url, map);
            if(json != null) {
                try {
                    success1 = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject json) {
            if(progressDialog != null)
                progressDialog.dismiss();
            // Stops before getActivity() or getString() is used on a detached fragment.
            if (!isAdded()) return;

            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            if (success1 == 1) {
                App2Function.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));

                // The deleted row disappears because the whole list is reloaded from page one, not
                // because it is removed locally.
                refresh();

            } else {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage(R.string.str_error)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
            }
        }
    }

    /**
     * Sends a coin-chat message to consul_3send.php with the coin value as to_coin; reply handling
     * is the same as HttpMessageFree: code 2 offers coins, code 1 saves the draft, syncs points
     * and closes the dialog, others alert.
     */
    private class HttpMessage extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("from_user_sno", App2Function.getMember(context, "user_sno"));
            map.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            map.put("to_user_sno", args[0]);
            map.put("to_message", args[1]);
            // The coin string comes from the post's talk_coin, as passed by callTalkSendBox.
            map.put("to_coin", args[2]);
            map.put("user_device", "A");
            map.put("user_app_code", "CM2");

            String url = App2Function.getServerUrl(context, "app1") + "/chat/consul_3send.php";
            // Overwrites the shared json that HttpProcess also uses.
            json = App2Http.httpRequest(url, map);
            if (json != null) {
                try {
                    // As in HttpMessageFree, a missing key stops parsing and leaves the remaining
                    // fields at their previous values.
                    suPay = json.getInt("success");
                    message = json.getString("message");
                    save_ment = json.getString("save_ment");
                    user_point = json.getInt("user_point");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(progressDialog != null)
                progressDialog.dismiss();
            // Only the spinner is dismissed when the fragment is detached.
            if (!isAdded()) return;

            // 접속 에러
            if(json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            // Code 2 lets the user buy coins through Coin2Buy when the Play services check passes.
            if (suPay == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.infor);
                builder.setMessage(Html.fromHtml(message));
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // 구글 플레이 서비스 체크
                                if (App2Function.checkPlayService(context)) {
                                    // 구글 플레이 서비스 체크
                                    if (App2Function.checkPlayService(context)) {
                                        Intent intent = new Intent(getActivity(), Coin2Buy.class);
                                        startActivity(intent);

                                    } else {
                                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                                .setTitle(R.string.infor)
                                                .setMessage(R.string.info_google)
                                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                                }).show();
                                    }
                                } else {
                                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(R.string.infor)
                                            .setMessage(R.string.info_google)
                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) { }
                                            }).show();
                                }

                            }
                        }).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                builder.show();


            } else if (suPay == 1) {
                // 내용을 저장한다.
                SharedPreferences sPrefs = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
                // Saves the server's save_ment as the next prefilled draft.
                SharedPreferences.Editor ed = sPrefs.edit();
                ed.putString("last_talk", save_ment);
                ed.commit();

                // 포인트 싱크
                App2Function.setMemberInt(context, "user_point", user_point);

                if(mSupportInfoDialog != null)
                    mSupportInfoDialog.dismiss();

                // Success shows the server message as a toast after the compose dialog closes.
                App2Function.JBToast(getActivity(), message);

            } else {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) { }
                        }).show();
            }

        }
    }

    /**
     * Loads one page of posts: it increments page, posts the filters and paging anchor to
     * talk_clist.php, then in onPostExecute either logs out on code 4 or appends the parsed rows
     * and checks for a forced update.
     */
    private class HttpProcess extends AsyncTask<String, String, String> {

        /**
         * Default 0; any code other than 4, including 0, goes on to parse the list.
         */
        private int success1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... params) {

            // Runs on the background thread; with page reset to 0 by init(), the first request
            // sends page=1 and each scroll load sends the next number.
            page++;

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("page", Integer.toString(page));
            map.put("user_sno", App2Function.getMember(context, "user_sno"));
            map.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            map.put("distance", distance);
            map.put("userpop", userpop);
            map.put("keyword", keyword);
            // Empty on the first page; later pages send the first_value of the previous reply.
            map.put("first_value", firstValue);
            map.put("user_device", "A");
            map.put("user_app_code", "CM2");

            String url = App2Function.getServerUrl(context, "app1") + "/chat/talk_clist.php";
            // Written to the shared field, so a send task finishing in between can replace the
            // reply before onPostExecute reads it.
            json = App2Http.httpRequest(url, map);
            if(json != null) {
                try {
                    success1 = json.getInt("success");
                    message = json.getString("message");
                    // pageEnd is read after message, so a reply missing either key leaves pageEnd
                    // at its previous value.
                    pageEnd = json.getInt("pageEnd");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            if(progressDialog != null)
                progressDialog.dismiss();

            // The swipe spinner stops on every outcome, before any early return.
            mSwipeLayout.setRefreshing(false);
            // After the user has left, a list reply still hands search_able to MainAc, but the
            // toast and the dialog that need this fragment's activity are skipped.
            if (!isAdded() && (json == null || success1 == 4)) return;

            // 접속 에러
            if(json == null) {
                // Reached only while the fragment is attached, because of the check above.
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            // Code 4 shows a dialog that cannot be cancelled; confirm deletes the stored member
            // data through App2Function.delMember and closes the main screen through
            // MainAc.mainFinish.
            if(success1 == 4) {

                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.infor)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App2Function.delMember(context);
                                MainAc.mainFinish();
                            }
                        }).show();

            } else {

                JSONArray data;
                try {
                    // getJSONArray throws when data_list is missing or not an array, which lands
                    // in the catch below and shows the "no result" panel.
                    data = json.getJSONArray("data_list");

                    // Stored for the next page request.
                    firstValue = json.getString("first_value");

                    // 앱 업데이트를 체크한다.
                    recent_version_code = json.getInt("recent_version_code");
                    // These update fields are read before the rows, so a reply without them shows
                    // no rows even if data_list is present.
                    openApp = json.getString("openApp");
                    storeUrl = json.getString("storeUrl");
                    updateMess = json.getString("updateMess");
                    updateMode = json.getString("updateMode");
                    MainAc.buttonAble(json.getString("search_able"));

                    // Each element is cast to JSONObject and every key is required; one missing
                    // key aborts the loop, rows already added stay in talks, notifyDataSetChanged
                    // is skipped and the catch shows layInfo.
                    for(int i = 0; i < data.length(); i++) {
                        JSONObject result = (JSONObject) data.get(i);

                        Talk2Item talk = new Talk2Item();
                        talk.setTalkSno(result.getString("talk_sno"));
                        talk.setTalkMemo(result.getString("talk_memo"));
                        talk.setTalkUdate(result.getString("talk_udate"));
                        talk.setTalkImage(result.getString("talk_image"));
                        talk.setTalkThum(result.getString("talk_thum"));
                        talk.setTalkImage2(result.getString("talk_image2"));
                        talk.setTalkThum2(result.getString("talk_thum2"));
                        talk.setTalkImage3(result.getString("talk_image3"));
                        talk.setTalkThum3(result.getString("talk_thum3"));
                        talk.setTalkImage4(result.getString("talk_image4"));
                        talk.setTalkThum4(result.getString("talk_thum4"));
                        talk.setTalkImage5(result.getString("talk_image5"));
                        talk.setTalkThum5(result.getString("talk_thum5"));
                        talk.setTalkDistance(result.getString("talk_distance"));
                        talk.setTalkCoin(result.getString("talk_coin"));
                        talk.setUserSno(result.getString("user_sno"));
                        talk.setUserName(result.getString("user_name"));
                        talk.setUserSex(result.getString("user_sex"));
                        talk.setUserAge(result.getString("user_age"));
                        talk.setUserImage(result.getString("user_image"));
                        talk.setUserThum(result.getString("user_thum"));
                        talk.setUserAdmin(result.getString("user_admin"));
                        talk.setAdImg(result.getString("ad_img"));
                        talk.setAdTitle(result.getString("ad_title"));
                        talk.setAdMemo(result.getString("ad_memo"));
                        talk.setAdUrl(result.getString("ad_url"));
                        talk.setUserAuth(result.getString("user_auth"));
                        talk.setUserMind(result.getString("user_mind"));
                        talk.setUserAsset(result.getString("user_asset"));

                        talks.add(talk);
                    }

                    layInfo.setVisibility(View.GONE);
                    // The adapter reads the talks list directly, so new rows appear only after
                    // this call.
                    listAdapter.notifyDataSetChanged();

                    // Cleared only on this success path, so the scroll listener may request the
                    // next page again.
                    loadingMore = false;

                    // 페이지가 끝이면 스크롤할 필요 없다.
                    if(pageEnd == 1) {
                        // Removing the listener stops paging after the last page; init() attaches
                        // a new one on the next refresh.
                        listView.setOnScrollListener(null);
                    }

                    // 업데이트 체크
                    Boolean update = false;
                    // Only updateMode "F" opens the update dialog; any other value skips it.
                    if(updateMode.equals("F"))
                        update = true;

                    if(update) {
                        // Confirm opens the store link and finishes the activity; cancel finishes
                        // it too unless openApp is "Y".
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setTitle(R.string.info_update_title);
                        builder.setMessage(Html.fromHtml(updateMess));
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        if(storeUrl.contains("market://") || storeUrl.contains("http://") || storeUrl.contains("https://")) {
                                            intent.setData(Uri.parse(storeUrl));
                                        } else {
                                            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                                        }
                                        startActivity(intent);
                                        // Finishes the activity after the store intent is started.
                                        getActivity().finish();
                                    }
                                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // openApp이 Y가 아니면 종료한다.
                                        if(!openApp.equals("Y"))
                                            getActivity().finish();
                                    }
                                });
                        // Shown only after this page's rows have been added.
                        builder.show();
                    }


                } catch (JSONException e) {
                    // Any JSONException from the reads in this block ends here, including a
                    // missing key in one row.
                    App2Log.i("검색 결과 없음.");
                    e.printStackTrace();
                    // The panel is shown while rows from earlier pages stay in the list.
                    layInfo.setVisibility(View.VISIBLE);
                }

            }

        }
    }

    /**
     * Binds Talk2Item rows to row_clist views; it holds the same list object HttpProcess appends
     * to, so it has no data of its own.
     */
    private class SaleListAdapter extends BaseAdapter {
        private Activity activity;
        private List<Talk2Item> talks;

        /**
         * The list is kept by reference; init() builds a new adapter whenever it builds a new
         * list.
         */
        public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
            this.activity = activity;
            this.talks = talks;
        }

        @Override public int getCount() {
            // Follows the shared list, so counts change only after notifyDataSetChanged.
            return talks.size();
        }

        @Override public Object getItem(int location) {
            return talks.get(location);
        }

        @Override public long getItemId(int position) {
            // Positions double as IDs, since the list has no other stable key here.
            return position;
        }

        /**
         * Uses a ViewHolder so a recycled row skips findViewById; because rows are reused, every
         * visibility, image and listener that one row state sets must be reset in the other
         * branches.
         */
        @Override public View getView(int position, View rowView, ViewGroup parent) {
            ViewHolder holder = null;

            if (rowView == null) {
                LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Inflated only when the list has no view to recycle; the holder is stored as the
                // view's tag for later reuse.
                rowView = mInflater.inflate(R.layout.row_clist, null);

                holder = new ViewHolder();
                holder.txtMemo = (TextView) rowView.findViewById(R.id.txtMemo);
                holder.txtName = (TextView) rowView.findViewById(R.id.txtName);
                holder.txtWdate = (TextView) rowView.findViewById(R.id.txtWdate);
                holder.imgFile = (ImageView) rowView.findViewById(R.id.imgFile);
                holder.imgFile2 = (ImageView) rowView.findViewById(R.id.imgFile2);
                holder.imgFile3 = (ImageView) rowView.findViewById(R.id.imgFile3);
                holder.imgFile4 = (ImageView) rowView.findViewById(R.id.imgFile4);
                holder.imgFile5 = (ImageView) rowView.findViewById(R.id.imgFile5);
                holder.btnChat = (ImageView) rowView.findViewById(R.id.btnChat);
                holder.btnDel = (ImageView) rowView.findViewById(R.id.btnDel);
                holder.layAD = (LinearLayout) rowView.findViewById(R.id.layAD);
                holder.layTalk = (LinearLayout) rowView.findViewById(R.id.layTalk);
                holder.imgAD = (ImageView) rowView.findViewById(R.id.imgAD);
                holder.txtAdTitle = (TextView) rowView.findViewById(R.id.txtAdTitle);
                holder.txtAdMemo = (TextView) rowView.findViewById(R.id.txtAdMemo);
                holder.txtCoin = (TextView) rowView.findViewById(R.id.txtCoin);

                rowView.setTag(holder);

            } else {
                // A recycled row still shows the previous item's content until the code below
                // overwrites it.
                holder = (ViewHolder) rowView.getTag();
            }

            // 광고가 있으면 보여준다.
            final Talk2Item item = talks.get(position);
            // A row is a plain talk only when both ad_img and ad_title are empty; for example,
            // ad_img "" with a non-empty ad_title still shows the ad layout without an image.
            if(item.getAdImg().equals("") && item.getAdTitle().equals("")) {
                holder.layAD.setVisibility(View.GONE);
                holder.layTalk.setVisibility(View.VISIBLE);

            } else {
                holder.layAD.setVisibility(View.VISIBLE);
                holder.layTalk.setVisibility(View.GONE);

                // Ad title and text are rendered as HTML.
                holder.txtAdTitle.setText(Html.fromHtml(item.getAdTitle()));
                holder.txtAdMemo.setText(Html.fromHtml(item.getAdMemo()));

                if(!item.getAdImg().equals("")) {
                    holder.imgAD.setVisibility(View.VISIBLE);
                    // Picasso loads the ad image asynchronously, resized to 200 by 200 and
                    // centre-cropped.
                    Picasso.with(getActivity()).load(item.getAdImg())
                            .resize(200, 200)
                            .centerCrop()
                            .into(holder.imgAD);

                } else {
                    // Clears the recycled image before hiding it, so a previous ad picture cannot
                    // reappear.
                    holder.imgAD.setImageResource(R.drawable.blank_dot);
                    holder.imgAD.setVisibility(View.GONE);
                }
                holder.imgAD.setTag(item);

                holder.layAD.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View view) {
                        if (item.getAdUrl().contains("market://") || item.getAdUrl().contains("http://") || item.getAdUrl().contains("https://")) {
                            Intent it  = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAdUrl()));
                            context.startActivity(it);
                        } else {
                            try {
                                Class<?> ourClass = Class.forName(item.getAdUrl());
                                Intent intent = new Intent(context, ourClass);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // The talk fields below are also bound for ad rows, whose talk layout is hidden.
            holder.txtMemo.setText(item.getTalkMemo());

            if(item.getUserAdmin().equals("Y")) {
                // Admin posts show no date or distance.
                holder.txtWdate.setText("  ");
            } else {
                // Shows the update time and distance, with "Km" appended to the server value.
                holder.txtWdate.setText(item.getTalkUdate() + "  " + item.getTalkDistance() + "Km");
            }

            // Admin posts get the admin notice label and a tinted background; female and all other
            // members get their name, sex label and age in a sex-specific colour on white.
            if(item.getUserAdmin().equals("Y")) {
                // 운영자
                holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_admin) + "'>" + getResources().getString(R.string.str_admin_notice) + "</font> "));
                holder.layTalk.setBackgroundColor(Color.parseColor("#FDFFF8"));

            } else if(item.getUserSex().equals("F")) {
                // 회원 닉네임
                holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_woman) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> "));
                holder.layTalk.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                // 회원 닉네임
                holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_man) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> "));
                holder.layTalk.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            // 코인이 있으면
            if(item.getTalkCoin().equals("0")) {
                // Only the exact string "0" hides the coin label; any other value, even an empty
                // string, shows it.
                holder.txtCoin.setVisibility(View.GONE);
            } else {
                holder.txtCoin.setText(item.getTalkCoin() + " " + getString(R.string.str_honey));
                holder.txtCoin.setVisibility(View.VISIBLE);
                // Coin posts get the tinted background, replacing the colour chosen for the member
                // above.
                holder.layTalk.setBackgroundColor(Color.parseColor("#FDFFF8"));
            }

            // 이미지 뷰
            final ArrayList<String> imgArray = new ArrayList<String>();
            // With a thumbnail, the first image loads with a thicker darker border; without one, a
            // placeholder for F, M or any other sex value loads from the image server.
            if(!item.getTalkThum().equals("")) {
                holder.imgFile.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(item.getTalkThum())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new BitmapBorder2Trans(2, 8, Color.parseColor("#777777")))
                        .into(holder.imgFile);

            } else {
                if(item.getUserSex().equals("F")) {
                    Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/woman5.png")
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(1, 8, Color.parseColor("#999999")))
                            .into(holder.imgFile);
                } else if(item.getUserSex().equals("M")) {
                    Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/man5.png")
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(1, 8, Color.parseColor("#999999")))
                            .into(holder.imgFile);
                } else {
                    Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/who.png")
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(1, 8, Color.parseColor("#999999")))
                            .into(holder.imgFile);
                }

            }
            // Only imgFile gets a click handler. The listener holds the list itself, so images 2
            // to 5, added below, are included when it is clicked.
            if(!item.getTalkImage().equals("")) {
                imgArray.add(item.getTalkImage());

                // 리스너
                holder.imgFile.setOnClickListener(new View.OnClickListener(){
                    @Override public void onClick(View view) {
                        Intent intent = new Intent(context, Photo2ViewPager.class);
                        // The viewer opens at index 0, the first image.
                        intent.putExtra("imgPosition", 0);
                        intent.putExtra("imgArray", imgArray);
                        startActivity(intent);
                    }
                });
            } else {
                // Clears any listener left on a recycled row whose item had an image.
                holder.imgFile.setOnClickListener(null);
            }

            // 이미지 뷰2
            if(!item.getTalkThum2().equals("")) {
                // The thumbnail decides whether an image is included; the full-size URL is added
                // in the same order as the thumbnails shown.
                imgArray.add(item.getTalkImage2());

                holder.imgFile2.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(item.getTalkThum2())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new BitmapBorder2Trans(2, 8, Color.parseColor("#777777")))
                        .into(holder.imgFile2);
            } else {
                // Resets a recycled view to a blank drawable before hiding it, so the previous
                // row's picture cannot show.
                holder.imgFile2.setImageResource(R.drawable.blank_dot);
                holder.imgFile2.setVisibility(View.GONE);
            }

            // 이미지 뷰3
            if(!item.getTalkThum3().equals("")) {
                imgArray.add(item.getTalkImage3());

                holder.imgFile3.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(item.getTalkThum3())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new BitmapBorder2Trans(2, 8, Color.parseColor("#777777")))
                        .into(holder.imgFile3);
            } else {
                holder.imgFile3.setImageResource(R.drawable.blank_dot);
                holder.imgFile3.setVisibility(View.GONE);
            }

            // 이미지 뷰4
            if(!item.getTalkThum4().equals("")) {
                imgArray.add(item.getTalkImage4());

                holder.imgFile4.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(item.getTalkThum4())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new BitmapBorder2Trans(2, 8, Color.parseColor("#777777")))
                        .into(holder.imgFile4);
            } else {
                holder.imgFile4.setImageResource(R.drawable.blank_dot);
                holder.imgFile4.setVisibility(View.GONE);
            }

            // 이미지 뷰5
            if(!item.getTalkThum5().equals("")) {
                imgArray.add(item.getTalkImage5());

                holder.imgFile5.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(item.getTalkThum5())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new BitmapBorder2Trans(2, 8, Color.parseColor("#777777")))
                        .into(holder.imgFile5);
            } else {
                holder.imgFile5.setImageResource(R.drawable.blank_dot);
                holder.imgFile5.setVisibility(View.GONE);
            }

            // 버튼 삭제
            if(item.getUserSno().equals(App2Function.getMember(context, "user_sno"))) {
                holder.btnDel.setVisibility(View.VISIBLE);
                holder.btnChat.setVisibility(View.GONE);

                // 현재 회원 정보와 글의 회원 정보가 맞으면
                holder.btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion asks for confirmation and then checks the connection before
                        // HttpDeleteTalk runs with this post's talk_sno.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                        builder.setTitle(R.string.confirm_del);
                        builder.setMessage(R.string.talk_del);
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // 인터넷 연결을 확인한다.
                                        if(App2Function.jbIsOnline(getActivity())) {
                                            new HttpDeleteTalk().execute(item.getTalkSno());
                                        } else {
                                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                                                    .setTitle(R.string.infor)
                                                    .setMessage(R.string.internet)
                                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                                    }).show();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                        builder.show();
                    }
                });

            } else if(item.getUserAdmin().equals("Y")) {
                // 운영자
                holder.btnDel.setVisibility(View.GONE);
                holder.btnChat.setVisibility(View.GONE);

            } else {
                holder.btnDel.setVisibility(View.GONE);
                holder.btnChat.setVisibility(View.VISIBLE);

                // The chat bubble is red for female posters and blue for all others.
                if(item.getUserSex().equals("F"))
                    holder.btnChat.setImageResource(R.drawable.icon_bubble_red);
                else
                    holder.btnChat.setImageResource(R.drawable.icon_bubble_blue);

                holder.btnChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login is checked when the button is clicked, not when the row is bound;
                        // a member who is not logged in is offered Profile2Ac instead.
                        if(App2Function.checkLogin(context)) {

                            String name;

                            // 회원 닉네임
                            if(item.getUserSex().equals("F")) {
                                // Builds the HTML header shown in the compose dialog, with the
                                // distance appended after the name.
                                name = "<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_woman) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> " + item.getTalkDistance() + "Km";
                            } else {
                                name = "<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_man) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> " + item.getTalkDistance() + "Km";
                            }

                            // The exact string "0" opens the free dialog; any other coin value
                            // opens the coin dialog and is sent as to_coin.
                            if(item.getTalkCoin().equals("0")) {
                                callTalkSendBoxFree(name, item.getUserSno());
                            } else {
                                callTalkSendBox(name, item.getUserSno(), item.getTalkCoin());
                            }

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                            builder.setMessage(R.string.info_join_go);
                            builder.setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(getActivity(), Profile2Ac.class);
                                            startActivity(intent);
                                        }
                                    }).setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                            builder.show();
                        }
                    }
                });
            }

            // Tags are set on every bind, so a recycled button carries the current item.
            holder.btnChat.setTag(item);
            holder.btnDel.setTag(item);

            return rowView;
        }

        /**
         * Holds the child views found when a row is inflated, so each rebind reuses them.
         */
        private class ViewHolder {
            TextView txtWdate, txtMemo, txtName, txtDistance, txtAdTitle, txtAdMemo, txtCoin;
            ImageView imgFile, imgFile2, imgFile3, imgFile4, imgFile5, btnDel, btnChat, imgProfile, imgAD;
            LinearLayout layAD, layTalk;
        }
    }
}

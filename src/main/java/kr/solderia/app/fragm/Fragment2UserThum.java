/*
 * Shows a paged grid of other users, each with a photo, name, age and distance, and lets the user
 * send a first message to one of them. onCreateView calls refresh, which resets paging through
 * init and starts HttpProcess. HttpProcess asks the user_list endpoint for the next page and
 * appends the parsed rows to the talks list that SaleListAdapter draws. EndScrollListener starts
 * the next page when the grid is scrolled to its end, and pull-to-refresh restarts from page one.
 * A chat button on each cell opens callTalkSendBox, whose send button runs HttpMessage against the
 * talk send endpoint and handles the coin-related reply codes.
 */
package kr.solderia.app.fragm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.Rounded2Transform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2UserThum extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private LinearLayout layList, layInfo;
    private GridView listView;
    /**
     * Set when a scroll to the end starts a page load and cleared only after HttpProcess has
     * parsed a page into talks, so one scroll burst starts at most one request.
     */
    boolean loadingMore = false;

    /**
     * page is the last page number requested: init resets it to 0, and each HttpProcess increments
     * it before sending, so the first request asks for page 1. pageEnd comes from the server, and
     * a value of 1 stops further loading.
     */
    private int page, pageEnd;
    private SaleListAdapter listAdapter;
    /**
     * Search text captured by init at each refresh; later pages reuse it even if the search box
     * changes in between.
     */
    private String keyword;
    /**
     * Backing list shared with listAdapter; HttpProcess appends to it, and init replaces it
     * together with the adapter.
     */
    private List<Talk2Item> talks;

    /**
     * Shared by both tasks: each onPreExecute overwrites it, and each onPostExecute dismisses
     * whichever dialog it holds at that moment.
     */
    private AppProgress2Dialog progressDialog;

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Success code of the last message send, written by HttpMessage in the background and read in
     * its onPostExecute: 1 means sent, 2 leads to buying coins, and anything else shows the server
     * text.
     */
    private int suPay;
    /**
     * message is filled by HttpProcess with the list reply's text, because HttpMessage keeps its
     * own; save_ment is the text HttpMessage stores as the next prefill after a successful send.
     */
    private String message = "", save_ment = "";
    /**
     * Coin balance returned by a successful send and copied into the stored member data.
     */
    private int user_point = 0;
    /**
     * Last list reply; HttpProcess writes it on the worker thread and checks it for null on the
     * main thread to tell a failed request from a server answer.
     */
    private JSONObject json = null;

    /**
     * Static and set to the hosting activity in onCreateView; the dialogs, member lookups and
     * server URL calls of this fragment go through it.
     */
    public static Context context;

    /**
     * The message dialog currently open; each callTalkSendBox replaces it, and both the close
     * button and a successful send dismiss it.
     */
    private Dialog mSupportInfoDialog;

    /**
     * Filters passed unchanged into every user_list request.
     */
    private String view_mode="", view_order="";

    /**
     * Static, so its value is shared by every instance of this fragment; onCreate sets it from
     * App2Function.checkLogin.
     */
    public static Boolean flagLogin = false;


    /**
     * The resume, pause and destroy overrides only log the lifecycle step through App2Log after
     * the superclass call.
     */
    @Override
    public void onResume() {
        super.onResume();
        App2Log.i("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        App2Log.i("onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        App2Log.i("onDestroy");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments Bundle, since getArguments() is used
        // without a null check; a missing key yields null for that filter.
        view_mode = getArguments().getString("view_mode");
        view_order = getArguments().getString("view_order");

        // Overwritten each time an instance is created, so the flag reflects the login state at
        // the latest onCreate.
        if(App2Function.checkLogin(getActivity()) == true) {
            flagLogin = true;
        }
        else {
            flagLogin = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        App2Log.i("onCreateView");
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_userthum, container, false);


        // 세팅 초기화
        context = this.getActivity();


        layList = (LinearLayout) rootView.findViewById(R.id.lay_list);
        layInfo = (LinearLayout) rootView.findViewById(R.id.lay_info);

        listView = (GridView) rootView.findViewById(R.id.list);

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // The pull-down gesture calls onRefresh, which reloads from the first page.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);

        // The first load runs here rather than in onCreate because init needs listView, which
        // exists only after the layout above is inflated.
        refresh();

        return rootView;
    }


    /**
     * Starts over from page one: init discards the old list and adapter, then a single HttpProcess
     * fetches the first page. When offline, only an information dialog is shown, and the grid
     * stays empty because init has already cleared it.
     */
    private void refresh() {
        init();

        if (App2Function.jbIsOnline(getActivity()) == true) {
            new HttpProcess().execute();
        } else {
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }

    }


    /**
     * Must run before every first-page request. It resets the page counter, gives the grid a fresh
     * empty list and adapter, and reattaches the end-of-list listener, which HttpProcess removes
     * once the server reports the last page.
     */
    private void init() {
        page = 0;

        // 리스트 세팅
        talks = new ArrayList<Talk2Item>();

        // Reads the search field of Fragment2User, which must already exist when this fragment
        // refreshes; surrounding spaces are dropped, so ' abc ' is sent as 'abc'.
        keyword = Fragment2User.edtKeyword.getText().toString().trim();


        listAdapter = new SaleListAdapter(getActivity(), talks);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new EndScrollListener());
    }


    @Override
    public void onRefresh() {
        refresh();
    }


    //-- 리스트 하단에 도달 되었을 때 --//
    class EndScrollListener implements AbsListView.OnScrollListener {
        /**
         * Starts the next page load when the last item of the grid is on screen. firstVisibleItem
         * must be above 0, so a first page that fits on one screen does not chain more loads by
         * itself. Example: 20 items, first visible 14 and 6 visible gives 14 + 6 = 20, so a load
         * starts; with first visible 13 the sum is 19 and nothing happens.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0
                    && (visibleItemCount + firstVisibleItem) == totalItemCount) {
                // onScroll fires repeatedly while the end stays visible; this flag lets only the
                // first call start a request until HttpProcess clears it.
                if (loadingMore == false) {
                    loadingMore = true;

                    if (App2Function.jbIsOnline(getActivity()) == true) {
                        new HttpProcess().execute();
                    } else {
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }

                }
            }
        }

        /**
         * Scroll state is not needed, because loading is decided from positions alone.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }


    // 쪽지 보내기
    private void callTalkSendBox(String talkHtml, final String userSno) {
        // Builds and shows the first-message dialog for one recipient. talkHtml is the colored
        // name, age and distance header built by the adapter, and userSno is the recipient sent as
        // to_user_sno. The dialog is a plain Dialog with no title and a transparent window, so the
        // inflated layout draws the whole box.
        LinearLayout mLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);

        final EditText edtMessage = (EditText) mLayout.findViewById(R.id.edtMessage);
        TextView txtContent = (TextView) mLayout.findViewById(R.id.tv_content);
        TextView txtPoint = (TextView) mLayout.findViewById(R.id.txtPoint);

        Button btnClose = (Button) mLayout.findViewById(R.id.bt_left);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSupportInfoDialog != null) {
                    mSupportInfoDialog.dismiss();
                }
            }
        });

        // The bt_right button sends the message. The bt_left button above only closes the
        // dialog.
        Button btnSend = (Button) mLayout.findViewById(R.id.bt_right);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The text is trimmed before the checks, so input made only of spaces counts as
                // empty.
                final String message = edtMessage.getText().toString().trim();

                if (message.length() == 0) {
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_no_message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            edtMessage.requestFocus();
                        }
                    }).show();
                } else {
                    // The limit counts characters of the trimmed text: 200 passes, while 201 is
                    // refused. The refusal shows the current length, for example 215, after the
                    // limit message.
                    if (message.length() > 200) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length), Integer.toString(message.length())))
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        edtMessage.requestFocus();
                                    }
                                }).show();
                    } else {
                        // The recipient and the text are passed in this order and read back in
                        // HttpMessage as args[0] and args[1].
                        if (App2Function.jbIsOnline(getActivity()) == true) {
                            // 글 올리기
                            new HttpMessage().execute(userSno, message);
                        } else {
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        }
                    }
                }
            }
        });


        // 텍스트 내용
        txtContent.setText(Html.fromHtml(talkHtml));
        // Formats the cached coin balance with thousands grouping, so 1234567 shows as 1,234,567.
        String user_point_text = new DecimalFormat("#,###,###").format(App2Function.getMemberInt(context, "user_point"));
        txtPoint.setText(Html
                        .fromHtml("지금 발송시만 <font color='#B66D92'><b>1코인</b></font>이 차감되며 이후 대화는 코인이 차감되지 않습니다.<br>" + getResources().getString(R.string.info_26) + " <font color='#B66D92'><b>"
                                + user_point_text + "</b></font> " + getResources().getString(R.string.info_27))
        );


        // 최근 저장된 글 읽어오기
        SharedPreferences prefs = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
        // Prefills the box with the text saved after the last successful send, or leaves it empty
        // when nothing has been saved yet.
        edtMessage.setText(prefs.getString("last_talk", ""));

        // 알림창 띄우기
        mSupportInfoDialog = new Dialog(context);
        // Cancelable, so the back key closes the box just as the close button does.
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means no default dialog frame shows around the inflated
        // layout.
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(mLayout);

        mSupportInfoDialog.show();
    }


    /**
     * Sends the first message on a worker thread and reacts on the main thread. suPay, save_ment
     * and user_point are written to the fragment in doInBackground and read in onPostExecute;
     * AsyncTask runs onPostExecute only after doInBackground returns, so those values are complete
     * when read.
     */
    private class HttpMessage extends AsyncTask<String, String, String> {
        // Its own reply and message, so a list load running at the same time keeps the
        // fragment's.
        private JSONObject json;
        private String message = "";

        protected void onPreExecute() {
            super.onPreExecute();

            // A progress dialog covers the screen while the send runs; it is kept in the shared
            // field so onPostExecute can close it.
            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            // Sender identity comes from the stored member data: the member number and user_uuid
            // go with every send.
            params.put("from_user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("to_user_sno", args[0]);
            params.put("to_message", args[1]);
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");


            // A null reply is treated by onPostExecute as a connection failure.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/talk_3send.php", params);

            if (json != null) {
                try {
                    // Keys are read in order, so a missing key stops the remaining reads and
                    // leaves those fields at their earlier values.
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

        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The user may have left the screen while the request ran.
            if (!isAdded()) return;

            // 인터넷 연결 안됨
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            }

            // 결제 필요
            else if (suPay == 2) {
                // Code 2 shows the server text as HTML with confirm and cancel. Confirming opens
                // Coin2Buy only when App2Function.checkPlayService passes; otherwise a further
                // information dialog is shown instead.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(Html.fromHtml(message)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 코인 구매 화면으로 이동
                        if (App2Function.checkPlayService(context) == true) {
                            Intent intent = new Intent(getActivity(), Coin2Buy.class);
                            startActivity(intent);
                        } else {
                            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_google).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();

            }
            // 발송 성공
            else if (suPay == 1) {
                // Code 1 is success: the server's save_ment replaces the saved prefill text,
                // commit writes it at once, and the new balance is cached so the next dialog shows
                // it.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE).edit();
                editor.putString("last_talk", save_ment);
                editor.commit();

                App2Function.setMemberInt(context, "user_point", user_point);

                // The message box is closed only on success, so after any other reply the typed
                // text stays in place for another try.
                if (mSupportInfoDialog != null) {
                    mSupportInfoDialog.dismiss();
                }
                // 서버 메시지 표시
                App2Function.JBToast(getActivity(), message);
            } else {
                // Any other code shows the server message in a plain information dialog.
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        }
    }


    // 리스트 어댑터
    private class SaleListAdapter extends BaseAdapter {
        /**
         * Adapter over the same talks list the fragment fills. The constructor keeps the
         * reference, so new rows appear when HttpProcess appends to that list and calls
         * notifyDataSetChanged.
         */
        private Activity activity;
        private List<Talk2Item> talks;

        public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
            this.activity = activity;
            this.talks = talks;
        }

        @Override
        public int getCount() {
            return talks.size();
        }

        @Override
        public Object getItem(int location) {
            return talks.get(location);
        }

        @Override
        public long getItemId(int location) {
            // Positions serve as ids, so ids are not stable across a refresh.
            return location;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycled cells are reused through a ViewHolder tag, so findViewById runs only when a
            // new cell is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.row_talk_thum, null);

                holder = new ViewHolder();

                holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
                holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);

                holder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
                holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);

                holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
                holder.btnDel = (ImageView) convertView.findViewById(R.id.btnDel);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The sex field picks the color and label below: 'F' gets the women's resources, and
            // any other value, including an empty string, gets the men's.
            final Talk2Item item = talks.get(position);

            // 닉네임
            if (item.getUserSex().equals("F")) {
                holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + "</font>"));
                holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + getResources().getString(R.string.str_woman) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + "</font>"));
            } else {
                holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + "</font>"));
                holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + getResources().getString(R.string.str_man) + " " + item.getUserAge() + getResources().getString(R.string.str_se) + "</font>"));
            }

            // 거리
            holder.txtWdate.setText( item.getUserDistance() + "Km");

            // 프로필 이미지
            Picasso.with(getActivity()).load(item.getUserThum()).into(holder.imgFile);

            // 프로필 사진 클릭시
            if (!item.getUserImage().equals("")) {
                // A listener is set in both branches, so a recycled cell never keeps the photo
                // viewer of the user it showed before; cells without a full image get a listener
                // that does nothing.
                holder.imgFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent dsp_intent = new Intent(context, Photo2ViewAc.class);
                        dsp_intent.putExtra("image_url", item.getUserImage());
                        context.startActivity(dsp_intent);
                    }
                });
            } else {
                holder.imgFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            // Visibility and background are reset on every bind for the same recycling reason.
            holder.btnChat.setVisibility(View.VISIBLE);
            if (item.getUserSex().equals("F")) {
                holder.btnChat.setBackgroundResource(R.drawable.bg_talk_f);
            } else {
                holder.btnChat.setBackgroundResource(R.drawable.bg_talk_m);
            }

            // 쪽지 보내기
            holder.btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Compares the stored member number with the row's user, so the user cannot
                    // open a message box addressed to themselves.
                    if (App2Function.getMember(context, "user_sno").equals(item.getUserSno())) {
                        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage("본인에게는 쪽지를 발송할 수 없습니다.").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    } else {
                        // Header for the dialog: name, sex label and age in the sex color, then
                        // the distance; for example, a row with distance 3 ends in ') 3Km'.
                        String text = "";
                        if (item.getUserSex().equals("F")) {
                            text = "<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + " ("
                                    + getResources().getString(R.string.str_woman) + " "
                                    + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> "
                                    + item.getUserDistance() + "Km";
                        } else {
                            text = "<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + " ("
                                    + getResources().getString(R.string.str_man) + " "
                                    + item.getUserAge() + getResources().getString(R.string.str_se) + ")</font> "
                                    + item.getUserDistance() + "Km";
                        }

                        callTalkSendBox(text, item.getUserSno());
                    }
                }
            });
            // Both buttons carry the row item as their tag; the click handler above uses the
            // captured item.
            holder.btnChat.setTag(item);

            holder.btnDel.setTag(item);

            // Loads a blank image through the rounding transform and then hides the view, so the
            // cell shows only the large photo.
            Picasso.with(getActivity()).load(R.drawable.blank_dot).transform(new Rounded2Transform()).into(holder.imgProfile);
            holder.imgProfile.setVisibility(View.GONE);

            return convertView;
        }


        /**
         * Holds a cell's views so that rebinding a recycled cell skips the lookups.
         */
        private class ViewHolder {
            TextView txtWdate, txtAge, txtName;
            ImageView imgFile, imgProfile, btnChat, btnDel;
        }
    }


    //-- 자료 가져오기 --//
    private class HttpProcess extends AsyncTask<String, String, String> {
        /**
         * Result code of this request only; json, message and pageEnd go to fragment fields that
         * onPostExecute reads.
         */
        private int success;

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {
            // Incremented on the worker thread before the request, so after init the first call
            // sends page 1, and each scroll-triggered load sends 2, 3 and so on.
            page += 1;

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("page", Integer.toString(page));

            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            
            params.put("view_mode", view_mode);
            params.put("view_order", view_order);
            params.put("keyword", keyword);

            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // 프로필 사진 있는 사용자만 불러오기
            params.put("photo_only", "Y");

            // Each list request carries the same filters and the keyword captured by init, so
            // later pages continue the same search.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/user_list.php", params);

            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                    pageEnd = json.getInt("pageEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The pull-to-refresh spinner is stopped for every outcome, before the isAdded check.
            mSwipeLayout.setRefreshing(false);

            if (!isAdded()) return;

            // 인터넷 연결 안됨
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
            }

            // 회원 정보 삭제 후 종료
            else if (success == 4) {
                // Code 4 shows a dialog that cannot be cancelled; confirming deletes the stored
                // member data and closes the main screen.
                AlertDialog.Builder error = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App2Function.delMember(context);
                        MainAc.mainFinish();
                    }
                });
                error.show();
            } else {
                try {
                    // A missing user_list array throws JSONException and goes to the catch below,
                    // which shows the info panel; an empty array just appends nothing.
                    JSONArray jarray = json.getJSONArray("user_list");

                    // Each entry becomes a Talk2Item appended after the rows already shown, so
                    // pages accumulate. A missing field in one entry ends the loop through the
                    // same catch, with the earlier entries of this page already in talks.
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = (JSONObject) jarray.get(i);

                        Talk2Item item = new Talk2Item();

                        item.setUserDistance(object.getString("user_distance"));

                        item.setUserSno(object.getString("user_sno"));
                        item.setUserName(object.getString("user_name"));
                        item.setUserSex(object.getString("user_sex"));
                        item.setUserAge(object.getString("user_age"));
                        item.setUserThum(object.getString("user_thum"));
                        item.setUserImage(object.getString("user_image"));
                        item.setUserUdate(object.getString("user_udate"));
                        item.setUserSubject(object.getString("user_subject"));
                        item.setUserMind(object.getString("user_mind"));

                        item.setUserAsset(object.getString("user_asset"));

                        talks.add(item);
                    }


                    // The info panel is hidden once a page parses, even if it had no entries.
                    layInfo.setVisibility(View.GONE);

                    listAdapter.notifyDataSetChanged();
                    // Cleared here, after notifyDataSetChanged, so the next end-of-list scroll can
                    // load another page.
                    loadingMore = false;

                    if (pageEnd == 1) {
                        // The server signals the last page with pageEnd 1; removing the listener
                        // stops further requests until init attaches a new one on refresh.
                        listView.setOnScrollListener(null);
                    }

                } catch (JSONException e) {
                    App2Log.i("검색 결과 없음.");
                    e.printStackTrace();

                    // Shown whenever the reply cannot be read as a user list.
                    layInfo.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}

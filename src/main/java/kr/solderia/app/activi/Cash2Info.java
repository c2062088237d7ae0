/*
 * Shows a paged list of cash entries (amount, dates, name, HTML detail) below an HTML info block,
 * both loaded from the server's cash_intro.php endpoint. Each resume or swipe-to-refresh calls
 * refresh(), which resets paging through init() and starts an HttpInfo task for page 1. Scrolling
 * to the end of the list starts further HttpInfo tasks until the server reports the last page. The
 * background task and the UI share state through activity fields (page, json, success, message,
 * pageEnd, loadingMore), so each task's doInBackground must finish before its onPostExecute reads
 * them. The save button opens CashForm2Jumin only while the checkbox is ticked, and the gift
 * button opens Gifticon2Ac.
 */
package kr.solderia.app.activi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.DeviceUuid2Factory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cash2Info extends Base2Ac implements SwipeRefreshLayout.OnRefreshListener {
    private LinearLayout layList, layInfo, layLogin;
    private TextView txtInfo, txtPoint, txtPoint2;
    private CheckBox togNever;

    private Button btnSave;

    private ListView listView;
    private CashAdapter listAdapter;
    /**
     * Same list object that the current CashAdapter holds, and getView reads this field directly;
     * init() replaces both together so they always refer to the same list.
     */
    private List<CashItem> CashList;
    /**
     * Guards against starting a new page load for every onScroll callback while a load is running;
     * it is set before a next-page request and cleared only after a reply whose data_list parses.
     */
    boolean loadingMore = false;

    private AppProgress2Dialog progressDialog;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * onPostExecute; if a key is missing from the reply, success, message or pageEnd keep their
     * values from the previous request.
     */
    private JSONObject json;
    /**
     * page is 0 after init() and is incremented before each request, so the first request sends
     * page=1 and each scroll-triggered request sends the next number.
     */
    private int success, page, pageEnd;
    private String message, cash_info;
    /**
     * Static reference set in onCreate and used by the dialogs and by the background task to read
     * member data, the device UUID and the server URL.
     */
    public static Context context;

    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MainAc.another is true while this screen is in the foreground and is set back to false
        // in onPause.
        MainAc.another = true;
        // Reloads from page 1 on every resume, including the first start and any return from
        // CashForm2Jumin or Gifticon2Ac, so the list matches the server after those screens.
        refresh();
    }

    @Override
    protected void onPause(){
        super.onPause();
        MainAc.another = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_info);
        ((TextView) findViewById(R.id.txt_page_title)).setText(R.string.title_cash);
        ((RelativeLayout) findViewById(R.id.lay_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        context = this;

        layList = (LinearLayout) findViewById(R.id.lay_list);
        layInfo = (LinearLayout) findViewById(R.id.lay_info);
        layLogin = (LinearLayout) findViewById(R.id.lay_login);

        txtInfo = (TextView)findViewById(R.id.txtInfo);

        togNever = (CheckBox)findViewById(R.id.tog_never);

        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                // The form is opened only after the agreement box is ticked; otherwise an info
                // dialog is shown and focus moves to the checkbox.
                if (!togNever.isChecked()) {
                    new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).
                            setMessage(R.string.str_agree_not).
                            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    togNever.requestFocus();
                                }
                            }).show();
                } else {
                    Intent intent = new Intent(Cash2Info.this, CashForm2Jumin.class);
                    startActivity(intent);
                }
            }
        });

        ((Button)findViewById(R.id.btnGift)).setOnClickListener(new View.OnClickListener() {
            public void onClick (View v) {
                Intent intent = new Intent(context, Gifticon2Ac.class);
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.list);

        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Clears the list first, then fetches only when online; offline, a dialog that cannot be
     * cancelled is shown, and its confirm button closes the screen.
     */
    private void refresh(){
        init();
        if (App2Function.jbIsOnline(this)) {
            new HttpInfo().execute();
        } else {
            new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).
                    setMessage(R.string.internet).setCancelable(false).
                    setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).show();
        }
    }

    private void init () {
        page = 0;
        CashList = new ArrayList<CashItem>();
        listAdapter = new CashAdapter(this, CashList);
        listView.setAdapter(listAdapter);

        // Set here on every reset because onPostExecute removes the listener once the last page
        // has arrived.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Requires the list to be scrolled past its first row, so a short list that fits
                // on screen never loads more. Example: 20 rows, first visible 12, 8 visible gives
                // 12 + 8 = 20, which equals the total and starts the next page.
                if(firstVisibleItem > 0) {
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if ((lastInScreen == totalItemCount) && !loadingMore) {
                        loadingMore = true;
                        if (App2Function.jbIsOnline(Cash2Info.this)) {
                            new HttpInfo().execute();
                        } else {
                            new AlertDialog.Builder(Cash2Info.this,AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).
                                setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            }).show();
                        }
                    }
                }
            }
        });
    }

    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Cash2Info.this, true);
        }

        protected String doInBackground(String... args) {
            // Runs on the background thread; because the number is incremented before the request,
            // a failed request still moves paging forward.
            page++;
            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("page", Integer.toString(page));
            postData.put("user_sno", App2Function.getMember(context, "user_sno"));
            postData.put("user_uuid", new DeviceUuid2Factory(context).getDeviceUuid().toString());
            postData.put("user_device", "A");
            postData.put("user_app_code","CM2");
            // A null result means the request got no usable reply; onPostExecute shows a network
            // toast in that case.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app2") + "/chat/cash_intro.php", postData);
            if (json != null) {
                // Keys are read in order, so a missing key stops the reads after it and leaves the
                // later fields unchanged.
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
            if (progressDialog != null)
                progressDialog.dismiss();
            // Stopped first, so a failure reply or no reply does not leave the spinner on.
            mSwipeLayout.setRefreshing(false);

            if (json != null) {
                if (success == 1) {
                    try {
                        // Read in its own try so that a missing or invalid cash_info does not stop
                        // the list rows from loading.
                        cash_info = json.getString("cash_info");
                        txtInfo.setText(Html.fromHtml(cash_info));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONArray data_list = json.getJSONArray("data_list");

                        // Rows are appended, so pages build up in CashList until init() replaces
                        // it.
                        for (int i = 0; i < data_list.length(); i++) {
                            JSONObject obj = (JSONObject) data_list.get(i);
                            CashItem item = new CashItem();
                            item.setCashPoint(obj.getInt("cash_point"));
                            item.setCashOut(obj.getString("cash_out"));
                            item.setCashWdate(obj.getString("cash_wdate"));
                            item.setCashAdate(obj.getString("cash_adate"));
                            item.setUserName(obj.getString("user_name"));
                            CashList.add(item);
                        }
                        // The info panel is hidden whenever data_list parses, even when it is
                        // empty, and is shown again when data_list is missing or a row cannot be
                        // read.
                        layInfo.setVisibility(View.GONE);

                        listAdapter.notifyDataSetChanged();
                        // Cleared only on this path; a failure reply, a null reply or a parse
                        // error leaves it unchanged.
                        loadingMore = false;

                        // Removing the listener stops further page loads; the next refresh()
                        // reinstalls it through init().
                        if (pageEnd == 1) {
                            listView.setOnScrollListener(null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If a row fails part way through, the rows already added stay in
                        // CashList, but the adapter is not notified here.
                        layInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A reply with success other than 1 shows the server's message, and confirming
                    // it closes the screen.
                    new AlertDialog.Builder(Cash2Info.this,AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).
                            setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).show();
                }
            } else {
                App2Function.Toast(Cash2Info.this, getString(R.string.internet_nogood));
            }
        }
    }

    /**
     * Holds one parsed row from data_list; the values are filled by onPostExecute and read by
     * CashAdapter.getView.
     */
    private class CashItem {
        public CashItem(){}
        private String cash_out;
        private String cash_wdate;
        private String cash_adate;
        private String user_name;
        private int cash_point;

        public String getUserName() {
            return user_name;
        }
        public void setUserName(String userName) {
            this.user_name = userName;
        }

        public String getCashOut() {
            return cash_out;
        }
        public void setCashOut(String cashOut) {
            this.cash_out = cashOut;
        }

        public String getCashWdate() {
            return cash_wdate;
        }
        public void setCashWdate(String cashWdate) {
            this.cash_wdate = cashWdate;
        }

        public String getCashAdate() {
            return cash_adate;
        }
        public void setCashAdate(String cashAdate) {
            this.cash_adate = cashAdate;
        }

        public int getCashPoint() {
            return cash_point;
        }

        public void setCashPoint(int cashPoint) {
            this.cash_point = cashPoint;
        }

    }

    private class CashAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<CashItem> pItems;

        /**
         * The list is held by reference, so rows added to it appear after notifyDataSetChanged
         * without a new adapter.
         */
        public CashAdapter(Activity activity, List<CashItem> items) {
            this.activity = activity;
            this.pItems = items;
        }

        @Override
        public int getCount() {
            return pItems.size();
        }

        @Override
        public Object getItem(int location) {
            return pItems.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its views are cached in a ViewHolder tag only when no
            // recycled view is passed in; recycled rows reuse the cached views.
            if (convertView == null) {
                inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_cash, null);

                holder = new ViewHolder();

                holder.txtOut = (TextView) convertView.findViewById(R.id.txtOut);
                holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads the activity's CashList, which is the same list as pItems.
            CashItem log = CashList.get(position);
            String output = getResources().getString(R.string.str_won);
            // US grouping with the str_won text appended; for example, a cash_point of 12500 is
            // shown as 12,500 followed by that text.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            holder.txtWdate.setText(log.getCashWdate());
            holder.txtPoint.setText(nf.format(log.getCashPoint()) + output);
            // The text "null" in user_name is shown as a blank name.
            if(log.getUserName().equals("null"))
                holder.txtName.setText("");
            else
                holder.txtName.setText(log.getUserName());
            // cash_out is rendered as HTML, so any markup in it appears as formatting and not as
            // raw tags.
            holder.txtOut.setText(Html.fromHtml(log.getCashOut()));
            return convertView;
        }

        private class ViewHolder {
            TextView txtOut, txtWdate, txtName, txtPoint;
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}

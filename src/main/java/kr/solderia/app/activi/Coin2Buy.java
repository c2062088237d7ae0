/*
 * Sells point packages through in-app billing and shows the user's point balance, a server notice
 * banner and offerwall entry points. onCreate builds a fixed product list and wires one button per
 * package, then starts IabHelper setup. On success it registers a purchase-update receiver and
 * consumes any owned items. A purchase runs in this order: goPay saves the product,
 * HttpGooglePayPre obtains an order number, InAppBuyItem_U opens the billing flow, and the
 * purchase listener consumes the item. SendConsumeResult then hands both back to HttpGooglePay for
 * crediting. The "chat_pay" preferences carry the product and order across these asynchronous
 * steps. Every resume refreshes the balance through HttpProcess.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.fpang.lib.FpangSession;
import com.google.gson.Gson;
import com.nextapps.naswall.NASWall;
import com.tnkfactory.ad.TnkSession;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.DeviceUuid2Factory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coin2Buy extends Base2Ac implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Billing helper shared by every listener. onDestroy disposes it and sets it to null, so each
     * callback first checks for null and stops if the activity is already gone.
     */
    IabHelper mHelper;
    /**
     * Created only after billing setup succeeds, so onDestroy unregisters it only when it is
     * non-null.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Reads an int "status" from the message's data bundle into the static status field and shows
     * a short toast only when it is greater than zero.
     */
    Handler m_hd = new Handler() {
        public void handleMessage(Message msg) {

            status = msg.getData().getInt("status");

            ToastValue(status);
        }

        private void ToastValue(final int status) {
            if (status > 0) {

                Toast.makeText(getApplicationContext(), "실행형 앱 실행 중", Toast.LENGTH_SHORT).show();

            }

        }


    };

    private TextView txtPoint = null;
    private Button btnFree = null;
    private Button btnCharge = null;

    /**
     * Set in onCreate to this activity; click listeners, dialogs and the background tasks read it
     * in place of the enclosing instance.
     */
    public static Context context;
    private LinearLayout layNotice;
    private TextView txtNotice;
    private AppProgress2Dialog progressDialog = null;
    private JSONObject jsonNotice = null;
    private int successNotice;
    private String backColor, message, linkUrl, title;
    private Boolean viewOk;

    /**
     * Response of the last server call; HttpProcess, HttpGooglePayPre and HttpGooglePay all write
     * this one field, and each onPostExecute reads whatever it holds at that moment.
     */
    private JSONObject json = null;
    private int successPoint;
    /**
     * Order number returned by the pre-payment call; an empty value stops the purchase before
     * billing starts.
     */
    private String order_no = "";
    /**
     * Package chosen by the last tapped buy button; goPay refuses to continue while it is null.
     */
    private Money selMoney;
    /**
     * True from the moment goPay runs until a purchase fails or the server answers the final
     * payment call; while true, back asks for confirmation instead of leaving.
     */
    private Boolean flagIng;
    private static int status;
    /**
     * Filled in onCreate in the same order as the product JSON, so index 0 to 5 map to codes c1,
     * c4, c5, c10, c30 and c100.
     */
    private List<Money> moneyList = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // During a payment, back opens a confirmation dialog: the positive button finishes the
        // activity and the negative one only closes the dialog, so the payment carries on.
        if (flagIng) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alt_bld.setTitle(R.string.confirm);
            alt_bld.setMessage(R.string.exit_bill);
            alt_bld.setPositiveButton(R.string.exit,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            finish();

                        }
                    }).setNegativeButton(R.string.bill_ahead,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            alt_bld.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so MainAc.another is true only while this screen
        // is in the foreground.
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the balance is fetched again after
        // returning from a chat, an offerwall or the history screen.
        refresh();

        MainAc.another = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coin_buy);

        context = this;

        selMoney = null;

        layNotice = (LinearLayout) findViewById(R.id.layNotice);
        txtNotice = (TextView) findViewById(R.id.txtNotice);

        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.coin_history);
        RelativeLayout.LayoutParams combinedParams = (RelativeLayout.LayoutParams) btnRight.getLayoutParams();
        combinedParams.width = (int) getResources().getDimension(R.dimen.button_width);
        btnRight.setLayoutParams(combinedParams);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Coin2Buy.context, Point2Ac.class);
                Coin2Buy.context.startActivity(intent);
            }
        });


        //유심 인식
        flagUSIM = false;
        // Any SIM state other than ABSENT, including unknown or locked, counts as present; if the
        // telephony lookup throws, flagUSIM keeps its earlier false value.
        try {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            int state = telephony.getSimState();
            if (state == TelephonyManager.SIM_STATE_ABSENT) {
                flagUSIM = false;
            } else {
                flagUSIM = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        NASWall.init(context, false);

        // Starts false so that back leaves directly until a purchase begins.
        flagIng = false;

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText(R.string.honey_point_bill);

        RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.lay_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtPoint = (TextView) findViewById(R.id.txtPoint);
        btnFree = (Button) findViewById(R.id.btnFree);
        Button btnQna = (Button) findViewById(R.id.btnQna);

        btnQna.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a chat with a fixed support user: sno "88" and a fixed display name, with
                // every other profile field empty. CLEAR_TOP with SINGLE_TOP reuses an existing
                // chat activity on the stack instead of stacking a new one.
                Bundle connect = new Bundle();
                connect.putString("gcm_fuser_sno", "88");
                connect.putString("gcm_fuser_name", "고객센터");
                connect.putString("gcm_fuser_age", "");
                connect.putString("gcm_fuser_sex", "");
                connect.putString("gcm_fuser_mind", "");
                connect.putString("gcm_fuser_asset", "");
                connect.putString("gcm_fuser_distance", "");
                connect.putString("gcm_bang_sno", "");

                Intent intent = new Intent(Coin2Buy.this, Chat2Ac.class);
                intent.putExtra("INFO", connect);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three list entries map by position: item 0 opens TnkSession, item 1 NASWall
                // and item 2 FpangSession.
                String[] items = {getString(R.string.free_point) + " 1", getString(R.string.free_point) + " 2", getString(R.string.free_point) + " 3"};
                new AlertDialog.Builder(Coin2Buy.this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            callTnk();
                        } else if (item == 1) {
                            callNasWall();
                        } else if (item == 2) {
                            callFpang();
                        }
                    }
                }).show();
            }
        });
        // 상품정보 셋팅
        String cl1;

        // Each entry holds a display title, a product code that is also the store SKU, a price in
        // money, the points granted, and a method. For example, code c4 sells 150 points for 4500.
        cl1 = "[{\"title\":\"60" + getString(R.string.honey) + "\",\"code\":\"c1\",\"money\":1800,\"point\":60, \"method\":\"Google\"}"
                + ",{\"title\":\"150" + getString(R.string.honey) +"\",\"code\":\"c4\",\"money\":4500,\"point\":150, \"method\":\"Google\"}"
                + ",{\"title\":\"300" + getString(R.string.honey) +"\",\"code\":\"c5\",\"money\":9000,\"point\":300, \"method\":\"Google\"}"
                + ",{\"title\":\"600" + getString(R.string.honey) +"\",\"code\":\"c10\",\"money\":18000,\"point\":600, \"method\":\"Google\"}"
                + ",{\"title\":\"1,000" + getString(R.string.honey) +"\",\"code\":\"c30\",\"money\":30000,\"point\":1000, \"method\":\"Google\"}"
                + ",{\"title\":\"3,000" + getString(R.string.honey) +"\",\"code\":\"c100\",\"money\":90000,\"point\":3000, \"method\":\"Google\"},]";


        JSONArray colors = null;
        try {
            colors = new JSONArray(cl1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Parses each entry into a Money object. An entry that fails to parse is logged and
        // skipped, so later entries shift down and the button indexes below would no longer match
        // their products.
        for (int i = 0; i < colors.length(); i++) {
            JSONObject obj3;
            try {
                obj3 = colors.getJSONObject(i);
                Money mo = new Money();
                mo.setMtitle(obj3.getString("title"));
                mo.setMmoney(obj3.getInt("money"));
                mo.setMethod(obj3.getString("method"));
                mo.setPoint(obj3.getInt("point"));
                mo.setMcode(obj3.getString("code"));
                moneyList.add(mo);
            } catch (JSONException e) {
                App2Log.d("jbseo", "errer");
            }
        }

        LinearLayout b = (LinearLayout) findViewById(R.id.buy3000);
        TextView bt = (TextView) findViewById(R.id.txt3000);
        bt.setText(Html.fromHtml(getString(R.string.buy3000)));
        // Each buy button only selects a fixed index of moneyList and calls goPay. This one,
        // buy3000, selects index 0 (code c1, money 1800, 60 points), so the button ids do not
        // equal the prices they sell.
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(0);
                selMoney = mon;
                goPay();
            }
        });
        b = (LinearLayout) findViewById(R.id.buy4500);
        bt = (TextView) findViewById(R.id.txt4500);
        bt.setText(Html.fromHtml(getString(R.string.buy4500)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(1);
                selMoney = mon;
                goPay();
            }
        });
        b = (LinearLayout) findViewById(R.id.buy5000);
        bt = (TextView) findViewById(R.id.txt5000);
        bt.setText(Html.fromHtml(getString(R.string.buy5000)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(2);
                selMoney = mon;
                goPay();
            }
        });
        b = (LinearLayout) findViewById(R.id.buy10000);
        bt = (TextView) findViewById(R.id.txt10000);
        bt.setText(Html.fromHtml(getString(R.string.buy10000)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(3);
                selMoney = mon;
                goPay();
            }
        });
        b = (LinearLayout) findViewById(R.id.buy30000);
        bt = (TextView) findViewById(R.id.txt30000);
        bt.setText(Html.fromHtml(getString(R.string.buy30000)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(4);
                selMoney = mon;
                goPay();
            }
        });
        b = (LinearLayout) findViewById(R.id.buy100000);
        bt = (TextView) findViewById(R.id.txt100000);
        bt.setText(Html.fromHtml(getString(R.string.buy100000)));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selMoney = new Money();
                Money mon;
                mon = moneyList.get(5);
                selMoney = mon;
                goPay();
            }
        });

        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // Helper debug logging is off; turn it on here to trace billing calls.
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // If setup fails, nothing is registered and no inventory query runs, so later
                // purchase attempts go to a helper whose setup did not succeed.
                if (!result.isSuccess()) {
                    return;
                }

                // The activity may have been destroyed while setup was running; onDestroy nulls
                // mHelper, and this check stops the callback from using it afterwards.
                if (mHelper == null) {
                    if (ringProgressDialog != null) {
                        ringProgressDialog.dismiss();
                    }
                    return;
                }
                // Registered only after setup, so receivedBroadcast can re-query inventory
                // whenever the store reports a purchase update.
                mBroadcastReceiver = new IabBroadcastReceiver(Coin2Buy.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mBroadcastReceiver, broadcastFilter);
                try {
                    // The query at startup consumes any item still owned from an earlier purchase
                    // that was not consumed, which credits it through the same consume path. If
                    // another async helper call is already running, the query is silently skipped.
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                }
            }
        });

        // The offerwall session is set up with the member's user_sno as its user id, age 0 and
        // gender "A".
        FpangSession.init(context);
        FpangSession.setDebug(false);
        FpangSession.setUserId(App2Function.getMember(context, "user_sno"));
        FpangSession.setAge(0);
        FpangSession.setGender("A");

        // The notice banner is fetched once per creation, only when online; with no network the
        // banner stays in its layout default.
        if (App2Function.jbIsOnline(this)) {
            new HttpNotice().execute();
        }

    }


    /**
     * Only logged-in members can buy; others get an info dialog and nothing else happens.
     */
    private void goPay() {
        if (App2Function.checkLogin(context)) {
            // Set before the null check, so a tap with no product still makes back ask for
            // confirmation.
            flagIng = true;
            if (selMoney == null) {
                App2Function.JBToast(this, getString(R.string.not_product));
            } else {

                // The chosen package is stored as JSON so SendConsumeResult can rebuild it after
                // the billing flow returns. commit() writes synchronously, so the value is on disk
                // before the network task starts.
                SharedPreferences pre = getSharedPreferences("chat_pay", MODE_PRIVATE);
                SharedPreferences.Editor ed = pre.edit();
                ed.putString("prefMoney", new Gson().toJson(selMoney));
                ed.commit();

                new HttpGooglePayPre(selMoney).execute();
            }
        } else {
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_join).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    /**
     * Launches the billing flow for the given SKU with request code 1001, which onActivityResult
     * filters on. The device UUID from DeviceUuid2Factory is sent as the developer payload. If
     * another helper operation is in progress the launch is silently skipped, leaving the progress
     * dialog showing.
     */
    public void InAppBuyItem_U(String item_code) {

        DeviceUuid2Factory factory = new DeviceUuid2Factory(context);
        UUID deviceUuid = factory.getDeviceUuid();
        String devUID = deviceUuid.toString();

        try {
            mHelper.launchPurchaseFlow(this, item_code, 1001, mPurchaseFinishedListener, devUID);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    /**
     * Called when a consume ends, whether the consume came from a new purchase or from the
     * inventory query.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (mHelper == null) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                return;
            }

            // Points are reported to the server only after the store confirms the consume; on a
            // failed consume nothing is sent and the progress dialog stays showing.
            if (result.isSuccess()) {

                SendConsumeResult(purchase, result);

            }
        }
    };

    /**
     * Receives the owned-item list from startup and from each purchase-update broadcast.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (mHelper == null) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                return;
            }

            // On a failed query the progress dialog is closed and no item is consumed.
            if (result.isFailure()) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                return;
            }

            // Consume
            List<String> productIDs = inventory.getAllOwnedSkus("inapp");

            // Each owned in-app SKU is consumed in turn; when a consume is already running, the
            // helper throws, the exception is printed, and that item stays owned until the next
            // query.
            for (String productID : productIDs) {
                Purchase purchase = inventory.getPurchase(productID);
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Result of the billing flow started in InAppBuyItem_U. Failure, payload mismatch and a null
     * purchase each close the dialog, toast and clear flagIng; only a verified purchase goes on to
     * be consumed.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                return;
            }

            if (result.isFailure()) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                App2Function.JBToast(Coin2Buy.this, getString(R.string.pay_cancel));
                flagIng = false;
                return;
            }
            // The payload check runs before the null check on purchase, so verifyDeveloperPayload
            // receives whatever the helper passed.
            if (!verifyDeveloperPayload(purchase)) {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                App2Function.JBToast(Coin2Buy.this, getString(R.string.pay_end));
                flagIng = false;
                return;
            }

            if (purchase != null) {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
                App2Function.JBToast(Coin2Buy.this, getString(R.string.pay_cancel));
                flagIng = false;
            }
        }
    };

    /**
     * Returns true only when the purchase's developer payload equals the member's stored user_uuid
     * string.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if (App2Function.getMember(context, "user_uuid").equals(payload)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Non-cancelable payment dialog opened by HttpGooglePayPre; every exit path of the purchase
     * dismisses it, and onDestroy clears it too.
     */
    private ProgressDialog ringProgressDialog;

    /**
     * Rebuilds the package and order number saved in "chat_pay" and sends them with the store's
     * SKU, order id, original JSON and signature to HttpGooglePay. A null purchase sends nothing.
     */
    protected void SendConsumeResult(Purchase purchase, IabResult result) {
        JSONObject jsonlist = new JSONObject();

        if (purchase != null) {
            try {

                jsonlist.put("Result", result.getResponse());
                jsonlist.put("OrderId", purchase.getOrderId());
                jsonlist.put("Sku", purchase.getSku());
                jsonlist.put("purchaseData", purchase.getOriginalJson());
                jsonlist.put("signature", purchase.getSignature());

                String sku = purchase.getSku();
                String order = purchase.getOrderId();
                String json = purchase.getOriginalJson();
                String signature = purchase.getSignature();


                Gson gson = new Gson();

                SharedPreferences pref = getSharedPreferences("chat_pay", MODE_PRIVATE);
                String prefMO = pref.getString("prefMoney", "");
                String prefOR = pref.getString("prefOrder", "");
                // With no saved package there is nothing to credit, so a dialog with a fixed
                // message is shown, and confirming it finishes the activity.
                if (prefMO.equals("")) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage("결제는 되었으나 포인트 지급 단계에서 오류가 발생하였습니다.\n고객센터로 요청하시면 복구해 드리겠습니다.").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                } else {
                    Money map = gson.fromJson(prefMO, Money.class);
                    // The parameters go in this order, which HttpGooglePay reads by index: SKU,
                    // store order id, purchase JSON, signature, then the server order number (an
                    // empty string when none was saved).
                    new HttpGooglePay(map).execute(sku, order, json, signature, prefOR);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only request code 1001 is passed to the helper. Results it does not handle go to super, and
     * results with any other code go to neither.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
            return;
        }

        if (requestCode == 1001 && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The receiver is unregistered and the helper disposed, then set to null, so any billing
     * callback that arrives later sees null and stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }


    /**
     * The store reports a purchase change. Querying inventory again consumes whatever is owned, so
     * the points are credited even for purchases finished outside this flow.
     */
    @Override
    public void receivedBroadcast() {

        Log.d("jbseo", "Received broadcast notification. Querying inventory.");

        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {

        }
    }

    /**
     * Opens the FpangSession offer list with a fixed list title.
     */
    private void callFpang() {
        FpangSession.showAdsyncList(this, "무료 코인 충전소 3");
    }

    /**
     * Opens NASWall keyed by the member's user_sno.
     */
    private void callNasWall() {
        NASWall.open(this, App2Function.getMember(context, "user_sno"));
    }

    /**
     * Sets the member's user_sno as the Tnk user name before opening the list, so earned rewards
     * are tied to that member.
     */
    private void callTnk() {
        TnkSession.setUserName(this, App2Function.getMember(context, "user_sno"));
        TnkSession.showAdList(this, "무료 코인 충전소 1");
    }

    /**
     * Set in onCreate from the SIM state; false when the SIM is absent or when the lookup threw.
     */
    private Boolean flagUSIM;

    /**
     * Offline, a non-cancelable dialog is shown and confirming it closes the screen, so the page
     * never stays up without a balance check.
     */
    private void refresh() {
        if (App2Function.jbIsOnline(this)) {
            new HttpProcess().execute();
        } else {
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.internet).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }
    }

    /**
     * Fetches the member's point total and shows it while a progress dialog covers the screen.
     */
    private class HttpProcess extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(Coin2Buy.this, true);
        }
        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> data = new HashMap<>();
            data.put("user_sno", App2Function.getMember(context, "user_sno"));
            data.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            data.put("user_device", "A");
            data.put("user_app_code", "CM2");

            // The server base URL comes from App2Function under key "app1"; the other calls use
            // the same base.
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/point_list.php", data);

            if (json != null) {
                try {
                    successPoint = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (json == null) {
                App2Function.Toast(Coin2Buy.this, getString(R.string.internet_nogood));
            } else {
                // Only when success is 1 is the balance shown and saved. For example, point_all
                // 12345 is shown as "12,345" with US grouping and stored as user_point.
                if (successPoint == 1) {
                    try {
                        int point_all = json.getInt("point_all");
                        txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(point_all));
                        App2Function.setMemberInt(context, "user_point", point_all);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Registers the chosen package with the server before any billing. Only a returned order
     * number lets the store purchase start.
     */
    private class HttpGooglePayPre extends AsyncTask<String, String, String> {

        private int success;
        private String message;
        private Money selMon;

        public HttpGooglePayPre(Money mo) {
            selMon = mo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Opened here and left open through the billing flow; later steps close it, not this
            // task's success path.
            ringProgressDialog = ProgressDialog.show(Coin2Buy.this, "", getString(R.string.pay_ing), false, false);

        }

        @Override
        protected String doInBackground(String... params) {
            String user_sno = App2Function.getMember(context, "user_sno");
            String user_uuid = App2Function.getMember(context, "user_uuid");
            // For index 0 this sends product_code "c1", product_money "1800" and product_point
            // "60", with pay_method "G".
            String product_money = Integer.toString(selMon.getMmoney());
            String product_point = Integer.toString(selMon.getPoint());
            String product_name = selMon.getMtitle();
            HashMap<String, String> data = new HashMap<>();
            data.put("product_code", selMon.getMcode());
            data.put("product_money", product_money);
            data.put("product_point", product_point);
            data.put("product_name", product_name);
            data.put("user_sno", user_sno);
            data.put("user_uuid", user_uuid);
            data.put("pay_method", "G");
            data.put("user_device", "A");
            data.put("user_app_code", "CM2");

            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/payment_google_pre.php", data);

            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                    order_no = json.getString("order_no");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (json == null) {
                App2Function.Toast(Coin2Buy.this, getString(R.string.internet_nogood));
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                }
            } else {
                // Both success 1 and a non-empty order number are required. The order number is
                // saved as prefOrder before billing starts so SendConsumeResult can send it back
                // later.
                if (success == 1 && !order_no.equals("")) {

                    SharedPreferences pre = getSharedPreferences("chat_pay", MODE_PRIVATE);
                    SharedPreferences.Editor ed = pre.edit();
                    ed.putString("prefOrder", order_no);
                    ed.commit();

                    InAppBuyItem_U(selMon.getMcode());

                } else {
                    // This message is the task's own field, separate from the activity's; when the
                    // server sends an empty one, a generic error text is shown instead.
                    if (message.equals("")) {
                        message = getString(R.string.http_error);
                    }
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (ringProgressDialog != null) {
                                ringProgressDialog.dismiss();
                                ringProgressDialog = null;
                            }
                        }
                    }).show();

                }
            }
        }
    }

    /**
     * Final credit call: sends the store's purchase proof along with the saved package and order
     * number, then shows the result dialog.
     */
    private class HttpGooglePay extends AsyncTask<String, String, String> {

        private int success;
        private String message;
        private Money selMon;


        public HttpGooglePay(Money mo) {


            selMon = mo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            String user_sno = App2Function.getMember(context, "user_sno");
            String user_uuid = App2Function.getMember(context, "user_uuid");
            String product_money = Integer.toString(selMon.getMmoney());
            String product_point = Integer.toString(selMon.getPoint());
            String product_name = selMon.getMtitle();
            HashMap<String, String> data = new HashMap<>();
            // Indexes match the execute() call in SendConsumeResult: 0 SKU, 1 store order id, 2
            // purchase JSON, 3 signature, 4 server order number.
            data.put("product_code", params[0]);
            data.put("product_order", params[1]);
            data.put("product_json", params[2]);
            data.put("product_signature", params[3]);
            data.put("order_no", params[4]);
            data.put("product_money", product_money);
            data.put("product_point", product_point);
            data.put("product_name", product_name);
            data.put("user_sno", user_sno);
            data.put("user_uuid", user_uuid);
            data.put("user_device", "A");
            data.put("user_app_code", "CM2");

            json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/payment_google_new.php", data);

            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the payment dialog whatever the answer, since this is the last step of the
            // purchase.
            if (ringProgressDialog != null) {
                ringProgressDialog.dismiss();
            }
            if (json == null) {
                App2Function.Toast(Coin2Buy.this, getString(R.string.internet_nogood));
            } else {
                // Any server reply ends the payment state, so back leaves directly. When there is
                // no reply, flagIng stays true.
                flagIng = false;
                // Success shows a non-cancelable dialog whose confirm button finishes the
                // activity. Failure shows the server message and stays on the screen.
                if (success == 1) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.pay_ok).setCancelable(false).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();

                        }
                    }).show();
                } else {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.pay_fail).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Loads a banner config: whether to show it, a background color, HTML text, a title and a link
     * target.
     */
    private class HttpNotice extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<>();
            data.put("user_sno", App2Function.getMember(context, "user_sno"));
            data.put("user_uuid", App2Function.getMember(context, "user_uuid"));

            data.put("user_sex", App2Function.getMember(context, "user_sex"));
            data.put("user_device", "A");
            data.put("user_app_code", "CM2");

            jsonNotice = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/bill_notice.php", data);

            if (jsonNotice != null) {
                try {
                    successNotice = jsonNotice.getInt("success");
                    // Writes the activity's message field, not one of the task-local fields in the
                    // payment tasks.
                    message = jsonNotice.getString("message");
                    backColor = jsonNotice.getString("backColor");
                    linkUrl = jsonNotice.getString("linkUrl");
                    viewOk = jsonNotice.getBoolean("viewOk");
                    title = jsonNotice.getString("title");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (jsonNotice == null) {
                return;
            }
            // viewOk is a Boolean that the background step sets only when the whole response
            // parsed; any earlier parse error leaves later fields unset.
            if (viewOk) {
                layNotice.setVisibility(View.VISIBLE);
                // Color.parseColor takes strings such as "#RRGGBB", "#AARRGGBB" or a known color
                // name; any other string throws.
                layNotice.setBackgroundColor(Color.parseColor(backColor));
                txtNotice.setText(Html.fromHtml(message));

                // The banner is clickable only when linkUrl is non-empty.
                if (!linkUrl.equals("")) {
                    layNotice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (linkUrl.contains("http://") || linkUrl.contains("https://")) {

                                Intent intent = new Intent(Coin2Buy.this, Web2Contents.class);
                                intent.putExtra("goTitle", title);
                                intent.putExtra("goUrl", linkUrl);
                                startActivity(intent);

                            } else if (linkUrl.contains("market://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(linkUrl));
                                startActivity(intent);

                            } else {

                                // A name that matches no class or cannot be started is caught and
                                // only printed, so the tap does nothing.
                                try {
                                    Class<?> cls = Class.forName(linkUrl);
                                    Intent intent = new Intent(Coin2Buy.context, cls);
                                    startActivity(intent);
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


    /**
     * Plain holder for one package, serialized to and from JSON with Gson to carry the selection
     * across the billing flow.
     */
    private class Money {


        private String mtitle;
        private String mcode;
        private String method;
        private int mmoney;
        private int point;


        public Money() {

        }

        /**
         * Leaves method and point unset; the list in onCreate uses the no-arg constructor with
         * setters.
         */
        public Money(String mtitle, String mcode, int mmoney) {
            super();
            this.mtitle = mtitle;
            this.mcode = mcode;
            this.mmoney = mmoney;

        }

        public String getMtitle() {
            return mtitle;
        }

        public void setMtitle(String mtitle) {
            this.mtitle = mtitle;
        }

        public String getMcode() {
            return mcode;
        }

        public void setMcode(String mcode) {
            this.mcode = mcode;
        }

        public String getMethod() {
            return method;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public int getMmoney() {
            return mmoney;
        }

        public void setMmoney(int mmoney) {
            this.mmoney = mmoney;
        }

        public int getPoint() {
            return point;
        }

        public void setPoint(int point) {
            this.point = point;
        }
    }
}

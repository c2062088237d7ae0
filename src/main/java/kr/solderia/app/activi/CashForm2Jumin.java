/*
 * Runs a cash-out form that turns the user's points into a bank transfer. On each resume, HttpInfo
 * loads the user's state from the server: the points balance, the registered account in id_bank,
 * the sex on file and the bank list. That response decides whether the entry layout or the cancel
 * layout is shown. Submitting checks the amount against allPoint, and checks the bank details only
 * when no account is registered. It then posts through HttpUploadTask and, on success, opens the
 * SMS screen with the returned cash_sno. The cancel button posts a delete through HttpOut and
 * reloads through refresh(). HttpInfo and HttpUploadTask share the json, success and message
 * fields and write them in turn.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.YourObjectSpinner2Adapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that collects a cash-out request. Its view state depends on the server response that
 * HttpInfo loads on every resume.
 */
public class CashForm2Jumin extends Base2Ac {

    /**
     * Shared by all three tasks: each onPreExecute replaces it and each onPostExecute dismisses
     * it, so only the latest task's dialog is tracked.
     */
    private AppProgress2Dialog progressDialog;
    private ProgressDialog ringProgressDialog;
    private LinearLayout layId;
    private LinearLayout layCancel;
    private ScrollView layScroll;
    /**
     * Set to this activity in onCreate; the dialogs and the background tasks use it for builders,
     * member lookups and server URLs.
     */
    public static Context context;
    private Spinner sp;

    private TextView txtPoint;
    private TextView txtPoint2;
    private EditText edtAccount;
    private EditText edtOwner;
    private TextView txtFee;

    private Spinner spnBank;
    private TextView txtBank;

    private EditText edtBirth1;
    private EditText edtBirth2;
    private RadioButton radioSexM;
    private RadioButton radioSexF;
    private EditText edtAddress;

    /**
     * Bank spinner adapter; position 0 holds the placeholder and HttpInfo appends bank names after
     * it.
     */
    private YourObjectSpinner2Adapter adapterBank;

    private Button btnCall;
    private Button btnCancel;

    /**
     * Last response from HttpInfo or HttpUploadTask; set on the worker thread and read in the same
     * task's onPostExecute. HttpOut keeps its own local copy instead.
     */
    private JSONObject json;
    /**
     * Server message from the latest HttpInfo or HttpUploadTask response, shown in their result
     * dialogs.
     */
    private String message;
    /**
     * Result flag from the same responses. If a key fails to parse, it keeps whatever an earlier
     * task left in it.
     */
    private int success;

    private String userAuth;

    /**
     * Points balance from point_all; stays 0 until a successful load, so before that any chosen
     * amount fails the balance check.
     */
    private int allPoint = 0;
    /**
     * Raw display text of the selected amount, sent as cash_point without stripping the separators
     * or the unit suffix.
     */
    private String cash;
    /**
     * Text of the selected bank item; stays empty when an account is already registered, because
     * the bank checks are skipped then.
     */
    private String bankcode;
    /**
     * Registered account from the server, shown as HTML; empty means none is registered, which
     * switches on the full bank-detail validation on submit.
     */
    private String id_bank;
    /**
     * Either "M" or "F": first loaded from user_sex, then rewritten from the radios when the form
     * is submitted.
     */
    private String auth_sex;
    /**
     * Request id from the upload response, handed to the SMS screen.
     */
    private String cash_sno;

    /**
     * Request code used when the SMS screen is started.
     */
    private static final int SMS_ID = 334;

    @Override
    public void onResume() {
        super.onResume();
        // The flag stays true only while this screen is in the foreground; onPause clears it.
        MainAc.another = true;
        // Reloads on every resume, so points, account and banks reflect the server each time the
        // screen comes back.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag set in onResume so it does not outlive the screen being visible.
        MainAc.another = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing: the exit button finishes the activity,
        // and the other button just dismisses the dialog so the form stays.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.confirm);
        builder.setMessage(R.string.info_input_out);
        builder.setPositiveButton(R.string.exit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                }
        ).setNegativeButton(R.string.gogo,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        builder.show();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView(R.layout.cash_form_jumin);

        TextView txtTitle = (TextView) findViewById(R.id.txt_page_title);
        txtTitle.setText(R.string.title_cash_input);

        RelativeLayout layHeader = (RelativeLayout) findViewById(R.id.lay_back);
        layHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Must be assigned before any listener or task uses it, which is why it is set before the
        // views are wired.
        context = this;

        // Starts empty so the submit path runs the full bank checks until HttpInfo reports a
        // registered account.
        id_bank = "";

        layId = (LinearLayout)this.findViewById(R.id.layId);
        layCancel = (LinearLayout)this.findViewById(R.id.layCancel);
        layScroll = (ScrollView)this.findViewById(R.id.layScroll);
        txtPoint = (TextView)this.findViewById(R.id.txtPoint);
        txtPoint2 = (TextView)this.findViewById(R.id.txtPoint2);
        edtAccount = (EditText)this.findViewById(R.id.edtAccount);
        edtOwner = (EditText)this.findViewById(R.id.edtOwner);
        txtFee = (TextView)this.findViewById(R.id.txtFee);

        txtBank = (TextView)this.findViewById(R.id.txtBank);

        edtAddress = (EditText)this.findViewById(R.id.edtAddress);

        edtBirth1 = (EditText)this.findViewById(R.id.edtBirth1);
        edtBirth2 = (EditText)this.findViewById(R.id.edtBirth2);

        radioSexM = (RadioButton)this.findViewById(R.id.radioSexM);
        radioSexF = (RadioButton)this.findViewById(R.id.radioSexF);

        // A click on either radio runs sexUpdate, which re-checks the radio matching auth_sex (M
        // if not loaded yet), and then shows a toast. The user's choice is therefore replaced by
        // the loaded value.
        radioSexM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexUpdate();
                App2Function.Toast(CashForm2Jumin.this, getString(R.string.str_sel_sex_no));
            }
        });
        radioSexF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexUpdate();
                App2Function.Toast(CashForm2Jumin.this, getString(R.string.str_sel_sex_no));
            }
        });

        // Position 0 is the placeholder meaning "no amount"; the rest are amount labels that the
        // listener and submit parse after removing commas and the unit suffix.
        YourObjectSpinner2Adapter adapter = new  YourObjectSpinner2Adapter(this);
        adapter.addItems(getResources().getString(R.string.str_money));
        adapter.addItems(getResources().getString(R.string.str_money3));
        adapter.addItems(getResources().getString(R.string.str_money5));
        adapter.addItems(getResources().getString(R.string.str_money10));
        adapter.addItems(getResources().getString(R.string.str_money20));
        adapter.addItems(getResources().getString(R.string.str_money30));
        adapter.addItems(getResources().getString(R.string.str_money40));
        adapter.addItems(getResources().getString(R.string.str_money50));
        adapter.addItems(getResources().getString(R.string.str_money60));
        adapter.addItems(getResources().getString(R.string.str_money70));
        adapter.addItems(getResources().getString(R.string.str_money80));
        adapter.addItems(getResources().getString(R.string.str_money90));
        adapter.addItems(getResources().getString(R.string.str_money100));
        adapter.addItems(getResources().getString(R.string.str_money200));
        adapter.addItems(getResources().getString(R.string.str_money300));
        sp = (Spinner) findViewById(R.id.spnMoney);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder at position 0 clears the fee text instead of being parsed.
                if (position > 0){
                    double amount = 0;
                    int amountInt = 0;
                    double baseFee = 0;
                    int fee = 0;
                    // The parsed label is multiplied by ten to get the money amount. For example,
                    // a label parsing to 1000 gives 10000.
                    amount =  Integer.valueOf(String.valueOf(sp.getSelectedItem()).replace(",", "").replace(" "+getResources().getString(R.string.str_honey), "")) * 10;
                    // Tracing 10000: baseFee 300, plus 10% gives 330, rounded 330; 330+5 is 335,
                    // the long division by 10 gives 33, times 10 is 330. Math.round returns a
                    // long, so the division already truncates and floor changes nothing. With
                    // baseFee 450, 495+5 is 500, giving a fee of 500.
                    baseFee =  amount*0.03;
                    amountInt =  (int)amount;

                    // fee: 3% plus 10% of it, rounded to tens
                    fee = (int)(Math.floor((Math.round(baseFee + baseFee*(0.1))+5)/10)*10);
                    // The payout shown is the amount minus the fee minus a flat 500, so 10000
                    // gives 10000-330-500 = 9170. The small line below it lists the fee and the
                    // 500 through the str_susu format.
                    txtFee.setText(Html.fromHtml(NumberFormat.getNumberInstance(Locale.US).format(amountInt - fee - 500)+getResources().getString(R.string.str_won)+
                            "<br/><small>("+String.format(getString(R.string.str_susu), NumberFormat.getNumberInstance(Locale.US).format(fee),
                            NumberFormat.getNumberInstance(Locale.US).format(500)) + ")</small>"));
                }else{
                    txtFee.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Starts with only the placeholder; HttpInfo fills in the banks after the first successful
        // load.
        adapterBank = new  YourObjectSpinner2Adapter(this);
        adapterBank.addItems(getResources().getString(R.string.str_bank_do));
        spnBank = (Spinner) findViewById(R.id.spnBank);
        spnBank.setAdapter(adapterBank);

        btnCall = (Button)this.findViewById(R.id.btnCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, and the first failure shows a dialog, moves focus to the
                // offending field and returns, so at most one message appears per press.
                cash = String.valueOf(sp.getSelectedItem());
                // Matching the placeholder's text at position 0 means no amount was chosen.
                if (String.valueOf(sp.getItemAtPosition(0)).equals(cash)) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_money_not)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                sp.requestFocus();
                                        }
                                    }
                            ).show();
                    return;
                }

                // Parsed without the ×10 used for the fee, so it is compared to the balance in the
                // same units as the label. For example, 300 against a balance of 250 is rejected.
                int cashPoint = Integer.valueOf(cash.replace(",", "").replace(" "+getResources().getString(R.string.str_honey), ""));

                if (cashPoint > allPoint) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_money_over)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                sp.requestFocus();
                                        }
                                    }
                            ).show();
                    return;
                }

                bankcode = "";
                // Bank, account, owner, birth fields, sex and address are required only when no
                // account is registered. With one on file, they are skipped and bankcode is sent
                // empty.
                if (id_bank.equals("")){
                    bankcode = String.valueOf(spnBank.getSelectedItem());
                    // Matching the bank placeholder's text means no bank was picked.
                    if (String.valueOf(spnBank.getItemAtPosition(0)).equals(bankcode)) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.str_bank_not)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                    spnBank.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }

                    if (edtAccount.getText().toString().trim().length() == 0) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.str_account_not)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                    edtAccount.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }

                    if (edtOwner.getText().toString().trim().length() == 0) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.str_owner_not)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                    edtOwner.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }

                    // Both birth fields must be non-empty; focus goes to the first one either way.
                    if (edtBirth1.getText().toString().trim().length() == 0 || edtBirth2.getText().toString().trim().length() == 0) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.str_real_jumin)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                    edtBirth1.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }

                    if ( !radioSexM.isChecked() && !radioSexF.isChecked() ) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.str_sel_sex)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                    radioSexM.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }

                    if (edtAddress.getText().toString().trim().length() == 0) {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.str_real_address)
                                .setPositiveButton(R.string.confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                edtAddress.requestFocus();
                                            }
                                        }
                                ).show();
                        return;
                    }
                }

                // Any state other than M checked becomes "F", so this overwrites the value
                // HttpInfo loaded.
                if ( radioSexM.isChecked() ) {
                    auth_sex = "M";
                }else{
                    auth_sex = "F";
                }

                // The request is sent only after this confirmation, and the connection is checked
                // only at that point, so going offline before confirming shows the internet dialog
                // instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(CashForm2Jumin.this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.confirm);
                builder.setMessage(getString(R.string.cash_go_ok));
                builder.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(App2Function.jbIsOnline(CashForm2Jumin.this)){
                                    new HttpUploadTask().execute();
                                }else{
                                    new AlertDialog.Builder(CashForm2Jumin.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(R.string.infor)
                                            .setMessage(R.string.internet)
                                            .setPositiveButton(R.string.confirm,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }
                                            ).show();
                                }
                            }
                        }
                ).setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
                builder.show();
            }
        });

        // Cancel asks for confirmation, then posts the delete if online; a successful delete
        // reloads the screen through refresh.
        btnCancel = (Button)this.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.cash_delete_confirm));
                builder.setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                if(App2Function.jbIsOnline(CashForm2Jumin.this)){
                                    new HttpOut().execute();
                                }else{
                                    new AlertDialog.Builder(CashForm2Jumin.this, AlertDialog.THEME_HOLO_LIGHT)
                                            .setTitle(R.string.infor)
                                            .setMessage(R.string.internet)
                                            .setPositiveButton(R.string.confirm,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    }
                                            ).show();
                                }
                            }
                        }
                ).setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
                builder.show();
            }
        });
    }

    /**
     * Posts the filled form and reports the outcome. It writes the shared json, success, message
     * and cash_sno fields, which its onPostExecute then reads.
     */
    private class HttpUploadTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show( CashForm2Jumin.this, true );
        }

        /**
         * Reads the form fields and the saved member id and uuid, and sends them with fixed device
         * and app codes.
         */
        @Override
        protected String doInBackground( String... args ) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cash_bank", bankcode);
            params.put("cash_account", edtAccount.getText().toString().trim());
            params.put("cash_owner", edtOwner.getText().toString().trim());
            params.put("cash_point", cash);
            params.put("auth_sex", auth_sex);
            params.put("auth_birth1", edtBirth1.getText().toString().trim());
            params.put("auth_birth2", edtBirth2.getText().toString().trim());
            params.put("auth_address", edtAddress.getText().toString().trim());
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            json = App2Http.httpRequest( App2Function.getServerUrl(context, "app2") + "/chat/cash_form_korea.php", params );
            // A null response skips parsing. A JSONException stops at the failing key, so cash_sno
            // is set only if success and message parsed first.
            if( json != null ) {
                try {
                    success = json.getInt( "success" );
                    message = json.getString( "message" );
                    cash_sno = json.getString( "cash_sno" );
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {

            if( progressDialog != null ) progressDialog.dismiss();

            // No response at all gives a connection toast; otherwise the success flag picks the
            // dialog.
            if( json == null ) {
                App2Function.Toast(CashForm2Jumin.this, getString(R.string.internet_nogood));
            }else{
                // A zero flag shows the server message as a failure and leaves the form as it is,
                // so the user can correct it and resubmit.
                if ( success == 0){
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.fail)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) { }
                                    }
                            ).show();
                }else{
                    // The second setTitle replaces the first, so the completion title is shown.
                    // The dialog cannot be cancelled, so confirming is the only way forward.
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(message)
                            .setTitle(R.string.str_complete)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Passes cash_sno to the SMS screen, closes this form
                                            // and plays the slide animation, so back does not
                                            // return to the submitted form.
                                            Intent intent = new Intent(CashForm2Jumin.this, CashForm2KoreaSms.class);
                                            intent.putExtra("cash_sno", cash_sno);
                                            startActivityForResult(intent, SMS_ID);
                                            finish();
                                            overridePendingTransition(R.anim.slide_100to0, R.anim.slide_0to_100);
                                        }
                                    }
                            ).show();
                }
            }
        }
    }

    /**
     * Loads the info when online. When offline, a dialog that cannot be cancelled closes the
     * screen on confirm, so the form is never used without server data.
     */
    private void refresh()
    {
        if(App2Function.jbIsOnline(this)){
            new HttpInfo().execute();
        }else{
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }
                    ).show();
        }
    }


    /**
     * Deletes the registered request. It keeps its own flag and message fields and passes the
     * response to onPostExecute, so it leaves the fields shared by the other two tasks untouched.
     */
    private class HttpOut extends AsyncTask<String, String, JSONObject> {
        private int success1;
        private String message1;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show( CashForm2Jumin.this, true );
        }

        @Override
        protected JSONObject doInBackground( String... args ) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            // A local that hides the shared json field, so this response is never seen by HttpInfo
            // or HttpUploadTask.
            JSONObject json = App2Http.httpRequest( App2Function.getServerUrl(context, "app2") + "/chat/cash_korea_delete.php", params );
            if( json != null ) {
                try {
                    success1 = json.getInt( "success" );
                    message1 = json.getString( "message" );
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute( JSONObject json ) {

            if( progressDialog != null ) progressDialog.dismiss();

            if( json == null ) {
                App2Function.Toast( CashForm2Jumin.this, getString( R.string.internet_nogood ) );
            } else {
                // Only a flag of 1 counts as success and reloads the screen through refresh. Any
                // other value, or a failed parse leaving it 0, shows the message and stays put.
                if (success1 == 1) {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(message1)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            refresh();
                                        }
                                    }
                            ).show();

                } else {
                    new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(R.string.infor)
                            .setMessage(message1)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }
                            ).show();

                }
            }
        }
    }

    /**
     * Loads the user's cash-out state. It sets the shared json, success, message and id_bank
     * fields, then updates the layouts, the balances, the sex and the bank list.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = AppProgress2Dialog.show( CashForm2Jumin.this, true );
        }

        @Override
        protected String doInBackground( String... args ) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", App2Function.getMember(context, "user_sno"));
            params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            params.put("user_device", "A");
            params.put("user_app_code", "CM2");

            json = App2Http.httpRequest( App2Function.getServerUrl(context, "app2") + "/chat/cash_korea_info.php", params );
            if( json != null ) {
                try {
                    success = json.getInt( "success" );
                    message = json.getString( "message" );
                    // If id_bank is absent, the JSONException leaves the previous value, which is
                    // empty unless an earlier load set it.
                    id_bank = json.getString( "id_bank" );
                } catch( JSONException e ) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {

            if( progressDialog != null ) progressDialog.dismiss();

            if( json == null ) {
                App2Function.Toast(CashForm2Jumin.this, getString(R.string.internet_nogood));
            }else{
                // Success picks the layout from id_bank: a registered account shows the cancel
                // layout with the account text, and none shows the entry form.
                if ( success == 1){
                    if ( !id_bank.equals("")) {
                        layId.setVisibility(View.GONE);
                        layCancel.setVisibility(View.VISIBLE);

                        txtBank.setText(Html.fromHtml(id_bank));

                    }else{
                        layId.setVisibility(View.VISIBLE);
                        layCancel.setVisibility(View.GONE);
                    }

                    try
                    {
                        // Every key read after this sits in one try block, so a missing key stops
                        // all later updates. For example, a missing point_all2 leaves allPoint set
                        // but the labels, sex and bank list unchanged.
                        allPoint = json.getInt("point_all");
                        int allPoint2 = json.getInt("point_all2");

                        txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint));
                        txtPoint2.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint2));

                        // Stores the balance in the member store under user_point, as well as in
                        // allPoint for the submit check.
                        App2Function.setMemberInt(context, "user_point", allPoint);
                        auth_sex = json.getString("user_sex");
                        sexUpdate();

                        // Banks are appended after the placeholder at position 0. A reload (each
                        // resume, after a delete) starts past the banks already there, so none is
                        // listed twice and the choice stays. A JSONException on any key above skips
                        // this list entirely.
                        JSONArray bankList = json.getJSONArray("bank_list");
                        JSONObject bankObj;
                        // Tracing the start index: the first load has a count of 1, so i starts at
                        // 0 and five banks make the count 6. The next load starts at 5, which is
                        // not below 5, so nothing is appended.
                        for (int i = adapterBank.getCount() - 1; i <  bankList.length(); i++) {
                            bankObj = (JSONObject)bankList.get(i);
                            adapterBank.addItem(bankObj.getString("bankname"));
                        }
                        adapterBank.notifyDataSetChanged();

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }else{
                    // A failure flag shows the message, and confirming closes the screen, since
                    // the form cannot work without this data.
                    new AlertDialog.Builder( CashForm2Jumin.this, AlertDialog.THEME_HOLO_LIGHT )
                            .setTitle( R.string.infor )
                            .setMessage( message )
                            .setPositiveButton( R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick( DialogInterface dialog, int whichButton ) {
                                            finish();
                                        }
                                    }
                            ).show();
                }
            }
        }
    }

    /**
     * Sets the radios from auth_sex. "F" checks F and any other value, or none yet, checks M.
     */
    private void sexUpdate()
    {
        if ( "F".equals(auth_sex)) {
            radioSexF.setChecked(true);
        } else {
            radioSexM.setChecked(true);
        }
    }
}

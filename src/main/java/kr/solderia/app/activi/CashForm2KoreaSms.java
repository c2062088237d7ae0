/*
 * Runs a two-step phone check over SMS for a cash request, then shows the result. The user types a
 * phone number, and HttpCall posts it to the SMS endpoint. On success the code reveals the
 * code-entry layouts, starts a two-minute countdown on the send button and sets flagCall. Only
 * after that can HttpAuth post the code, phone and cash_sno to the auth endpoint. Both tasks share
 * the json, success, message and progressDialog fields: they are written in doInBackground and
 * read in onPostExecute.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.DeviceUuid2Factory;

import org.json.JSONException;
import org.json.JSONObject;

public class CashForm2KoreaSms extends Base2Ac {

	private AppProgress2Dialog progressDialog;

	/**
	 * Static reference to the current instance, set in onCreate and used as the Context for
	 * dialogs and the HTTP helpers.
	 */
	public static Context context;
	private LinearLayout layAuth, laySave;
	/**
	 * Seconds left in the resend countdown, set to 120 when a code is sent and decremented by
	 * mRunnable.
	 */
	private int rTime;
	private JSONObject json;

	private String cash_sno, message, userAuth;
	private int success;

	private EditText edtCall, edtAuth;
	private Button btnCall, btnAuth;
	private Handler mHandler = new Handler();
	/**
	 * Becomes true only after an SMS request returns success 1 and is never reset here, so the
	 * auth button stays disabled until a code has been sent.
	 */
	private Boolean flagCall = false;

	@Override
	protected void onPause() {
		super.onPause();
		MainAc.another = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainAc.another = true;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.info_input_out);
		builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton(R.string.gogo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_form_sms);

		((TextView) this.findViewById(R.id.txt_page_title)).setText(R.string.str_request2);
		((RelativeLayout) this.findViewById(R.id.lay_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		context = this;
		Intent intent = getIntent();
		cash_sno = intent.getStringExtra("cash_sno");
		// A missing extra becomes an empty string so the auth request always sends a non-null
		// cash_sno value.
		if (cash_sno == null) {
			cash_sno = "";
		}

		TextView txtAlert = (TextView) this.findViewById(R.id.txtAlert);
		txtAlert.setText(Html.fromHtml(getResources().getString(R.string.str_cash_info)));

		edtCall = (EditText) findViewById(R.id.edtCall);
		edtAuth = (EditText) findViewById(R.id.edtAuth);

		btnCall = (Button) findViewById(R.id.btnCall);
		btnAuth = (Button) findViewById(R.id.btnAuth);

		layAuth = (LinearLayout) findViewById(R.id.layAuth);
		laySave = (LinearLayout) findViewById(R.id.laySave);

		btnCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only input counts as empty and returns focus to the phone field
				// without making a request.
				if (edtCall.getText().toString().trim().length() == 0) {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor)
							.setMessage(R.string.str_real_phone)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									edtCall.requestFocus();
								}
							}).show();
					return;
				}
				// The network check runs before the task starts, so no progress dialog opens when
				// offline.
				if (App2Function.jbIsOnline(CashForm2KoreaSms.this)) {
					new HttpCall().execute();
				}
				else {
					new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		});

		btnAuth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (edtAuth.getText().toString().trim().length() == 0) {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor)
							.setMessage(R.string.str_input_auth)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									edtAuth.requestFocus();
								}
							}).show();
					return;
				}
				if (App2Function.jbIsOnline(CashForm2KoreaSms.this)) {
					new HttpAuth().execute();
				}
				else {
					new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		});

		// One watcher serves both fields, so any edit in either one re-evaluates both buttons.
		TextWatcher tw = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				checkValidate();
			}
		};
		edtAuth.addTextChangedListener(tw);
		edtCall.addTextChangedListener(tw);

		// Sets the starting state: both fields are empty, so both buttons begin disabled.
		checkValidate();
	}

	private void checkValidate() {
		// Needs more than 9 trimmed characters, e.g. "0101234567" (10) enables sending and
		// "010123456" (9) does not.
		if (edtCall.getText().toString().trim().length() > 9) {
			btnCall.setEnabled(true);
		}
		else {
			btnCall.setEnabled(false);
		}
		// Needs more than 3 trimmed characters plus a sent code; once both hold, the keyboard is
		// hidden so the enabled button is visible.
		if (edtAuth.getText().toString().trim().length() > 3 && flagCall == true) {
			btnAuth.setEnabled(true);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtAuth.getWindowToken(), 0);
		}
		else {
			btnAuth.setEnabled(false);
		}
	}


	/**
	 * Sends the entered code with the phone, cash_sno and device identity, then shows success or
	 * failure from the server's message.
	 */
	private class HttpAuth extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(CashForm2KoreaSms.this, true);
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> mapData = new HashMap<String, String>();
			mapData.put("cash_sno", cash_sno);
			// Reads the EditText text from the background thread at send time, so the values sent
			// are whatever the fields hold when the task runs.
			mapData.put("sms_auth", edtAuth.getText().toString().trim());
			mapData.put("auth_phone", edtCall.getText().toString().trim());
			mapData.put("user_sno", App2Function.getMember(context, "user_sno"));
			mapData.put("user_uuid", new DeviceUuid2Factory(context).getDeviceUuid().toString());
			mapData.put("user_device", "A");
			mapData.put("user_app_code", "CM2");
			json = App2Http.httpRequest(
					App2Function.getServerUrl(context, "app2") + "/chat/cash_form_korea_auth.php",
					mapData);

			// A null json means no usable response, and onPostExecute shows a connection toast
			// instead of a result dialog.
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
					userAuth = json.getString("user_auth");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null)
				progressDialog.dismiss();

			if (json == null) {
				App2Function.Toast(CashForm2KoreaSms.this, getString(R.string.internet_nogood));
				return;
			}
			// Only success 1 counts as accepted; any other value shows the server message under
			// the failure title and keeps the screen open.
			if (success == 1) {
				new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.str_cash_ok)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								AlertDialog.Builder builder = new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT);
								builder.setTitle(R.string.store_review);
								builder.setMessage(Html.fromHtml(getString(R.string.store_review2)));

								builder.setPositiveButton(R.string.store_review4, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Opens the store listing for this app's own package id,
										// then closes the screen; the other two buttons close it
										// without opening anything.
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=" + getPackageName()));
								           startActivity(intent);
							        	   finish();
									}
								}).setNegativeButton(R.string.store_review3, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).setNeutralButton(R.string.store_review5, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								});
								AlertDialog alert = builder.show();
								// The message view exists only after show() has built the dialog,
								// so centering its text has to come after show.
								TextView messageText = (TextView)alert.findViewById(android.R.id.message);
								messageText.setGravity(Gravity.CENTER);
								alert.show();
								
							}
						}).show();
			}
			else {
				new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.str_cash_fail)
						.setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		}

	}

	/**
	 * Asks the server to send a verification SMS to the entered phone number and, on success,
	 * unlocks the code step.
	 */
	private class HttpCall extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(CashForm2KoreaSms.this, true);
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> mapData = new HashMap<String, String>();
			mapData.put("auth_phone", edtCall.getText().toString().trim());
			mapData.put("user_sno", App2Function.getMember(context, "user_sno"));
			mapData.put("user_uuid", new DeviceUuid2Factory(context).getDeviceUuid().toString());
			mapData.put("user_device", "A");
			mapData.put("user_app_code", "CM2");
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app2") + "/chat/cash_form_korea_sms.php", mapData);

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
			if (progressDialog != null)
				progressDialog.dismiss();

			if (json == null) {
				App2Function.Toast(CashForm2KoreaSms.this, getString(R.string.internet_nogood));
				return;
			}
			if (success == 1) {
				new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.infor)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The code-entry layouts appear only when the user confirms the
								// non-cancellable success dialog.
								layAuth.setVisibility(View.VISIBLE);
								laySave.setVisibility(View.VISIBLE);
								edtAuth.requestFocus();
							}
						}).show();
				// 60 * 2 gives a 120-second window to enter the code.
				rTime = 60 * 2;
				// Removing any queued run before posting keeps a resend from starting a second
				// chain, which would make the countdown fall two seconds per second.
				mHandler.removeCallbacks(mRunnable);
				mHandler.post(mRunnable);

				flagCall = true;
			}
			else {
				new AlertDialog.Builder(CashForm2KoreaSms.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(R.string.infor)
						.setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		}
	}


	private final Runnable mRunnable = new Runnable() {
		// Each run takes one second off rTime and shows the rest as minutes and seconds on the
		// send button. For example, 120 becomes 119, and 119000 ms formatted with "m" and "ss"
		// reads 1 and 59 with the localized unit strings.
		public void run() {
			if (rTime > 0) {
				rTime = rTime - 1;
				// Turns the seconds into epoch milliseconds so SimpleDateFormat can print minute
				// and second fields, and the "m" pattern drops the leading zero on minutes.
				long milliseconds = rTime * 1000;
				Date date = new Date(milliseconds);
				SimpleDateFormat formatter = new SimpleDateFormat("m" + getResources().getString(R.string.str_m) + " ss"
						+ getResources().getString(R.string.str_s));
				String sTime = formatter.format(date);
				btnCall.setText(getResources().getString(R.string.str_period) + " : " + sTime);
			}
			else {
				// When the count reaches zero the button switches to the resend label.
				btnCall.setText(R.string.str_resend);
				mHandler.removeCallbacks(mRunnable);
				
			}
			// Runs on every pass, so the runnable reposts itself one second later until onDestroy
			// or a new send removes it.
			mHandler.postDelayed(mRunnable, 1000);
		}
	};
}

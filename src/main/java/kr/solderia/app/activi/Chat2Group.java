/*
 * Lets the user send one message to a filtered group of other users (sex, one of four area/login
 * options, an age range) and reports the server's answer. onCreate wires the views, seeds the age
 * range at 21 to 39 and prefills the text with the last message sent. The submit handler checks
 * the inputs and connectivity, asks for confirmation, then starts HttpMessage. HttpMessage reads
 * the checked options and the age fields, posts them, and leaves the parsed reply in the
 * activity's fields, which onPostExecute branches on.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import java.text.DecimalFormat;
import java.util.HashMap;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat2Group extends Base2Ac {

	private int count = 0;

	/**
	 * Set to this activity in onCreate and used for dialogs, preferences and member lookups, so it
	 * refers to the most recently created instance.
	 */
	public static Context context;
	private RadioButton radioSexM, radioSexF, radioArea, radioLogin, radioArea2, radioLogin2;
	private EditText txtContents;
	private Button btnSubmit;
	private TextView tvMin, txtPoint;

	private RangeBar rangeBar;

	/**
	 * Written by HttpMessage.doInBackground and read in onPostExecute; null there is reported as a
	 * connection problem.
	 */
	private JSONObject json;
	private String message, s_age1, s_age2;
	/**
	 * suPay holds the server's "success" code: 2 sends the user to buy coins, 1 is a successful
	 * send, any other value just shows message.
	 */
	private int success, suPay, user_point;
	MultipartEntity entity;
	private ProgressDialog ringProgressDialog;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainAc.another is true only while this screen is in the foreground.
		MainAc.another = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainAc.another = true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_group);

		((TextView) findViewById(R.id.txt_page_title)).setText(R.string.title_group);
		((RelativeLayout) findViewById(R.id.lay_back)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		context = Chat2Group.this;


		// Kept as strings because they go into the request parameters unchanged.
		s_age1 = "21";
		s_age2 = "39";


		txtContents = (EditText) findViewById(R.id.txt_contents);
		txtPoint = (TextView) findViewById(R.id.txtPoint);

		String userPoint = new DecimalFormat("#,###,###").format(App2Function.getMemberInt(context, "user_point"));
		txtPoint.setText(userPoint);

		radioSexM = (RadioButton) findViewById(R.id.radioSexM);
		radioSexF = (RadioButton) findViewById(R.id.radioSexF);
		radioArea = (RadioButton) findViewById(R.id.radioArea);
		radioLogin = (RadioButton) findViewById(R.id.radioLogin);
		radioArea2 = (RadioButton) findViewById(R.id.radioArea2);
		radioLogin2 = (RadioButton) findViewById(R.id.radioLogin2);

		rangeBar = (RangeBar) findViewById(R.id.rangeBar);
		tvMin = (TextView) findViewById(R.id.textMin1);

		tvMin.setText(s_age1 + " ~ " + s_age2 + "세 까지");
		// Pin indices are offset from age by 17
		rangeBar.setRangePinsByIndices(Integer.valueOf(s_age1) - 17, Integer.valueOf(s_age2) - 17);
		// Converts pin indices back to ages by adding 17, so the initial indices 4 and 22 read as
		// 21 and 39; the label and s_age1/s_age2 change together, so the request sends the range
		// shown.
		rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			@Override
			public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
				tvMin.setText(String.valueOf(leftPinIndex + 17) + " ~ " + String.valueOf(rightPinIndex + 17) + "세 까지");

				s_age1 = String.valueOf(leftPinIndex + 17);
				s_age2 = String.valueOf(rightPinIndex + 17);
			}
		});

		btnSubmit = (Button) findViewById(R.id.bt_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order (sex, target option, minimum length, maximum length,
				// connectivity), and the first failure shows its dialog and stops.
				if(!radioSexM.isChecked() && !radioSexF.isChecked()){
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.send_to)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									radioSexF.requestFocus();
								}
							}).show();
				}else if(!radioArea.isChecked() && !radioLogin.isChecked() && !radioArea2.isChecked() && !radioLogin2.isChecked()){
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.send_to)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									radioArea.requestFocus();
								}
							}).show();
				}else if(txtContents.getText().toString().trim().length() < 2){
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.send_2)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									txtContents.requestFocus();
								}
							}).show();
				}else if(txtContents.getText().toString().length() > 200){
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length), Integer.toString(txtContents.length())))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}else if(App2Function.jbIsOnline(Chat2Group.this) == true){
					AlertDialog.Builder alertBox =
							new AlertDialog.Builder(Chat2Group.this, AlertDialog.THEME_HOLO_LIGHT);
					alertBox.setTitle(R.string.confirm);
					alertBox.setMessage(R.string.group_ok);
					alertBox.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Connectivity is checked again because the user may wait on the
							// confirmation dialog before pressing confirm.
							if(App2Function.jbIsOnline(Chat2Group.this) == true){
								new HttpMessage().execute();
							}else{
								new AlertDialog.Builder(Chat2Group.this, AlertDialog.THEME_HOLO_LIGHT)
										.setTitle(R.string.infor)
										.setMessage(R.string.internet)
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBox.show();
				}else{
					new AlertDialog.Builder(Chat2Group.this, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		});


		// Prefills the last message saved by a successful send, or an empty field when none has
		// been saved.
		SharedPreferences prefs = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
		String lasttalk = prefs.getString("last_talk", "");
		txtContents.setText(lasttalk);
	}


	/**
	 * Takes no arguments and returns null; everything it needs or produces passes through the
	 * activity's fields.
	 */
	private class HttpMessage extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
			// closes it.
			ringProgressDialog = ProgressDialog.show(Chat2Group.this, "", getResources().getString(R.string.group_ing), false, false);
		}

		@Override
		protected String doInBackground(final String... args) {


			// Validation guarantees one sex is checked, so "F" here means radioSexF.
			String sex = "M";
			String area = "A";

			if(radioSexM.isChecked() == true){
				sex = "M";
			}else{
				sex = "F";
			}

			// A, A2 and L are tested in that order, and L2 is the remaining case.
			if(radioArea.isChecked() == true){
				area = "A";
			}else if(radioArea2.isChecked() == true){
				area = "A2";
			}else if(radioLogin.isChecked() == true){
				area = "L";
			}else{
				area = "L2";
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from_user_sno", App2Function.getMember(context, "user_sno"));
			params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			params.put("to_sex", sex);
			params.put("to_area", area);
			params.put("to_age1", s_age1);
			params.put("to_age2", s_age2);
			// Sent trimmed, matching the text saved to preferences on success.
			params.put("to_message", txtContents.getText().toString().trim());
			params.put("user_device", "A");
			params.put("user_app_code", "CM2");


			// The endpoint is built on the server base stored under "app1".
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/chat_group.php", params);

			if (json != null) {
				try {

					suPay = json.getInt("success");
					message = json.getString("message");
					user_point = json.getInt("user_point");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {

			// Dismissed before any result dialog so the two never overlap.
			if (ringProgressDialog != null) {
				ringProgressDialog.dismiss();
			}

			if (json == null) {
				App2Function.Toast(Chat2Group.this, getString(R.string.internet_nogood));
			} else {
				// 코인 구매하러 가야함
				if (suPay == 2) {
					// Shows the server's message; confirm opens Coin2Buy, and cancel leaves the
					// screen and its text as they were.
					AlertDialog.Builder alertBox =
							new AlertDialog.Builder(Chat2Group.this, AlertDialog.THEME_HOLO_LIGHT);
					alertBox.setTitle(R.string.infor);
					alertBox.setMessage(message);
					alertBox.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Chat2Group.this, Coin2Buy.class);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertBox.show();
					// 성공
				} else if (suPay == 1) {

					// Saving the trimmed text only here means a failed send never replaces the
					// remembered message.
					SharedPreferences prefs = getSharedPreferences("chat_talk", MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("last_talk", txtContents.getText().toString().trim());
					editor.commit();

					// The local point balance is replaced by the server's figure.
					App2Function.setMemberInt(context, "user_point", user_point);
					// Not cancelable, so confirm, which finishes the activity, is the only way
					// out.
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.info_send_ok)
							.setMessage(R.string.info_send_success)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				} else {
					// Any other code shows the server's message and keeps the user on the screen
					// to retry.
					new AlertDialog.Builder(Chat2Group.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(message)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}
		}
	}

}

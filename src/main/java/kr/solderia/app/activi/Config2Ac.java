/*
 * A settings screen that loads the member's notification flags from local member storage into
 * string fields, shows them on checkboxes, and saves changes. Clicking the push, vibration or bell
 * box sends all five server-side flags through HttpConfigSave. Its reply overwrites the fields and
 * local storage, and then UIupdate redraws the boxes. The enter-to-send flag is stored only
 * locally. Withdrawal runs a confirmation dialog, an online check and HttpOut, which clears stored
 * member data on success and closes this screen and the main one. The static context set in
 * onCreate is read by the dialogs and tasks.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;

import org.json.JSONException;
import org.json.JSONObject;

public class Config2Ac extends Base2Ac implements View.OnClickListener {
	private EditText edtName;
	private String age;

	private CheckBox tog_push;
	private CheckBox tog_bell;
	private CheckBox tog_vib;
	private CheckBox togEnter;

	/**
	 * Each flag holds "Y" or "N" after onCreate. After a save they hold whatever strings the
	 * server returned.
	 */
	private String isPush;
	private String isVib;
	private String isBell;
	private String isVideo;
	private String isAsset;
	private String isEnter;

	/**
	 * Written by HttpConfigSave on its background thread and read in its onPostExecute. Every save
	 * overwrites it.
	 */
	private JSONObject json;
	private String subject;
	private String message;
	private int success;

	/**
	 * Shared by HttpOut and HttpReset so that onDestroy can dismiss whichever one is still
	 * showing.
	 */
	private ProgressDialog ringProgressDialog;

	private AppProgress2Dialog progressDialog;

	/**
	 * Static, so the anonymous listeners and the AsyncTask classes can reach the current screen
	 * without a reference of their own.
	 */
	public static Context context;

	@Override
	public void onDestroy() {
		// Open dialogs are dismissed before the activity goes away, so they are not left attached
		// to a destroyed window.
		if (progressDialog != null) progressDialog.dismiss();
		if (ringProgressDialog != null) {
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainAc.another is true only while this screen is in the foreground. onResume sets it and
		// onPause clears it.
		MainAc.another = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainAc.another = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_activity);

		// Assigned before any listener or task is created, because all of them read
		// Config2Ac.context.
		context = this;

		TextView txt_title = (TextView) findViewById(R.id.txt_page_title);
		txt_title.setText(R.string.str_alarm1);

		RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
		lay_back.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}
		);

		Button btnApp = (Button) findViewById(R.id.btnApp);
		btnApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the store listing for this app's own package id, built from
				// getPackageName().
				intent.setData(Uri.parse("market://details?id=" + getPackageName()));
				startActivity(intent);
			}
		});

		try {
			// The build number is appended to the app_ver text with a trailing ")". For example,
			// versionCode 42 gives "<app_ver> 42)". If the package lookup fails, the button keeps
			// its layout text.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			int versionCode = pInfo.versionCode;   // build num
			btnApp.setText(getResources().getString(R.string.app_ver) + " " + Integer.toString(versionCode) + ")");
		} catch (PackageManager.NameNotFoundException e) {
		}


		// 탈퇴하기
		Button btnOut = (Button) findViewById(R.id.btnOut);
		btnOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Config2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
				builder
						.setTitle(R.string.user_out_ok) // 타이틀
						.setMessage(R.string.user_out_word)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The withdrawal request starts only when the device is
										// online. Otherwise an info dialog appears whose button
										// does nothing else.
										if (App2Function.jbIsOnline(Config2Ac.this)) {
											new HttpOut().execute();
										} else {
											new AlertDialog.Builder(Config2Ac.this, AlertDialog.THEME_HOLO_LIGHT)
													.setTitle(R.string.infor)
													.setMessage(R.string.internet)
													.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {

														}
													}).show();
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
				builder.show();
			}
		});


		// 서비스 이용약관
		Button btnTerm = (Button) findViewById(R.id.btnTerm);
		btnTerm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Config2Ac.context, Terms2Ac.class);
				startActivity(intent);
			}
		});


		// 채팅중 엔터키 클릭시 전송하기
		togEnter = (CheckBox) findViewById(R.id.togEnter);
		togEnter.setOnClickListener(this);

		// 푸시 - push=Y 일경우 다른항목들도 같이 켜준다
		tog_push = (CheckBox) findViewById(R.id.tog_push);
		tog_push.setOnClickListener(this);

		// 진동 on/off
		tog_vib = (CheckBox) findViewById(R.id.tog_vib);
		tog_vib.setOnClickListener(this);

		// 알림음 on/off
		tog_bell = (CheckBox) findViewById(R.id.tog_bell);
		tog_bell.setOnClickListener(this);

		// UI 변수 받아오기
		// 푸시
		if (App2Function.getMember(Config2Ac.context, "user_push").equals("Y")) {
			isPush = "Y";
		} else {
			isPush = "N";
		}

		// 진동
		if (App2Function.getMember(Config2Ac.context, "user_vib").equals("Y")) {
			isVib = "Y";
		} else {
			isVib = "N";
		}

		// 동영상
		if (App2Function.getMember(Config2Ac.context, "user_video").equals("Y")) {
			isVideo = "Y";
		} else {
			isVideo = "N";
		}

		// 이미지
		if (App2Function.getMember(Config2Ac.context, "user_asset_view").equals("Y")) {
			isAsset = "Y";
		} else {
			isAsset = "N";
		}
		// 알림음
		if (App2Function.getMember(Config2Ac.context, "user_bell").equals("Y")) {
			isBell = "Y";
		} else {
			isBell = "N";
		}
		// 엔터키 전송
		if (App2Function.getMember(Config2Ac.context, "user_enter").equals("Y")) {
			isEnter = "Y";
		} else {
			isEnter = "N";
		}

		// 버튼 초기화
		UIupdate();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// 푸시 - push=Y 일경우 다른항목들도 같이 켜준다
			case R.id.tog_push:
				// Push drives bell and vibration. Unchecking push sets all three to "N" and
				// unchecks both boxes. setChecked does not fire their OnClickListeners, so only
				// this one save is sent.
				if (tog_push.isChecked()) {
					isPush = "Y";
					isBell = "Y";
					isVib = "Y";
					tog_bell.setChecked(true);
					tog_vib.setChecked(true);
				} else {
					isPush = "N";
					isBell = "N";
					isVib = "N";
					tog_bell.setChecked(false);
					tog_vib.setChecked(false);
				}
				// The boxes already show the clicked state, but the values are provisional until
				// the reply's "user" object overwrites them in onPostExecute.
				new HttpConfigSave().execute();
				break;

			// 진동 on/off
			case R.id.tog_vib:
				if (tog_vib.isChecked()) {
					isVib = "Y";
				} else {
					isVib = "N";
				}
				// Each click starts its own task. Fast repeated clicks can therefore send several
				// saves, and their replies apply in arrival order.
				new HttpConfigSave().execute();
				break;

			// 알림음 on/off
			case R.id.tog_bell:
				if (tog_bell.isChecked()) {
					isBell = "Y";
				} else {
					isBell = "N";
				}
				new HttpConfigSave().execute();
				break;

			// 엔터키 전송 - 서버 저장 없이 로컬에만 저장
			case R.id.togEnter:
				if (togEnter.isChecked()) {
					isEnter = "Y";
				} else {
					isEnter = "N";
				}
				// Written straight to local member storage. It is not part of the server request.
				App2Function.setMember(Config2Ac.context, "user_enter", isEnter);
				break;

		}
	}

	/**
	 * Sends the current flag fields with the member identity, and then mirrors the server's
	 * accepted values back into the fields and local storage.
	 */
	private class HttpConfigSave extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			// 서버 URL
			String url = App2Function.getServerUrl(Config2Ac.context, "app2") + "/chat/config_save.php";

			// 인자
			HashMap param = new HashMap();
			param.put("user_sno", App2Function.getMember(Config2Ac.context, "user_sno"));
			param.put("user_uuid", App2Function.getMember(Config2Ac.context, "user_uuid"));
			param.put("user_device", "A");
			param.put("user_app_code", "CM2");

			param.put("user_push", isPush);
			param.put("user_bell", isBell);
			param.put("user_vib", isVib);
			param.put("user_video", isVideo);
			param.put("user_asset_view", isAsset);
			// The success value is read without being kept. onPostExecute decides only by whether
			// json is null and whether its "user" object parses.
			json = App2Http.httpRequest(url, param);
			if (json != null) {
				try {
					json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// With no reply, UIupdate is skipped. The fields and boxes keep the values set in
			// onClick, even though nothing was confirmed.
			if (json == null) {
				App2Function.JBToast(Config2Ac.this, getString(R.string.internet_nogood));
				return;
			} else {
				try {
					// All five keys are read in order. If one is missing, the JSONException stops
					// the block there: earlier fields are already replaced, nothing is written to
					// storage and no success toast appears. UIupdate still runs afterward.
					JSONObject jobj = json.getJSONObject("user");
					isPush = jobj.getString("user_push");
					isBell = jobj.getString("user_bell");
					isVib = jobj.getString("user_vib");
					isVideo = jobj.getString("user_video");
					isAsset = jobj.getString("user_asset_view");
					App2Function.setMember(Config2Ac.context, "user_push", jobj.getString("user_push"));
					App2Function.setMember(Config2Ac.context, "user_bell", jobj.getString("user_bell"));
					App2Function.setMember(Config2Ac.context, "user_vib", jobj.getString("user_vib"));
					App2Function.setMember(Config2Ac.context, "user_video", jobj.getString("user_video"));
					App2Function.setMember(Config2Ac.context, "user_asset_view", jobj.getString("user_asset_view"));
					App2Function.JBToast(Config2Ac.this, getResources().getString(R.string.config_ok));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// 버튼 초기화
			UIupdate();
		}

	}

	/**
	 * Posts a withdrawal request. Its own success and message fields shadow the outer ones, so
	 * each task instance keeps its own result.
	 */
	private class HttpOut extends AsyncTask<String, String, JSONObject> {
		private String message;
		private int success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Non-cancelable (last argument false), so the user cannot interact until
			// onPostExecute dismisses it.
			ringProgressDialog = ProgressDialog.show(Config2Ac.this, "", getString(R.string.http_ing), false, false);
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			// 서버 URL
			String url = App2Function.getServerUrl(Config2Ac.context, "app2") + "/chat/profile_out.php";

			// 인자
			HashMap param = new HashMap();
			param.put("user_sno", App2Function.getMember(Config2Ac.context, "user_sno"));
			param.put("user_uuid", App2Function.getMember(Config2Ac.context, "user_uuid"));
			param.put("user_device", "A");
			param.put("user_app_code", "CM2");
			JSONObject json = App2Http.httpRequest(url, param);

			// 응답 성공
			if (json != null) {
				try {
					// If either key is missing, success stays 0 and message may stay null.
					// onPostExecute then takes the failure branch and shows that message.
					success = json.getInt("success");
					message = json.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			if (ringProgressDialog != null) ringProgressDialog.dismiss();
			if (result == null) {
				App2Function.Toast(Config2Ac.this, getString(R.string.internet_nogood));
			} else {
				// Only success == 1 clears stored member data. The dialog cannot be cancelled, so
				// the user must press confirm, which closes this screen and then calls
				// MainAc.mainFinish().
				if (success == 1) {
					App2Function.delMember(Config2Ac.context);
					new AlertDialog.Builder(Config2Ac.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									MainAc.mainFinish();
								}
							}).show();
				} else {
					new AlertDialog.Builder(Config2Ac.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(message)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
			}
		}
	}

	/**
	 * Same request and dialog flow as HttpOut but against block_reset.php. On success it only
	 * closes this screen and leaves stored member data in place.
	 */
	private class HttpReset extends AsyncTask<String, String, JSONObject> {
		private String message;
		private int success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ringProgressDialog = ProgressDialog.show(Config2Ac.this, "", getString(R.string.http_ing), false, false);
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			// 서버 URL
			String url = App2Function.getServerUrl(Config2Ac.context, "app2") + "/chat/block_reset.php";

			// 인자
			HashMap param = new HashMap();
			param.put("user_sno", App2Function.getMember(Config2Ac.context, "user_sno"));
			param.put("user_uuid", App2Function.getMember(Config2Ac.context, "user_uuid"));
			param.put("user_device", "A");
			param.put("user_app_code", "CM2");
			JSONObject json = App2Http.httpRequest(url, param);

			// 응답 성공
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json;
		}

		/**
		 * Failure handling matches HttpOut. A null reply gives a toast, and any success other than
		 * 1 shows the server message in a dismissible dialog.
		 */
		protected void onPostExecute(JSONObject result) {
			if (ringProgressDialog != null) ringProgressDialog.dismiss();
			if (result == null) {
				App2Function.Toast(Config2Ac.this, getString(R.string.internet_nogood));
			} else {
				if (success == 1) {
					new AlertDialog.Builder(Config2Ac.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				} else {
					new AlertDialog.Builder(Config2Ac.context, AlertDialog.THEME_HOLO_LIGHT)
							.setTitle(R.string.infor)
							.setMessage(message)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
			}
		}
	}

	/**
	 * Maps "Y" to checked for the four flags that have a checkbox. The video and asset flags have
	 * no box here and are only sent to the server. setChecked does not trigger the
	 * OnClickListeners, so redrawing never starts another save.
	 */
	private void UIupdate(){
		if (isPush.equals("Y")) {
			tog_push.setChecked(true);
		} else {
			tog_push.setChecked(false);
		}
		if (isBell.equals("Y")) {
			tog_bell.setChecked(true);
		} else {
			tog_bell.setChecked(false);
		}
		if (isVib.equals("Y")) {
			tog_vib.setChecked(true);
		} else {
			tog_vib.setChecked(false);
		}
		if (isEnter.equals("Y")) {
			togEnter.setChecked(true);
		} else {
			togEnter.setChecked(false);
		}
	}


}

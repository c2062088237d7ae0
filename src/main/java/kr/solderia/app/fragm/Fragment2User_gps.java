/*
 * Builds the user-list screen: four tabs pick a sex filter ("F" or "M") and a distance or time
 * order, and the chosen list or thumbnail child fragment is swapped into a container with those
 * choices as arguments. onCreateView restores the saved tab and view mode from the "chat_order"
 * preferences, reads the device location, starts HttpGPS to post it, loads the first child, then
 * starts HttpNotice for the notice strip. Each onResume schedules ADloader one second later, and
 * onPause cancels that timer. The static search fields and viewSearch let other code show or hide
 * the keyword bar. fragmentReplace reads that keyword before loading a child.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.solderia.app.R;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.Gps2Info;

import org.json.JSONException;
import org.json.JSONObject;

import static kr.solderia.app.tool.App2Function.Toast;
import static kr.solderia.app.tool.App2Function.getMember;
import static kr.solderia.app.tool.App2Function.getServerUrl;
import static kr.solderia.app.tool.App2Function.jbIsOnline;
import static kr.solderia.app.tool.App2Http.httpRequest;

public class Fragment2User_gps extends Fragment implements OnClickListener {
	/**
	 * Static, so viewSearch can reach these views without an instance; each onCreateView
	 * overwrites them with the newest view's widgets.
	 */
	public static LinearLayout laySearch;
	public static EditText edtKeyword;
	private Button btnSearch;
	private TextView txtNotice;
	/**
	 * True while the search bar is shown. It is only assigned in onResume and onCreateView, so
	 * viewSearch needs one of them to have run first, or unboxing a null fails.
	 */
	public static Boolean searchFlag;
	private ImageButton imgView;

	private Gps2Info gps;
	private double latitude;
	private double longitude;
	/**
	 * String forms of the coordinates sent by HttpGPS, for example "0.0" for both when no location
	 * was available.
	 */
	private String user_lat = "";
	private String user_lng = "";

	/**
	 * A new Timer is made on each resume and cancelled on pause; a cancelled java.util.Timer
	 * cannot schedule again, hence the fresh one.
	 */
	private Timer timer;
	private TimerTask myTask;
	private LinearLayout layAD;
	private LinearLayout layNotice;
	private ImageView imgAD;
	/**
	 * Sent as ad_page so the server can pick the banner for this screen.
	 */
	private String adPage = "user";
	private String ad_url;

	/**
	 * Written by HttpNotice on its background thread and read in its onPostExecute on the main
	 * thread, since doInBackground returns null and passes nothing itself.
	 */
	private JSONObject json = null;
	private int success;
	private String message;
	private String backColor;
	private String linkUrl;
	private String title;
	/**
	 * A Boolean object, so it stays null until a response sets it; onPostExecute treats null like
	 * false.
	 */
	private Boolean viewOk;

	public FragmentActivity activity;
	public Context context;
	/**
	 * umode is "F" or "M" and uorder holds one of the two order strings; both are saved as
	 * user_view and user_order and passed to each child.
	 */
	private String umode = "";
	private String uorder = "";
	/**
	 * Tab index: 0 = F by distance, 1 = M by distance, 2 = F by time, 3 = M by time.
	 */
	public int mCurrentFragmentIndex;
	public final int FRAGMENT_0 = 0;
	public final int FRAGMENT_1 = 1;
	public final int FRAGMENT_2 = 2;
	public final int FRAGMENT_3 = 3;

	private Button bt_fragment_0, bt_fragment_1, bt_fragment_2, bt_fragment_3;
	/**
	 * Toggles the search bar: it hides at once when shown, and fades in over 500 ms when hidden.
	 */
	public static void viewSearch() {
		if (searchFlag) {
			laySearch.setVisibility(View.GONE);
			searchFlag = false;
		} else {
			Animation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(500);
			laySearch.setVisibility(View.VISIBLE);
			laySearch.setAnimation(alpha);
			searchFlag = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		searchFlag = false;

		// 최초 시작시 메인 UI가 올라 온 후에 배너 처리를 한다.
		myTask = new TimerTask() {
			public void run() {
				if (jbIsOnline(getActivity()))
					new ADloader().execute();
			}
		};
		timer = new Timer();
		timer.schedule(myTask, 1000);
	}

	@Override
	public void onPause() {
		// Cancelling drops a banner load still waiting; clearing the field makes the next onResume
		// build a new Timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set again in onCreateView; the AsyncTasks and the tab-restore code read it.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user, container, false);

		activity = getActivity();
		context = getActivity();
		searchFlag = false;

		layNotice = (LinearLayout) rootView.findViewById(R.id.layNotice);
		txtNotice = (TextView) rootView.findViewById(R.id.txtNotice);

		laySearch = (LinearLayout) rootView.findViewById(R.id.laySearch);
		edtKeyword = (EditText) rootView.findViewById(R.id.edtKeyword);
		// An empty keyword passes the two-character check in fragmentReplace, so the first child
		// load is not blocked.
		edtKeyword.setText("");
		btnSearch = (Button) rootView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 일반검색
				fragmentReplace(mCurrentFragmentIndex);
			}
		});

		// 리스트 섬네일뷰 버튼, 저장된 값에 따라 이미지 처리
		imgView = (ImageButton) rootView.findViewById(R.id.imgView);
		imgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// view_grid flips between "Y" (thumbnails) and "" (list); the icon is updated, the
				// choice is saved, and then a new child of the other kind is loaded.
				if (view_grid.equals("Y"))
					view_grid = "";
				else
					view_grid = "Y";

				UIupdate();

				// 보기 설정 저장
				SharedPreferences prefs = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("view_grid", view_grid);
				editor.commit();

				fragmentReplace(mCurrentFragmentIndex);
			}
		});

		// UI초기 리스트 또는 섬네일
		SharedPreferences settings = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
		// A missing key gives "", which means list view.
		view_grid = settings.getString("view_grid", "");
		UIupdate();

		// 이전에 선택된 뷰모드와 정렬 상태를 읽어온다.
		umode = settings.getString("user_view", "");
		uorder = settings.getString("user_order", "");

		bt_fragment_0 = (Button) rootView.findViewById(R.id.tab0);
		bt_fragment_0.setOnClickListener(this);
		bt_fragment_1 = (Button) rootView.findViewById(R.id.tab1);
		bt_fragment_1.setOnClickListener(this);
		bt_fragment_2 = (Button) rootView.findViewById(R.id.tab2);
		bt_fragment_2.setOnClickListener(this);
		bt_fragment_3 = (Button) rootView.findViewById(R.id.tab3);
		bt_fragment_3.setOnClickListener(this);

		// 가장 첫번째 시작시 남자는 여성 탭을, 여자는 남성 탭을 선택함.
		if (umode.equals("")) {
			if (getMember(context, "user_sex").equals("M")) {
				umode = "F";
				uorder = getString(R.string.order_time);
				mCurrentFragmentIndex = FRAGMENT_2;
			} else {
				umode = "M";
				uorder = getString(R.string.order_time);
				mCurrentFragmentIndex = FRAGMENT_3;
			}

		} else {
			// Any saved mode other than "F" is treated as M; a saved order equal to the distance
			// string picks the distance tab, and anything else picks the time tab.
			if (umode.equals("F")) {
				if (uorder.equals( getString(R.string.order_distance))) {
					mCurrentFragmentIndex = FRAGMENT_0;
				} else {
					mCurrentFragmentIndex = FRAGMENT_2;
				}
			} else {
				if (uorder.equals(getString(R.string.order_distance))) {
					mCurrentFragmentIndex = FRAGMENT_1;
				} else {
					mCurrentFragmentIndex = FRAGMENT_3;
				}
			}
		}

		// 자신의 좌표값을 구하기 위해 GPS 클래스 객체 생성
		gps = new Gps2Info(getActivity());

		// Without a location both values become 0, which HttpGPS then sends as "0.0".
		if (gps.isGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
		} else {
			latitude = 0;
			longitude = 0;
		}

		user_lat = String.valueOf(latitude);
		user_lng = String.valueOf(longitude);

		// 현재 좌표 값을 DB에 업데이트 한다.
		if (jbIsOnline(getActivity()) == true)
			new HttpGPS().execute();

		fragmentReplace(mCurrentFragmentIndex);

		// 서버에서 공지사항을 가져온다.
		if (jbIsOnline(getActivity()) == true)
			new HttpNotice().execute();
		
		// Banner views are bound here, before onResume can schedule ADloader, which writes to
		// them.
		layAD = (LinearLayout) rootView.findViewById(R.id.layAD);
		imgAD = (ImageView) rootView.findViewById(R.id.imgAD);

		return rootView;
	}

	/**
	 * "Y" selects the thumbnail child and the grid icon; any other value selects the list.
	 */
	public String view_grid = "";

	private void UIupdate() {
		if (view_grid.equals("Y")) {
			imgView.setImageResource(R.drawable.view_grid);
		} else {
			imgView.setImageResource(R.drawable.view_list);
		}
	}

	/**
	 * Only an empty keyword or one of at least two characters after trimming is allowed. For
	 * example "a" or " a " shows the dialog and returns without changing the child, and "ab" loads
	 * it. Each call creates a new child and tags it "tName888" plus the index, such as
	 * "tName8882". commitAllowingStateLoss avoids the exception a plain commit throws after the
	 * state is saved, at the cost of that change being lost.
	 */
	public void fragmentReplace(int reqNewFragmentIndex) {

		// 검색어가 2자 이상 아니면 검색 못하게 한다.
		String keyword = edtKeyword.getText().toString().trim();

		if (!(keyword.equals("")) && (keyword.length()) < 2) {
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage("검색어는 최소 2글자 이상 입력하셔야 합니다.")
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edtKeyword.requestFocus();
						}
					}).show();

			return;

		}

		Fragment newFragment = getFragment(reqNewFragmentIndex);

		// replace fragment
		final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

		// Replace whatever is in the ll_fragment333 container with this fragment
		transaction.replace(R.id.ll_fragment333, newFragment, "tName888" + Integer.toString(reqNewFragmentIndex));

		// Commit the transaction
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Marks only the matching tab as selected; an index outside 0..3 leaves the tab states
	 * unchanged. A new child is always built, and which kind depends on view_grid at call time.
	 */
	private Fragment getFragment(int idx) {
		// 선택된 도넛 색상변경
		switch (idx) {
		case 0:
			bt_fragment_0.setSelected(true);
			bt_fragment_1.setSelected(false);
			bt_fragment_2.setSelected(false);
			bt_fragment_3.setSelected(false);
			break;
		case 1:
			bt_fragment_0.setSelected(false);
			bt_fragment_1.setSelected(true);
			bt_fragment_2.setSelected(false);
			bt_fragment_3.setSelected(false);
			break;
		case 2:
			bt_fragment_0.setSelected(false);
			bt_fragment_1.setSelected(false);
			bt_fragment_2.setSelected(true);
			bt_fragment_3.setSelected(false);
			break;
		case 3:
			bt_fragment_0.setSelected(false);
			bt_fragment_1.setSelected(false);
			bt_fragment_2.setSelected(false);
			bt_fragment_3.setSelected(true);
			break;
		}

		Fragment frag;
		if (view_grid.equals("Y")) {
			frag = new Fragment2UserThum();
		} else {
			frag = new Fragment2UserList();
		}

		// 선택된 뷰모드와 정렬순서를 넘겨준다.
		Bundle args = new Bundle();
		args.putString("view_mode", umode);
		args.putString("view_order", uorder);
		frag.setArguments(args);

		// Return a NEW fragment you want to insert in your activity
		return frag;
	}

	/**
	 * Each tab sets mode, order and index together, then reloads. The current mode and order are
	 * saved after the switch whether or not the reload went through.
	 */
	@Override
	public void onClick(View view) {
		// 선택된 도넛 색상은 프래그먼트 함수에서 처리한다.
		switch (view.getId()) {
		case R.id.tab0:
			umode = "F";
			uorder = getString(R.string.order_distance);
			mCurrentFragmentIndex = FRAGMENT_0;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab1:
			umode = "M";
			uorder = getString(R.string.order_distance);
			mCurrentFragmentIndex = FRAGMENT_1;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab2:
			umode = "F";
			uorder = getString(R.string.order_time);
			mCurrentFragmentIndex = FRAGMENT_2;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab3:
			umode = "M";
			uorder = getString(R.string.order_time);
			mCurrentFragmentIndex = FRAGMENT_3;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		}
		
		// 선택된 뷰모드와 정렬 저장
		SharedPreferences prefs = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_view", umode);
		editor.putString("user_order", uorder);
		editor.commit();
	}

	/**
	 * Asks the server for this page's banner. An empty ad_image leaves the banner area untouched.
	 */
	private class ADloader extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			// Building Parameters
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_sno", getMember(context, "user_sno" ));
			map.put("user_uuid", getMember(context, "user_uuid" ));
			map.put("user_sex", getMember(context, "user_sex" ));
			map.put("ad_page", adPage);
			map.put("user_device", "A");
			map.put("user_app_code", "CM2");

			// Base address comes from getServerUrl with "app1"; HttpGPS uses "app3".
			String url = getServerUrl(context, "app1") + "/chat/ad_banner.php";

			return httpRequest(url, map);
		}

		@Override
		protected void onPostExecute(JSONObject json) {

			// The user may have left the screen, and its activity be gone, while the request ran.
			if (!isAdded()) return;

			// A null response or a missing key leaves the banner as it was.
			if (json != null) {
				try {
					String ad_image = json.getString("ad_image");
					if (!ad_image.equals("")) {
						ad_url = json.getString("ad_url");
						String color = json.getString("ad_backcolor");
						// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB".
						layAD.setBackgroundColor(Color.parseColor(color));

						// 이미지 로딩
						Glide.with(context).load(ad_image).into(imgAD);

						layAD.setOnClickListener(new OnClickListener() {
							@SuppressWarnings("rawtypes")
							@Override
							public void onClick(View v) {

								// A target containing a market or http(s) scheme gets "&usno=" and
								// the member's user_sno appended and opens through ACTION_VIEW.
								// Any other value is taken as a fully qualified activity class
								// name, and a lookup or start failure is only printed.
								if (ad_url.contains("market://") || ad_url.contains("http://")
										|| ad_url.contains("https://")) {
									// URL 새창에서 열기
									String url = ad_url + "&usno=" + getMember(context, "user_sno" );
									Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
									context.startActivity(intent);
								} else {
									// APK 모듈 내부 화면 호출하기
									try {
										Class ourClass = Class.forName(ad_url);
										Intent ourIntent = new Intent(context, ourClass);
										startActivity(ourIntent);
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
	 * Fills the notice fields of the outer class in the background; onPostExecute shows the strip
	 * only when viewOk is true.
	 */
	private class HttpNotice extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			// 서버에 전송할 파라미터를 만든다.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_sno", getMember(context, "user_sno" ));
			map.put("user_uuid", getMember(context, "user_uuid" ));
			map.put("user_sex", getMember(context, "user_sex" ));
			map.put("user_device", "A");
			map.put("user_app_code", "CM2");
			String url = getServerUrl(context, "app1") + "/chat/user_notice2.php";
			// Stored in the outer field, not a local, so onPostExecute can tell a failed request
			// (null) from a reply.
			json = httpRequest(url, map);

			if (json != null) {
				try {
					// Keys are read in order. A missing key stops the reads there, so later fields
					// keep their previous values; title comes after viewOk, so a missing title
					// keeps the old title while the notice still shows.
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

		protected void onPostExecute(String args) {

			// The user may have left the screen while the request ran.
			if (!isAdded()) return;

			// A null response shows the poor-connection toast. The notice is shown only when
			// viewOk is true; it stays null when a key read before it is missing.
			if (json == null) {
				Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				if (Boolean.TRUE.equals(viewOk)) {
					layNotice.setVisibility(View.VISIBLE);
					layNotice.setBackgroundColor(Color.parseColor(backColor));
					txtNotice.setText(Html.fromHtml(message));

					// An empty link leaves the strip visible but not clickable.
					if (!linkUrl.equals("")) {
						layNotice.setOnClickListener(new OnClickListener() {
							@SuppressWarnings("rawtypes")
							@Override
							public void onClick(View v) {
								if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
									// 웹 화면을 새창에서 열기 위함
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
										Class ourClass = Class.forName(linkUrl);
										Intent ourIntent = new Intent(context, ourClass);
										startActivity(ourIntent);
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

	/**
	 * Posts the coordinates saved in onCreateView to the "app3" server. The result is only logged,
	 * and nothing changes on screen.
	 */
	private class HttpGPS extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {
			// 서버에 전송할 파라미터를 만든다.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_lat", user_lat);
			map.put("user_lng", user_lng);
			map.put("user_uuid", getMember(context, "user_uuid" ));
			map.put("user_sno", getMember(context, "user_sno" ));
			map.put("user_device", "A");
			map.put("user_app_code", "CM2");
			String url = getServerUrl(context, "app3") + "/chat/gps_update.php";
			JSONObject json = httpRequest(url, map);

			if (json != null) {
				try {
					int success = json.getInt("success");
					// Only success == 1 counts as updated; any other value is logged as a failure,
					// and a missing key is printed as a JSONException.
					if (success == 1) {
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

		@SuppressLint("NewApi")
		protected void onPostExecute(String args) {
		}

	}

}

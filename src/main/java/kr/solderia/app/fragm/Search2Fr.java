/*
 * Shows a paged list of users fetched from a server, with pull-to-refresh and load-more-on-scroll,
 * and lets the user send a short message to a listed user through a dialog. onCreateView wires the
 * swipe layout and calls loadRefresh, which resets the list through init and starts HttpProcess.
 * HttpProcess raises page, posts to user_search.php and appends parsed Talk2Item rows to the talks
 * list that the adapter reads. A row's chat button opens the talkSend dialog, whose send button
 * runs HttpMessage; that task posts to talk_3send.php and branches on the returned success code.
 * Both tasks write the shared json and progressDialog fields, and their onPostExecute reads
 * results from fields rather than from the task's return value.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.R;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Custom2Dialog;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search2Fr extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Holds the rows the adapter shows. init replaces it with a new list and a new adapter bound
	 * to it, and HttpProcess appends to whichever list is current.
	 */
	private List<Talk2Item> talks;
	private SaleListAdapter listAdapter;
	private AppProgress2Dialog progressDialog;
	private Custom2Dialog mCustomDialog2;
	/**
	 * Last parsed server response from either task. doInBackground writes it on the worker thread
	 * and onPostExecute reads it on the main thread; null means the request returned nothing.
	 */
	private JSONObject json;
	/**
	 * Set from each list response; a value of 1 makes HttpProcess remove the scroll listener. If
	 * the key is missing, the value from the previous response is kept.
	 */
	private int pageEnd;
	/**
	 * Page counter sent to the server. It is raised before each request, so after init resets it
	 * to 0 the first request asks for page 1.
	 */
	private int page;
	/**
	 * Sent as view_mode in the list request; loadRefresh sets it to an empty string before each
	 * refresh.
	 */
	private String kwd;
	private Boolean queOk = false;
	private String search_str = "";

	private ListView listView;
	private LinearLayout layList, layInfo;

	/**
	 * Stops onScroll from starting a second page request while one is pending. Only a list
	 * response whose user_list parses sets it back to false. init does not reset it.
	 */
	boolean loadingMore = false;

	private Dialog mSupportInfoDialog;

	private SwipeRefreshLayout mSwipeLayout;

	/**
	 * Static; set to the hosting activity in onCreateView. The adapter, the dialogs and both tasks
	 * use it for resources, preferences and intents.
	 */
	public static Context context;

	/**
	 * Static flag that onCreate sets from App2Function.checkLogin each time a fragment instance is
	 * created.
	 */
	public static Boolean flagLogin = false;

	public Search2Fr() {
		json = null;
	}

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

		// 로그인 유무
		if (App2Function.checkLogin(getActivity())) {
			flagLogin = true;
		} else {
			flagLogin = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
		context = this.getActivity();

		layList = (LinearLayout) rootView.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) rootView.findViewById(R.id.lay_info);
		listView = (ListView) rootView.findViewById(R.id.list);

		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light,
				android.R.color.holo_green_light, android.R.color.holo_blue_bright);

		// Starts the first load as soon as the views exist, so the list fills without a swipe.
		loadRefresh();

		return rootView;
	}

	// 새로고침
	private void loadRefresh() {
		// Runs before the online check, so a refresh clears the list and page counter even when
		// offline.
		init();
		if (App2Function.jbIsOnline(getActivity()) == true) {
			kwd = ""; // 즉시 추천 대화
			new HttpProcess().execute();
		} else {
			// No task runs on this path, and only HttpProcess.onPostExecute would stop the
			// spinner, so it is stopped here.
			mSwipeLayout.setRefreshing(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.infor);
			builder.setMessage(R.string.internet);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	// 초기화
	private void init() {
		page = 0; // 페이징
		talks = new ArrayList<>(); // ArrayList 초기화
		// A fresh adapter is bound to the fresh list. Setting the scroll listener again also
		// restores load-more after an earlier last page removed it.
		listAdapter = new SaleListAdapter(Search2Fr.this.getActivity(), talks);
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible and the list is not at its top row. For
				// example, with 10 rows, first visible 4 and 6 visible, 4+6 equals 10 and a load
				// starts. With first visible 0, a list that fits on one screen never triggers.
				if (firstVisibleItem > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
					if (!loadingMore) {
						loadingMore = true;
						// When offline, loadingMore stays true. No further scroll loads start
						// until a later list response parses.
						if (App2Function.jbIsOnline(Search2Fr.this.getActivity()) == true) {
							new HttpProcess().execute();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
									AlertDialog.THEME_HOLO_LIGHT);
							builder.setTitle(R.string.infor);
							builder.setMessage(R.string.internet);
							builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.show();
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onRefresh() {
		loadRefresh();
	}

	private class SaleListAdapter extends BaseAdapter {
		private Activity activity;
		private List<Talk2Item> talks;

		public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
			this.activity = activity;
			this.talks = talks;
		}

		public int getCount() {
			return talks.size();
		}

		public Object getItem(int position) {
			return talks.get(position);
		}

		/**
		 * Row id is just the position; rows have no stable ids.
		 */
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Inflates and caches child views only for new rows. Recycled rows reuse the
			// ViewHolder kept in the tag, so every field below must be reset for each item.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_user, null);
				holder = new ViewHolder();

				holder.txtMemo = (TextView) convertView.findViewById(R.id.txtMemo);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
				holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Talk2Item item = talks.get(position);

			holder.txtMemo.setText(item.getUserSubject());
			holder.txtName.setText(item.getUserName());
			// The plain name set above is replaced by the styled text below. Distance is shown as
			// the raw server string followed by "Km".
			holder.txtDistance.setText((item.getUserDistance()) + "Km");

			// Only "F" gets the female colour and chat background. Any other value, including "M"
			// or empty, gets the male styling.
			if (item.getUserSex().equals("F")) {
				holder.txtName.setText(
						Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'>"
								+ item.getUserName() + " ("
								+ getResources().getString(R.string.str_woman) + " "
								+ item.getUserAge() + getResources().getString(R.string.str_se)
								+ ")</font>"));
				holder.btnChat.setBackgroundResource(R.drawable.bg_talk_f);
			} else {
				holder.txtName.setText(
						Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>"
								+ item.getUserName() + " ("
								+ getResources().getString(R.string.str_man) + " " + item.getUserAge()
								+ getResources().getString(R.string.str_se) + ")</font>"));
				holder.btnChat.setBackgroundResource(R.drawable.bg_talk_m);
			}

			// A non-empty thumbnail URL is loaded at 200x200, center-cropped and given the border
			// transform; an empty one falls through to a default image.
			if (!item.getUserThum().equals("")) {
				Picasso.with(Search2Fr.this.getActivity())
						.load(item.getUserThum())
						.resize(200, 200)
						.centerCrop()
						.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
						.into(holder.imgProfile);

				// Onclick 추가
				if (!item.getUserImage().equals("")) {
					holder.imgProfile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							Intent intent = new Intent(context, Photo2ViewAc.class);
							intent.putExtra("image_url", item.getUserImage());
							context.startActivity(intent);
						}
					});
				} else {
					holder.imgProfile.setOnClickListener(null);
				}
			} else {
				// Default images are chosen by sex: "F", "M", and anything else. Each is loaded
				// from the server's image base URL.
				if (item.getUserSex().equals("F")) {
					Picasso.with(Search2Fr.this.getActivity())
							.load(App2Function.getServerUrl(context, "image") + "/files/woman5.png")
							.resize(200, 200)
							.centerCrop()
							.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
							.into(holder.imgProfile);
				} else if (item.getUserSex().equals("M")) {
					Picasso.with(Search2Fr.this.getActivity())
							.load(App2Function.getServerUrl(context, "image") + "/files/man5.png")
							.resize(200, 200)
							.centerCrop()
							.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
							.into(holder.imgProfile);
				} else {
					Picasso.with(Search2Fr.this.getActivity())
							.load(App2Function.getServerUrl(context, "image") + "/files/who.png").resize(200, 200)
							.centerCrop()
							.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				}

				// An empty listener replaces any listener a recycled row had, so tapping a default
				// image does nothing.
				holder.imgProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
					}
				});
			}

			holder.btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Messaging is refused when the row's user_sno equals the logged-in member's.
					// Otherwise a coloured header with name, age and distance is built for the
					// dialog.
					if (App2Function.getMember(context, "user_sno").equals(item.getUserSno())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
								AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(R.string.infor);
						builder.setMessage("본인에게는 쪽지를 발송할 수 없습니다.");
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					} else {
						String infoText;

						if (item.getUserSex().equals("F")) {
							infoText = "<font color='" + getResources().getColor(R.color.color_woman) + "'>"
									+ item.getUserName() + " ("
									+ getResources().getString(R.string.str_woman) + " "
									+ item.getUserAge() + getResources().getString(R.string.str_se)
									+ ")</font> " + item.getUserDistance()
									+ "Km";
						} else {
							infoText = "<font color='" + getResources().getColor(R.color.color_man_text) + "'>"
									+ item.getUserName() + " ("
									+ getResources().getString(R.string.str_man) + " "
									+ item.getUserAge() + getResources().getString(R.string.str_se)
									+ ")</font> " + item.getUserDistance()
									+ "Km";
						}

						talkSend(infoText, item.getUserSno());
					}
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView btnChat;
			ImageView imgProfile;
			TextView txtMemo;
			TextView txtName;
			TextView txtDistance;
		}
	}
	
	private int user_point = 0;
	/**
	 * Builds and shows the message dialog for one recipient. Each call makes a new Dialog and
	 * stores it in mSupportInfoDialog, so only the latest one can be dismissed by its cancel
	 * button or by a successful send.
	 */
	private void talkSend(String infoText, final String userSno) {
		final LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);

		final EditText edtMessage = (EditText) layout.findViewById(R.id.edtMessage);
		TextView txtContent = (TextView) layout.findViewById(R.id.tv_content);
		TextView txtPoint = (TextView) layout.findViewById(R.id.txtPoint);

		// Pre-fills the text from the last_talk preference, which HttpMessage writes from the
		// server's save_ment on a successful send.
		edtMessage.setText(context.getSharedPreferences("chat_talk", Activity.MODE_PRIVATE).getString("last_talk", ""));

		Button btnLeft = (Button) layout.findViewById(R.id.bt_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSupportInfoDialog != null)
					mSupportInfoDialog.dismiss();
			}
		});

		Button btnRight = (Button) layout.findViewById(R.id.bt_right);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The length checks count the trimmed text. Empty text only warns; 205 characters
				// shows the 200-limit notice with "205" filled into now_length. 1 to 200
				// characters are sent if online.
				final String sendMsg = edtMessage.getText().toString().trim();
				if (sendMsg.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
							AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(R.string.info_no_message);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edtMessage.requestFocus();
						}
					});
					builder.show();
				} else if (sendMsg.length() > 200) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(getString(R.string.info_200) + " "
							+ String.format(getString(R.string.now_length), Integer.toString(sendMsg.length())));
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							edtMessage.requestFocus();
						}
					});
					builder.show();
				} else {
					if (App2Function.jbIsOnline(Search2Fr.this.getActivity()) == true) {
						// Argument order matters: doInBackground reads params[0] as the recipient
						// and params[1] as the text.
						new HttpMessage().execute(userSno, sendMsg);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
								AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(R.string.infor);
						builder.setMessage(R.string.internet);
						builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
				}
			}
		});

		txtContent.setText(Html.fromHtml(infoText));

		// Groups thousands for display, e.g. a stored balance of 12345 shows as "12,345".
		NumberFormat fmt = new DecimalFormat("#,###,###");
		String pointDivi = fmt.format(App2Function.getMemberInt(context, "user_point"));

		txtPoint.setText(Html.fromHtml("쪽지 발송시마다 <font color='#B66D92'><b>1코인</b></font>이 차감되며 이후 대화는 코인이 차감되지 않습니다."
				+ "<br>"
				+ getResources().getString(R.string.info_26) + " <font color='#B66D92'><b>" + pointDivi + "</b></font> "
				+ getResources().getString(R.string.info_27)));

		this.mSupportInfoDialog = new Dialog(context);
		this.mSupportInfoDialog.setCancelable(true);
		this.mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent window, so only the custom layout's own background shows.
		this.mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.mSupportInfoDialog.setContentView(layout);
		this.mSupportInfoDialog.show();
	}

	// ============================================
	// # httpMessage
	// # 전송시키는 부분
	// ============================================
	private int suPay;
	private String message = "";
	private String save_ment = "";

	private class HttpMessage extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field, so a list load running at the same time can overwrite
			// the reference and leave one dialog undismissed.
			progressDialog = AppProgress2Dialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("from_user_sno", App2Function.getMember(context, "user_sno"));
			data.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			data.put("to_user_sno", params[0]);
			data.put("to_message", params[1]);
			data.put("user_device", "A");
			data.put("user_app_code", "CM2");

			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/talk_3send.php", data);

			if (json != null) {
				// Keys are read in order. A missing key throws and leaves that field and the ones
				// after it holding values from an earlier response.
				try {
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
			if (progressDialog != null)
				progressDialog.dismiss();
			// The progress dialog is dismissed first. Then the fragment must still be attached,
			// because the code below uses getActivity and getString.
			if (!isAdded())
				return;

			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				// 현금충전!!
				if (suPay == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
							AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(Html.fromHtml(message));
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (App2Function.checkPlayService(context)) {
								Intent intent = new Intent(Search2Fr.this.getActivity(), Coin2Buy.class);
								startActivity(intent);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(Search2Fr.this.getActivity(),
										AlertDialog.THEME_HOLO_LIGHT);
								builder.setTitle(R.string.infor);
								builder.setMessage(R.string.info_google);
								builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
								builder.show();
							}
						}

					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				} else if (suPay == 1) {
					SharedPreferences prefs;
					prefs = Search2Fr.this.getActivity().getSharedPreferences("chat_talk", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("last_talk", save_ment);
					editor.commit();
					
					App2Function.setMemberInt(Search2Fr.context, "user_point", user_point);

					if (mSupportInfoDialog != null)
						mSupportInfoDialog.dismiss();

					App2Function.JBToast(Search2Fr.this.getActivity(), message);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context,
							AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				}
			}
		}
	}

	// ============================================
	// # HttpProcess
	// # 추천 리스트 가져오는 부분
	// ============================================

	private class HttpProcess extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... params) {
			// Raised on the worker thread before the request is built, so the page sent is one
			// more than the last requested.
			page++;

			HashMap<String, String> data = new HashMap<String, String>();
			data.put("page", Integer.toString(page));
			data.put("user_sno", App2Function.getMember(context, "user_sno"));
			data.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			data.put("view_mode", kwd);
			data.put("user_device", "A");
			data.put("user_app_code", "CM2");

			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/user_search.php", data);
			if (json != null) {
				try {
					json.getInt("success");
					// Only pageEnd is kept from the status fields; a failed read leaves pageEnd at
					// its previous value.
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

			// The spinner is stopped before the isAdded check, so it stops even when the results
			// are then ignored.
			mSwipeLayout.setRefreshing(false);
			if (!isAdded())
				return;

			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				try {
					// A missing user_list or row key throws into the catch below, which shows the
					// empty-result layout. Rows appended before the failure stay in talks, but
					// notifyDataSetChanged is not called.
					JSONArray arr = json.getJSONArray("user_list");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = (JSONObject) arr.get(i);

						Talk2Item item = new Talk2Item();
						item.setUserDistance(obj.getString("user_distance"));
						item.setUserSno(obj.getString("user_sno"));
						item.setUserName(obj.getString("user_name"));
						item.setUserSex(obj.getString("user_sex"));
						item.setUserAge(obj.getString("user_age"));
						item.setUserThum(obj.getString("user_thum"));
						item.setUserImage(obj.getString("user_image"));
						item.setUserUdate(obj.getString("user_udate"));
						
						item.setUserSubject(obj.getString("user_subject"));
						
						item.setUserAuth(obj.getString("user_auth"));
						item.setUserMind(obj.getString("user_mind"));
						item.setUserAsset(obj.getString("user_asset"));

						talks.add(item);
					}
					// Results arrived, so the empty-result layout is hidden. loadingMore is
					// released so the next scroll to the end can fetch another page.
					layInfo.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					loadingMore = false;

					// A last-page flag of 1 removes the listener, so scrolling starts no more
					// requests until init attaches a new one.
					if (pageEnd == 1) {
						listView.setOnScrollListener(null);
					}

				} catch (JSONException e) {
					App2Log.i("검색 결과 없음.");
					e.printStackTrace();

					layInfo.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}

/*
 * Shows a paged list of the member's friends from the server, with pull-to-refresh, load-more on
 * scroll, and per-row actions to view a photo, remove the friend or send a message. refresh()
 * resets state through init(), which pairs a new empty talks list with a new adapter and installs
 * the scroll listener; each HttpProcess run then fetches one page and appends it in onPostExecute.
 * HttpFriendTalk posts a removal and calls refresh() when it succeeds, and callTalkSendBoxFree
 * opens a popup whose send button runs HttpMessageFree. All three tasks share the progressDialog
 * field, and page, pageEnd, loadingMore and flagFirst carry paging state between the scroll
 * listener and the list task.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.R;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2FriendList extends Fragment
implements SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * Set from getActivity() in onCreateView and used by the tasks and the adapter to build
	 * dialogs, read stored member values and start activities; being static, it is shared by every
	 * instance and holds whichever activity created a view last.
	 */
	public static Context context;
	
	/**
	 * Shown after a page parses; layInfo is shown instead when parsing throws.
	 */
	private LinearLayout layList;
	private LinearLayout layInfo;
	
	private AppProgress2Dialog progressDialog;
	
	// List
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Set by the scroll listener before it starts a load and cleared only after a page parses;
	 * while it is true the listener starts nothing. In the offline branch it stays true, so later
	 * scrolls do nothing until a page parses.
	 */
	boolean loadingMore = false;
	/**
	 * Read at onPostExecute time, so a task started before init() replaced the list writes into
	 * the new list.
	 */
	private List<Talk2Item> talks;
	private SaleListAdapter listAdapter;
	private ListView listView;
	
	/**
	 * Number of the last page requested; 0 means none yet, so the next HttpProcess asks for page
	 * 1.
	 */
	private int page;
	/**
	 * Copied from the server's "pageEnd" key; the value 1 ends paging.
	 */
	private int pageEnd;

	/**
	 * The message popup built by callTalkSendBoxFree; its left button or a successful send
	 * dismisses it.
	 */
	private Dialog mSupportInfoDialog;
	
	public static Boolean flagLogin = false;
	
	/**
	 * These four fields are filled by HttpMessageFree.doInBackground and read in its
	 * onPostExecute.
	 */
	private String message = "";
    private String save_ment = "";
    private int user_point = 0;
    /**
     * Result code of the last send: 1 and 2 have their own branches, and any other value shows the
     * server message.
     */
    private int suPay;
    
    private JSONObject json = null;
    /**
     * Becomes true once refresh() runs while online; from then on the list reloads each time the
     * fragment becomes visible.
     */
    private Boolean flagFocus = false;
    
    /**
     * True from onCreateView until a list load gets a non-null reply, and only then does
     * HttpProcess open the progress dialog.
     */
    private Boolean flagFirst = true;
	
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
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // flagFocus is only set inside refresh(), which first runs in onCreateView, so listView
        // and mSwipeLayout already exist when this reloads.
        if (isVisibleToUser == true && flagFocus) {
        	refresh();
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 로그인 체크
 		if (App2Function.checkLogin(getActivity())) {
 			flagLogin = true;
 		}else {
 			flagLogin = false;
 		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_friend_list, container, false);
		
		// Assigned before init() and refresh(), because the task started below reads it in
		// onPreExecute.
		context = getActivity();
		
		// 정보안내
		TextView txtInfo = (TextView) rootView.findViewById(R.id.txtInfo);
		txtInfo.setText("회원님이 친구추가한 회원 목록입니다.");
		
		layList = (LinearLayout) rootView.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) rootView.findViewById(R.id.lay_info);
		
		// 리스트
		listView = (ListView) rootView.findViewById(R.id.list);
		
		// Pull-Refresh
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		// A swipe calls onRefresh(), which runs refresh().
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright);
		
		// init
		init();
		// Set before refresh() so the first load after each view creation shows the progress
		// dialog.
		flagFirst = true;
		refresh();
		
		return rootView;
	}
	
	// Refresh
	private void refresh() {
		
		// Any non-zero page from an earlier load is cleared, so doInBackground asks for page 1.
		page = 0;
		
		// 인터넷 체크
		if (App2Function.jbIsOnline(getActivity())) {
			flagFocus = true;
			// Starts again from page 1, with the scroll listener that the last page may have removed.
			init();
			new HttpProcess().execute();
		}else {
			// Offline: the spinner a swipe started must be stopped here, because no task will stop
			// it.
			mSwipeLayout.setRefreshing(false);
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.infor)
			.setMessage(R.string.internet)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			}).show();
		}
	}

	// init
	private void init() {
		
		// Resets paging so the next HttpProcess requests page 1.
		page = 0;
		
		// 1. List
		// Adapter 생성
		talks = new ArrayList<Talk2Item>();
		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Needs the list scrolled (first item off-screen) and the last adapter row
                // visible; e.g. 20 rows with first 12 and 8 visible gives 12+8 == 20 and loads
                // more. A list that fits on screen keeps firstVisibleItem at 0 and never loads
                // more.
                if(firstVisibleItem > 0 && (visibleItemCount + firstVisibleItem == totalItemCount) && !loadingMore){
                    loadingMore = true;
                    
                    // 인터넷 체크
					if (App2Function.jbIsOnline(getActivity())) {
						// doInBackground increments page, so this fetches the next page.
						new HttpProcess().execute();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												
											}
										}).show();
					}
                }
			}
		});
	}

	// Refresh
	@Override public void onRefresh() {
		refresh();
	}
	
	// Http
    private class HttpProcess extends AsyncTask<String, String, String> {
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// progress Loading
    		if (progressDialog == null && flagFirst){
    			// The progress dialog appears only on the first load after the view is created,
    			// never on swipe or scroll loads. The reference is shared with the other tasks.
    			progressDialog = AppProgress2Dialog.show(context, true);
    		}
    	}
    	
		@Override
		protected String doInBackground(String... params) {
			
			// refresh() sets page to 0, so this asks for page 1 and each scroll load for the next.
			page++;
			
			// Page number, the stored member sno and uuid, and fixed device and app codes are
			// posted.
			HashMap<String, String> hashMap = new HashMap<String, String>();
			
			hashMap.put("page", Integer.toString(page));
			hashMap.put("user_sno", App2Function.getMember(context, "user_sno"));
			hashMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			hashMap.put("user_device", "A");
			hashMap.put("user_app_code", "CM2");
			
			// The response goes into the fragment field json; HttpMessageFree keeps its own.
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/friend_list.php", hashMap);
			
			if (json != null) {
				try {
					// A reply without "success" throws here, so pageEnd is not read and keeps its
					// earlier value.
					json.getInt("success");
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// The result is unused; onPostExecute reads the fields instead.
			return null;
		}
		
		@Override
		protected void onPostExecute(final  String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				// Clearing the shared reference lets the next task's null check open a new dialog.
				progressDialog = null;
			}
			
			// Runs before the isAdded() check, so the spinner stops even when the fragment is
			// gone.
			mSwipeLayout.setRefreshing(false);
			
			// The user may have left the screen while the request ran.
			if (!isAdded()) return;
			
			if (json != null) {
				try {
					// Page 1 clears the list before parsing, and later pages are appended. If a
					// later entry throws, the rows added before it stay in talks, but the adapter
					// is not notified and the list layout is hidden instead.
					if (page == 1) talks.clear();
					JSONArray jArray = json.getJSONArray("user_list");
					for(int i=0; i< jArray.length(); i++) {
						// Each entry must carry all twelve keys read below; a missing one throws
						// and the catch hides the list.
						JSONObject obj = (JSONObject) jArray.get(i);
						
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
						// The server key "user_action" is stored as the item's mind value.
						item.setUserMind(obj.getString("user_action"));
						item.setUserAsset(obj.getString("user_asset"));
						
						// add
						talks.add(item);
					}
					
					layList.setVisibility(View.VISIBLE);
					layInfo.setVisibility(View.GONE);
					
					// Adapt Refresh
					listAdapter.notifyDataSetChanged();
					
					// 다음 페이지 초기화
					loadingMore = false;
					
					// 마지막 페이지
	            	if (pageEnd == 1) {
	            		// Once the server reports pageEnd == 1, the scroll listener is removed
	            		// until init(), on the next refresh(), installs it again.
	            		listView.setOnScrollListener(null);
	            	}
				} catch (JSONException e) {
					e.printStackTrace();
					layList.setVisibility(View.GONE);
					layInfo.setVisibility(View.VISIBLE);
				}
			} else {
				// A null reply returns before flagFirst is cleared, so the next load shows the
				// progress dialog again; loadingMore also stays set.
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			
			// Only a non-null reply reaches this, ending the first-load progress dialog.
			flagFirst = false;
		}
    }
    
    // 친구삭제
    private class HttpFriendTalk extends AsyncTask<String, String, String> {
    	/**
    	 * Left at 0 when the reply is null or lacks "success", which sends onPostExecute to the
    	 * failure alert.
    	 */
    	private int success1;
    	private String message1;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		// progress Loading
    		if (progressDialog == null){
    			progressDialog = AppProgress2Dialog.show(context, true);
    		}
    	}
    	
		@Override
		protected String doInBackground(String... params) {
			
			// Post 신청
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("user_sno", App2Function.getMember(context, "user_sno"));
			hashMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			// The sno of the row whose remove button was confirmed.
			hashMap.put("bl_user_sno", params[0]);
			hashMap.put("user_device", "A");
			hashMap.put("user_app_code", "CM2");
			
			JSONObject json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/friend_ex.php", hashMap);
			
			if (json != null) {
				try {
					success1 = json.getInt("success");
					message1 = json.getString("message");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final  String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (!isAdded()) return;
			
			// On success a non-empty server message is toasted and the list reloads from page 1
			// without the removed friend.
			if (success1 == 1) {
				
				if(!message1.equals("")) {
					App2Function.JBToast(getActivity(), message1);
				}
				
				// refresh again
				refresh();
			} else {
				// Any other code, including the default 0, shows message1 in an alert.
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.infor)
				.setMessage(message1)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).show();
			}
		}
    }
    
    // List Adapter
	private class SaleListAdapter extends BaseAdapter {
		private Activity activity;
		/**
		 * Same list object as the fragment's talks when built; init() replaces both together.
		 */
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
		public long getItemId(int position) {
			// The row position is used as the id.
			return position;
		}
		
		/**
		 * Caches a row's views in its tag, so findViewById runs only when a row is inflated, not
		 * when it is recycled.
		 */
		private class ViewHolder {
			TextView txtName;
			TextView txtMemo;
			TextView txtDistance;
			ImageView imgProfile;
			Button btnEx;
			ImageView btnChat;
			TextView txtMind;
		}
		
		@SuppressLint({"SimpleDateFormat", "InflateParams"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if(convertView==null){
							
				// Inflated without a parent, which is why InflateParams is suppressed.
				convertView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_friend, null);
				holder = new ViewHolder();
				
				holder.txtMemo = (TextView) convertView.findViewById(R.id.txtMemo);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnEx = (Button) convertView.findViewById(R.id.btnEx);
				holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
				holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
				holder.txtMind = (TextView) convertView.findViewById(R.id.txtMind);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 콕찌르기 버튼
			holder.btnChat.setVisibility(View.VISIBLE);
			holder.btnEx.setText("친구삭제");
			
			// final so the click listeners below capture this row's item; they are reset on every
			// bind, so a recycled row acts on its current item.
			final Talk2Item item = talks.get(position);
			
			// 제목
			holder.txtMemo.setText(item.getUserSubject());
			
			// 닉네임, 성별/나이
			if (item.getUserSex().equals("F")) {
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'>" + item.getUserName() + "</font>"));
				holder.txtDistance.setText(getResources().getString(R.string.str_woman) + " "
						+ item.getUserAge() + getResources().getString(R.string.str_se));
			} else {
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + "</font>"));
				holder.txtDistance.setText(getResources().getString(R.string.str_man) + " "
						+ item.getUserAge() + getResources().getString(R.string.str_se));
			}
			
			// 이미지
			final String thumb = item.getUserThum();
			// A non-empty thumbnail URL is loaded at 200×200, center-cropped, with a
			// BitmapBorder2Trans transform; otherwise a default image from the image server is
			// chosen by sex.
			if (!thumb.equals("")) {
				
				if (item.getUserSex().equals("F")) {
						Picasso.with(getActivity()).load(item.getUserThum())
										.resize(200, 200)
										.centerCrop()
										.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
										.into(holder.imgProfile);
				}else {
						Picasso.with(getActivity()).load(item.getUserThum())
										.resize(200, 200)
										.centerCrop()
										.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
										.into(holder.imgProfile);
				}
			} else {
				
				// With no thumbnail, "F" and "M" each get their own default image and any other
				// value gets who.png.
				if (item.getUserSex().equals("F")) {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/woman5.png")
									.resize(200, 200)
									.centerCrop()
									.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
									.into(holder.imgProfile);
				}else if (item.getUserSex().equals("M")) {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/man5.png")
									.resize(200, 200)
									.centerCrop()
									.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
									.into(holder.imgProfile);
				}else {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/who.png")
									.resize(200, 200)
									.centerCrop()
									.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
									.into(holder.imgProfile);
				}
			}
			
			// 프로필사진클릭
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Opens the full image URL (user_image), not the thumbnail.
					Intent intent = new Intent(context, Photo2ViewAc.class);
					intent.putExtra("image_url", item.getUserImage());
					context.startActivity(intent);
				}
			});
			
			// 친구삭제 Button
			holder.btnEx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// 팝업띄우기
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					alert.setTitle("확인");
					alert.setMessage("선택하신 회원을 친구에서 제외 할까요?");
					alert.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							// 인터넷 체크
							if (App2Function.jbIsOnline(getActivity())) {
								new HttpFriendTalk().execute(item.getUserSno());
							} else {
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								alert.setTitle(R.string.infor)
										.setMessage(R.string.internet)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														
													}
												}).show();
							}
						}
					}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {

						}
					});
					alert.show();
				}
			});
			
			// 대화버튼
			if (item.getUserSex().equals("F")) {
				// 빨간색
				holder.btnChat.setImageResource(R.drawable.icon_bubble_red);
			}else {
				// 파란색
				holder.btnChat.setImageResource(R.drawable.icon_bubble_blue);
			}
			
			holder.btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// A member cannot message themselves, so a match with the stored sno shows an
					// alert instead of the popup.
					if (App2Function.getMember(context, "user_sno").equals(item.getUserSno())) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						alert.setTitle(R.string.infor)
						.setMessage("본인에게는 쪽지를 발송할 수 없습니다.")
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
						
					}else {
						
						// 상대방 정보
						String userInfo = "";
						// 여자-핑크
						if (item.getUserSex().equals("F")) {
							// HTML header with name, sex label, age and distance in Km;
							// callTalkSendBoxFree renders it with Html.fromHtml.
							userInfo = "<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" 
									+ item.getUserName() + " (" + getResources().getString(R.string.str_woman) + " " + item.getUserAge() + getResources().getString(R.string.str_se)+ ")</font> " +
									item.getUserDistance() + "Km";
						}else {
							userInfo = "<font color='" + getResources().getColor(R.color.color_man_text) + "'>" 
									+ item.getUserName() + " (" + getResources().getString(R.string.str_man) + " " + item.getUserAge() + getResources().getString(R.string.str_se)+ ")</font> " +
									item.getUserDistance() + "Km";
						}
						
						// 팝업띄우기
						callTalkSendBoxFree(userInfo, item.getUserSno());
					}
				}
			});
			
			// Tag에 Item 을 담고 꺼내고...
			holder.btnChat.setTag(item);
			
			return convertView;
		}
	}
    
	// HttpMessageBox
    private class HttpMessageFree extends AsyncTask<String, String, String> {
    	// Its own reply, so a list load running at the same time keeps the fragment's json.
    	private JSONObject json;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Unlike the other tasks, this always opens a new dialog and overwrites the shared
			// reference.
			progressDialog = AppProgress2Dialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... params) {
			
			// Post 신청
			HashMap<String, String> hashMap = new HashMap<String, String>();
			// Sender sno and uuid, the recipient sno from params[0] and the trimmed text from
			// params[1].
			hashMap.put("from_user_sno", App2Function.getMember(context, "user_sno"));
			hashMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			hashMap.put("to_user_sno", params[0]);
			hashMap.put("to_message", params[1]);
			hashMap.put("user_device", "A");
			hashMap.put("user_app_code", "CM2");
			
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/talk_3send.php", hashMap);
			
			 if (json != null) {
	                try {

	                    // Read in order; if a key is missing, the fields after it keep their
	                    // values from an earlier send.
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
		protected void onPostExecute(final  String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (!isAdded()) return;
			
			// Tests the task's own json, not the list task's field.
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			
			// Code 2 shows the server message as HTML with confirm and cancel; confirm opens
			// Coin2Buy when checkPlayService returns true and shows the info_google alert
			// otherwise.
			if (suPay == 2) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
	            alert.setTitle(R.string.infor);
	            alert.setMessage(Html.fromHtml(message));
	            alert.setPositiveButton(R.string.confirm,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                        	
	                        	if (App2Function.checkPlayService(context)) {
	                        		// 구글결제 가능여부 체크
	    	                		if (App2Function.checkPlayService(context)) {
	    	                			Intent intent = new Intent(getActivity(), Coin2Buy.class);
	    	                			startActivity(intent);
	    	                		}else {
	    	                			// 구글플레이 설치 오류
	    	                			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
	    	                			alert.setTitle(R.string.infor)
	    	                							.setMessage(R.string.info_google)
	    	                							.setPositiveButton(R.string.confirm,
	    	                				                    new DialogInterface.OnClickListener() {
	    	                				                        @Override
	    	                				                        public void onClick(DialogInterface dialog,
	    	                				                                            int which) {
	    	                				                        	
	    	                				                        }
	    	                				                    }).show();
	    	                		}
	                        	}else {
	                    			// 구글플레이 설치 오류
	                    			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
	                    			alert.setTitle(R.string.infor)
	                    							.setMessage(R.string.info_google)
	                    							.setPositiveButton(R.string.confirm,
	                    				                    new DialogInterface.OnClickListener() {
	                    				                        @Override
	                    				                        public void onClick(DialogInterface dialog,
	                    				                                            int which) {
	                    				                        	
	                    				                        }
	                    				                    }).show();
	                    		}
	                        }
	                    }).setNegativeButton(R.string.cancel,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                        }
	                    });
	            alert.show();
				
			} else if (suPay == 1) {
				
				// SharedPreference
				SharedPreferences prefMemo = getActivity().getSharedPreferences("chat_talk", Activity.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefMemo.edit();
    			editor.putString("last_talk", save_ment);
    			// commit() writes synchronously before the next step runs.
    			editor.commit();
				
				// 회원코인 업데이트
				App2Function.setMemberInt(context, "user_point", user_point);
				
				// close
				if (mSupportInfoDialog != null) {
					// The popup stays open through failures and closes only on this success path.
					mSupportInfoDialog.dismiss();
				}
				
				// 토스트
				App2Function.JBToast(getActivity(), message);
				
			} else {
				// Any other code, including a stale or default suPay when parsing failed early,
				// shows the server message.
				AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				alert.setTitle(R.string.infor);
				alert.setMessage(message);
				alert.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).show();
			}
		}
    }
    
    // Callback Talk [[SendBox]]
    private void callTalkSendBoxFree(String userInfo, final String userSno) {
		
		LinearLayout layPopup = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);
		final EditText edtMessage= (EditText) layPopup.findViewById(R.id.edtMessage);
		TextView tvContent = (TextView) layPopup.findViewById(R.id.tv_content);
		TextView txtPoint = (TextView) layPopup.findViewById(R.id.txtPoint);
		Button btnLeft = (Button) layPopup.findViewById(R.id.bt_left);
		Button btnRight= (Button) layPopup.findViewById(R.id.bt_right);
		
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Closes the popup without sending; the typed text is not saved.
				if (mSupportInfoDialog != null) {
					mSupportInfoDialog.dismiss();
				}
			}
		});
		
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				
				// 보내기
				final String message = edtMessage.getText().toString().trim();
				
				if (message.length() == 0) {
	    			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
	    			alert.setTitle(R.string.infor)
	    			.setMessage(R.string.info_no_message)
	    			.setPositiveButton(R.string.confirm,
	    					new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog,
	    						int which) {
	    					edtMessage.requestFocus();
	    				}
	    			}).show();
					
					return;
				}
				
				// 글내용 200자 이상 초과시
				if (message.length() > 200) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					alert.setTitle(R.string.infor)
							.setMessage(getString(R.string.info_200) + " " +
									String.format(getString(R.string.now_length),
											Integer.toString(message.length())))
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											edtMessage.requestFocus();
											
										}
									}).show();
				} else {
					// 인터넷 체크
					if (App2Function.jbIsOnline(getActivity())) {
						// params[0] is the recipient sno and params[1] the text, matching
						// HttpMessageFree.doInBackground.
						new HttpMessageFree().execute(userSno, message);
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						alert.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												
											}
										}).show();
					}
				}
			}
        });
    	
		// 팝업띄우기
		tvContent.setText(Html.fromHtml(userInfo));
		
		// The cost line plus the stored balance with grouping, e.g. 1234567 shows as "1,234,567".
		String ptFor = "<font color='#B66D92'><b>1코인</b></font>";
		String ment1 = "쪽지 발송시만 " + ptFor + "이 차감되며 이후 대화는 코인이 차감되지 않습니다.<br>";
		ment1 += this.getResources().getString(R.string.info_26) + " <font color='#B66D92'><b>" + new DecimalFormat("#,###,###").format(App2Function.getMemberInt(context, "user_point")) + "</b></font> " + this.getResources().getString(R.string.info_27);
	              
		txtPoint.setText(Html.fromHtml(ment1));
		
		// 임시저장
		SharedPreferences pref = context.getSharedPreferences("chat_talk", Activity.MODE_PRIVATE);
		// Preloads the last text saved after a successful send, or nothing if none was saved.
		edtMessage.setText(pref.getString("last_talk", ""));
		
		mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        // Window features must be requested before setContentView, or Android throws.
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the layout's own background visible.
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(layPopup);
        mSupportInfoDialog.show();
    }
}

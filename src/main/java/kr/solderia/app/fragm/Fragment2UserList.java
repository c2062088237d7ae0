/*
 * Shows a paged list of users from the server, with pull-to-refresh, loading more rows on scroll,
 * and a dialog for sending a message to a listed user. refresh() runs init() to reset paging, the
 * row list and the adapter, then starts HttpProcess. HttpProcess increments the page, posts the
 * filters and appends the returned rows to the list the adapter shares. Scrolling to the bottom
 * starts another HttpProcess until the server flags the last page. A row's chat button opens
 * callTalkSendBox, whose send button runs HttpMessage; its reply updates the saved draft and
 * stored points, or offers a coin purchase.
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

import kr.solderia.app.MainAc;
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

/**
 * 리스트 프래그먼트.
 */
public class Fragment2UserList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Set to the hosting activity in onCreateView and used by the adapter, both tasks and the
	 * dialogs. Being static, it holds whichever instance created its view last.
	 */
	public static Context context;
	/**
	 * Lets only one load-more request start at a time. The scroll listener sets it to true, and
	 * HttpProcess clears it after it has added a page of rows.
	 */
	boolean loadingMore = false;
	
	LinearLayout layList;
	/**
	 * Info panel shown when a list reply cannot be parsed, and hidden again once a page has been
	 * added.
	 */
	LinearLayout layInfo;
	
	private SwipeRefreshLayout mSwipeLayout;
	
	
	/*커스텀다이얼로그*/
	private Custom2Dialog mCustomDialog2;				// 커스텀다이얼로그

	/**
	 * Server message from the list request. HttpProcess writes it in the background and shows it
	 * in the session-ended alert.
	 */
	private String message="";
	/**
	 * save_ment, suPay and user_point hold the last send reply. HttpMessage writes them on the
	 * background thread and reads them in its onPostExecute: the draft text to store, the result
	 * code and the new point balance.
	 */
	private String save_ment = "";
	/**
	 * Result code of a send: 1 takes the success path, 2 means not enough points, and any other
	 * value shows the server message.
	 */
	private int suPay;
	private String search_str = "";
	/**
	 * Stored as the member's user_point only when suPay is 1. The formatted local of the same name
	 * in callTalkSendBox shadows this field there.
	 */
	private int user_point = 0;
	/**
	 * HttpProcess assigns this in doInBackground and reads it back in onPostExecute. HttpMessage
	 * keeps its own, and its own message.
	 */
	private JSONObject json = null;
	
	/* 다이얼로그*/
	private Dialog mSupportInfoDialog;		// 쪽지 전송
	
	
	/* 리스트 관련 */
	private ListView listView;
	private SaleListAdapter listAdapter;
	/**
	 * The adapter holds this same list object. init replaces both together, so rows appended by
	 * HttpProcess show up after notifyDataSetChanged.
	 */
	private List<Talk2Item> talks;
	
	/*프로그래스 다이얼로그*/
	private AppProgress2Dialog progressDialog;
	
	/**
	 * Last requested page. init sets it to 0 and HttpProcess increments it before each request, so
	 * the first call asks for page 1 and the next scroll load asks for page 2.
	 */
	private int page;
	/**
	 * Static, and recomputed in every onCreate from the login check.
	 */
	public static Boolean flagLogin = false;
	
	/**
	 * Filters taken from the fragment arguments and sent unchanged with every list request.
	 */
	private String view_mode = "";
	private String view_order = "";
	
	/**
	 * Search text captured in init, so editing the search box changes results only after the next
	 * refresh.
	 */
	private String keyword;
	
	/**
	 * Last-page flag from the list reply. A value of 1 removes the scroll listener, so no further
	 * pages are requested.
	 */
	private int pageEnd;
	
	private Boolean queOk = false;
	
	/*
	 * 생성자. 
	 */
	public Fragment2UserList(){

	}
	
	/*
	 * 프래그먼트가 다시 활성화 될때. 
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * 프래그먼트 일시 정지 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * 프래그먼트 소멸시 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 프래그먼트 최초 생성시. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The creator must set a bundle holding view_mode and view_order. getArguments() returns
		// null otherwise, and reading the arguments below would throw.
		super.onCreate(savedInstanceState);
		
		// 넘겨받은 인자(아규먼트)를 받는다. 
		view_mode = getArguments().getString("view_mode");
		view_order = getArguments().getString("view_order");
		
		// 최초 접속시, 로그인 체크를 한다. 설정을 위해..
		if ( App2Function.checkLogin(getActivity()) ){ 	
			flagLogin = true;
		} else { 										
			flagLogin = false;
		}
		
		
	}

	/*
	 * 화면 생성 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			
		// 프래그먼트 리스트 뷰.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_userlist, container, false);
		
		// 컨텍스트 지정
		context = getActivity();
		
		// 변수 설정
		layList = (LinearLayout)viewGroup.findViewById(R.id.lay_list);
		layInfo = (LinearLayout)viewGroup.findViewById(R.id.lay_info);
		listView = (ListView)viewGroup.findViewById(R.id.list);
		
		// 스와이프 리프래시 객체 설정, Swipe View 설정.
		mSwipeLayout = (SwipeRefreshLayout) viewGroup.findViewById(R.id.swipe_container);
		// This fragment is the refresh listener, so a pull calls onRefresh, which reloads from
		// page 1.
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
			android.R.color.holo_red_light, android.R.color.holo_green_light,
			android.R.color.holo_blue_bright);

        // Every time the view is created, the list starts over, because refresh runs init first.
        refresh();

		return viewGroup;
	}
	

	/*
	 * 리스트의 리프레시 
	 */
	private void refresh(){

		// 목록 초기화
		init();
		
		// 온라인 상태 체크. 네트워크 있으면 접속.
		if (App2Function.jbIsOnline(getActivity())) {
			// HttpProcess reads the page, keyword and filters that init has just reset.
			new HttpProcess().execute();
		} else {
			// When offline, only an alert appears and the empty list from init stays. Its button
			// just closes it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.infor)
			.setMessage(R.string.internet)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.show();
		}
	
	}
	
	
	/*
	 * 목록을 초기화 한다. 
	 */
	private void init(){

		page = 0;
		// A new list and a new adapter on each refresh drop every row loaded so far.
		talks = new ArrayList<>();
		// Reads the static search box field of Fragment2User, which must already be set when this
		// runs.
		keyword = Fragment2User.edtKeyword.getText().toString().trim();
		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);
	
	    // Installing the listener here re-arms loading after a previous last page removed it.
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	
	    	public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	    		
	    		// Fires when the last row is visible but the first is not. An empty list gives
	    		// 0+0==0, but firstVisibleItem is 0, so nothing loads. With rows 5 to 14 of 15
	    		// shown, 5+10==15, and the next page loads.
	    		if(firstVisibleItem!=0 && firstVisibleItem+visibleItemCount==totalItemCount) {
                
                	// onScroll keeps firing while the bottom stays visible; the flag lets only the
                	// first call start a request.
                	if(! loadingMore) {
                        loadingMore = true;
                        
            			// 온라인 상태 체크
            			if (App2Function.jbIsOnline(getActivity())) {
            				// The new task increments page again, continuing after the last
            				// requested page.
            				new HttpProcess().execute();
            			} else {
            				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            				builder.setTitle(R.string.infor)
            				.setMessage(R.string.internet)
            				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            					public void onClick(DialogInterface dialog, int id) {
            					}
            				});
            				builder.show();
            			}
            			
            		}
	    		}
	    	}

	    	public void onScrollStateChanged(AbsListView view, int scrollState) {

	    	}
	    });
		
	}
	
	/*
	 * 스와이프 리프래시 이벤트 
	 * 
	 */
	@Override
	public void onRefresh() {
		
		refresh();
		
	}
	
	
	
	
	/**
	 * Adapter over the fragment's Talk2Item list. It reads the fragment's list through a reference
	 * rather than a copy, and each row's position doubles as its id.
	 */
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

		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint({"SimpleDateFormat", "InflateParams"})
		@SuppressWarnings("deprecation")
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled row views carry a ViewHolder in their tag, so the view lookups run only
			// when a row is first inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_user, null);
				holder = new ViewHolder();
				holder.txtMemo = (TextView) view.findViewById(R.id.txtMemo);
				holder.txtName = (TextView) view.findViewById(R.id.txtName);
				holder.imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
				holder.btnChat = (ImageView) view.findViewById(R.id.btnChat);
				holder.txtDistance = (TextView) view.findViewById(R.id.txtDistance);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Talk2Item item = talks.get(position);
			
			
			holder.txtMemo.setText(item.getUserSubject());
			holder.txtName.setText(item.getUserName());
			// Distance is shown as returned with the unit appended, so 3.2 becomes 3.2Km.
			holder.txtDistance.setText(item.getUserDistance()+"Km");
			
			// Replaces the plain name set above with HTML coloured by sex, adding the sex label
			// and age. "F" picks the woman colour and red bubble; any other value gets the man
			// colour and blue bubble.
			if(item.getUserSex().equals("F")) {
				holder.txtName.setText(Html.fromHtml("<font color='"+getResources().getColor(R.color.color_woman_text)+"'>" + item.getUserName() + " ("+getResources().getString(R.string.str_woman)+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")</font>"));
				holder.btnChat.setImageResource(R.drawable.icon_bubble_red);
			} else {
				holder.txtName.setText(Html.fromHtml("<font color='"+getResources().getColor(R.color.color_man_text)+"'>" + item.getUserName() + " ("+getResources().getString(R.string.str_man)+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")</font>"));
				holder.btnChat.setImageResource(R.drawable.icon_bubble_blue);
			}

			// A non-empty thumbnail URL is loaded through Picasso at 200x200, center-cropped and
			// bordered. An empty one falls back to a default image on the server, chosen by sex.
			if(!item.getUserThum().equals("")) {
				Picasso.with(Fragment2UserList.this.getActivity())
					.load(item.getUserThum())
					.resize(200, 200)
					.centerCrop()
					.transform(new BitmapBorder2Trans(1,14,Color.parseColor("#999999")))
					.into(holder.imgProfile);
				// Every path here sets or clears the image listener, because row views are
				// recycled; otherwise a row could open the previous user's photo.
				if(!item.getUserImage().equals("")) {
					holder.imgProfile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Fragment2UserList.context, Photo2ViewAc.class) ;
							intent.putExtra("image_url", item.getUserImage()) ;
							Fragment2UserList.context.startActivity(intent);
						}
					});
				} else {
					holder.imgProfile.setOnClickListener(null);
				}
				
			} else {
				// Unlike the name colour, "M" is checked explicitly here, and any other value gets
				// the neutral image.
				if(item.getUserSex().equals("F")) {
					Picasso.with(Fragment2UserList.this.getActivity())
					.load(App2Function.getServerUrl(Fragment2UserList.context,"image")+"/files/woman5.png")
					.resize(200, 200)
					.centerCrop()
					.transform(new BitmapBorder2Trans(1,14,Color.parseColor("#999999")))
					.into(holder.imgProfile);
				} else if(item.getUserSex().equals("M")) {
					Picasso.with(Fragment2UserList.this.getActivity())
					.load(App2Function.getServerUrl(Fragment2UserList.context,"image")+"/files/man5.png")
					.resize(200, 200)
					.centerCrop()
					.transform(new BitmapBorder2Trans(1,14,Color.parseColor("#999999")))
					.into(holder.imgProfile);
				} else {
					Picasso.with(Fragment2UserList.this.getActivity())
					.load(App2Function.getServerUrl(Fragment2UserList.context,"image")+"/files/who.png")
					.resize(200, 200)
					.centerCrop()
					.transform(new BitmapBorder2Trans(1,14,Color.parseColor("#999999")))
					.into(holder.imgProfile);
				}
				// An empty listener replaces one left by a recycled row, so tapping a default
				// image does nothing.
				holder.imgProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				});
			}
			
			holder.btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares the signed-in member's user_sno with the row's. A match shows an
					// alert instead of the send dialog.
					if(App2Function.getMember(context,"user_sno").equals(item.getUserSno())) {
						// 요청자가 보내려는 상대방이고 본인일때 매칭 안됨.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(R.string.infor)
						.setMessage("본인에게는 쪽지를 발송할 수 없습니다.")
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
					}
					else {
						// Builds the same coloured name line as the row, plus the distance, as
						// HTML for the dialog header.
						String userInfo = "";
						if(item.getUserSex().equals("F")) {
							userInfo = "<font color='"+getResources().getColor(R.color.color_woman_text)+"'>" + item.getUserName() + " ("+getResources().getString(R.string.str_woman)+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")</font> "+item.getUserDistance()+"Km";
						} else {
							userInfo = "<font color='"+getResources().getColor(R.color.color_man_text)+"'>" + item.getUserName() + " ("+getResources().getString(R.string.str_man)+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")</font> "+item.getUserDistance()+"Km";
						}
						// touser_sno is passed on to HttpMessage as the recipient.
						callTalkSendBox(userInfo,item.getUserSno());
					}
				}
			});
			
			
			return view;
		}
		
		/**
		 * Cached child views of one row, kept in the row view's tag.
		 */
		private class ViewHolder {
			TextView txtMemo;
			TextView txtName;
			TextView txtDistance;
			ImageView imgProfile;
			ImageView btnChat;
		}
		
	}
	
	/*
	 * 쪽지 전송 폼 
	 */
	private void callTalkSendBox(String user_info, final String touser_sno){
		// Builds a new dialog on each call and stores it in mSupportInfoDialog. The close button
		// and a successful send dismiss the most recent one.
		LinearLayout dialoglayout = (LinearLayout)View.inflate(context, R.layout.custom_dialog_talk, null);
		
		final EditText edtMessage = (EditText) dialoglayout.findViewById(R.id.edtMessage);
		final TextView tvContent = (TextView) dialoglayout.findViewById(R.id.tv_content);
		final TextView txtPoint = (TextView) dialoglayout.findViewById(R.id.txtPoint);
		Button btnLeft = (Button) dialoglayout.findViewById(R.id.bt_left);
		Button btnRight = (Button) dialoglayout.findViewById(R.id.bt_right);
		
		// 닫기 버튼 클릭
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSupportInfoDialog != null) mSupportInfoDialog.dismiss();
			}
		});
		// 전송 버튼 클릭
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a message of only spaces counts as empty.
				String memo = edtMessage.getText().toString().trim();
				
				if(memo.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor)
					.setMessage(R.string.info_no_message)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							edtMessage.requestFocus();
						}
					});
					builder.show();
				} else if(memo.length() > 200) {
					// Reached when the trimmed text is over 200 characters. The alert adds the
					// current length, so a 201-character text reports 201.
					AlertDialog.Builder builder = new AlertDialog.Builder(Fragment2UserList.context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor)
					.setMessage(getString(R.string.info_200)+" "+String.format(getString(R.string.now_length), Integer.toString(memo.length())))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							edtMessage.requestFocus();
						}
					});
					builder.show();
				}
				else
				{
					// 온라인 상태 체크
					if (App2Function.jbIsOnline(getActivity())) {
						// Argument order matches doInBackground: recipient first, message text
						// second.
						new HttpMessage().execute(touser_sno,memo);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(R.string.infor)
						.setMessage(R.string.internet)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
					}
				}
			}
		});
		
		// Groups digits in threes, so 1234567 points display as 1,234,567.
		DecimalFormat formatter = new DecimalFormat("#,###,###");  
		String user_point = formatter.format(App2Function.getMemberInt(context,"user_point"));  
		
		tvContent.setText(Html.fromHtml(user_info));
		txtPoint.setText(Html.fromHtml("쪽지 발송시만 <font color='#B66D92'><b>1코인</b></font>이 차감되며 이후 대화는 코인이 차감되지 않습니다.<br>"+getResources().getString(R.string.info_26)+" <font color='#B66D92'><b>"+user_point+"</b></font> "+getResources().getString(R.string.info_27)));
		
		// 임시저장된 텍스트 가져오기
		SharedPreferences settings = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
		// Prefills the draft stored under last_talk. A send with result 1 overwrites it with the
		// server's save_ment.
		edtMessage.setText(settings.getString("last_talk",""));
		
		// 다이얼로그 박스
		mSupportInfoDialog = new Dialog(context);
		mSupportInfoDialog.setCancelable(true);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mSupportInfoDialog.setContentView(dialoglayout);
		// 생성된 다이얼로그 실행
		mSupportInfoDialog.show();
	}
	
	/*
	 *  쪽지 보내기
	 */
	private class HttpMessage extends AsyncTask<String, String, String> {
		// Its own reply and message, so a list load running at the same time keeps the
		// fragment's.
		private JSONObject json;
		private String message = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog field is shared with HttpProcess and holds whichever dialog was
			// shown last.
			progressDialog = AppProgress2Dialog.show(Fragment2UserList.context, true);
		}

		@Override
		protected String doInBackground(String... uri) {
			HashMap<String, String> hashmap = new HashMap<String, String>();
			
			// Sender identity comes from stored member data; recipient and text come from the
			// execute arguments.
			hashmap.put("from_user_sno", App2Function.getMember(Fragment2UserList.context,"user_sno"));
			hashmap.put("user_uuid", App2Function.getMember(Fragment2UserList.context,"user_uuid"));
			hashmap.put("to_user_sno", uri[0]);
			hashmap.put("to_message", uri[1]);
			hashmap.put("user_device", "A");
			hashmap.put("user_app_code", "CM2");

			// A null reply is handled in onPostExecute, which shows a network toast.
			json = App2Http.httpRequest(App2Function.getServerUrl(Fragment2UserList.context,"app1") + "/chat/talk_3send.php", hashmap);
			
			if (json != null) {
				try {
					// Keys are read in order. A missing key throws, and the fields after it keep
					// their earlier values.
					suPay = json.getInt("success");
					message = json.getString("message");
					save_ment = json.getString("save_ment");
					user_point = json.getInt("user_point");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
			}
			// The result travels through the json field and the outer fields, not through the
			// return value.
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			
			// Dismissed before the isAdded check, so the progress dialog does not stay up after
			// the fragment is gone.
			if (progressDialog != null)
				progressDialog.dismiss();
			
			// The user may have left the screen while the request ran.
			if (!isAdded()) return;
			
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				
				/*
				 * 포인트가 부족할때, 
				 */
				if(suPay == 2){
					
					// Code 2: the confirm button opens Coin2Buy only when checkPlayService reports
					// Play services; otherwise it shows another alert.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(Html.fromHtml(message));
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int id) {
							
							// 구글 플레이 서비스가 있으면 코인구매 화면으로 이동.
							if(App2Function.checkPlayService(context)) {
								Intent mem = new Intent(getActivity(), Coin2Buy.class);
								startActivity(mem);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
								builder.setTitle(R.string.infor)
								.setMessage(R.string.info_google)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								builder.show();
							}
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 결제를 하지 않았을때. 
						}
					});
					builder.show();	
				} else {
					if(suPay == 1) {
						
						// getActivity() is non-null here because the isAdded check above passed.
						SharedPreferences preference = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
						SharedPreferences.Editor savePreference = preference.edit();
						// 임시쪽지저장공간에 쪽지입력글 저장
						savePreference.putString("last_talk", save_ment);
						// commit writes synchronously, so the draft is stored before the dialog
						// closes.
						savePreference.commit();
						
						// 사용자 포인트 갱신.
						App2Function.setMemberInt(context,"user_point",user_point);
						
						// 다이얼로그 종료.
						if(mSupportInfoDialog != null) mSupportInfoDialog.dismiss();

						App2Function.JBToast(getActivity(), message);
					} else {
						// Any other code shows the server message as-is.
						AlertDialog.Builder builder = new AlertDialog.Builder(Fragment2UserList.context, AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle(R.string.infor)
						.setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
					}
				}

			}

		}
	}
	
	/*
	 * 리스트 가져오기 
	 */
	private class HttpProcess extends AsyncTask<String, String, String> {
		/**
		 * Result code of this task: 4 means the session ended; any other value goes on to parse
		 * the list.
		 */
		private int success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(Fragment2UserList.context, true);
		}

		@Override
		protected String doInBackground(String... uri) {
			// Incremented before the request is built, so the page sent is one past the last one
			// requested.
			page++;

			HashMap<String, String> hashmap = new HashMap<String, String>();
			hashmap.put("page", Integer.toString(page));
			hashmap.put("user_sno", App2Function.getMember(Fragment2UserList.context,"user_sno"));
			hashmap.put("user_uuid", App2Function.getMember(Fragment2UserList.context,"user_uuid"));
			hashmap.put("view_mode", view_mode);
			hashmap.put("view_order", view_order);
			hashmap.put("keyword", keyword);
			hashmap.put("user_device", "A");
			hashmap.put("user_app_code", "CM2");
			
			// The reply supplies success, message and pageEnd here, and the user_list array read
			// in onPostExecute.
			json = App2Http.httpRequest(App2Function.getServerUrl(Fragment2UserList.context,"app1") + "/chat/user_list.php", hashmap);
			
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
					// If "success" is missing, success stays 0 because each task instance starts
					// fresh. If "pageEnd" is missing, the field keeps its previous value.
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(String unused) {
			
			if (progressDialog != null)
				progressDialog.dismiss();
			
			// Stops the pull-to-refresh spinner whether or not the fragment is still added.
			mSwipeLayout.setRefreshing(false);
			
			if (!isAdded()) return;
			
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				
				/*
				 * 세션이 만료 및 중복 로그인 일때..
				 */
				if(success == 4){
					// Not cancelable, so the only way out is confirm, which deletes stored member
					// data and calls MainAc.mainFinish().
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor)
					.setMessage(message).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							App2Function.delMember(context);
							MainAc.mainFinish();
						}
					});
					builder.show();	
				} else {
					
					try {
						// A reply without user_list throws into the catch, which shows the info
						// panel instead.
						JSONArray jarray = json.getJSONArray("user_list");
						
						// Each row needs all twelve keys. A missing key ends the loop: rows added
						// before it stay in talks, but notifyDataSetChanged is skipped.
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
							item.setUserAuth(object.getString("user_auth"));
							item.setUserMind(object.getString("user_mind"));
							item.setUserAsset(object.getString("user_asset"));
							
							talks.add(item);
						}

						// After a page is parsed, the info panel hides, the adapter redraws with
						// the new rows, and loadingMore is cleared so the next bottom scroll can
						// load.
						layInfo.setVisibility(View.GONE);
						listAdapter.notifyDataSetChanged();
						loadingMore = false;
						
						// pageEnd 1 means there are no more pages. Removing the listener stops
						// loading more until refresh installs a new one through init.
						if(pageEnd == 1) listView.setOnScrollListener(null);
						
					} catch (JSONException e) {
						App2Log.i("검색 결과 없음.");
						e.printStackTrace();
			    		
						layInfo.setVisibility(View.VISIBLE);
					}
				}

			}

		}
	}
	
	
}

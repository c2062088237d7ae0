/*
 * Shows a paged grid of photo talk posts from the server and lets the user delete their own posts
 * or message other posters. refresh() calls init(), which resets the page counter, list and
 * adapter and installs a scroll listener, then starts HttpProcess. Each HttpProcess run fetches
 * the next page, appends it to the shared talks list and tells the adapter to redraw. Scrolling to
 * the bottom starts another run, guarded by loadingMore, until the server reports pageEnd. The
 * adapter's row buttons open a send dialog or a delete confirmation, which run HttpMessage,
 * HttpMessageFree or HttpDeleteTalk. These tasks share the json, message, progressDialog and
 * mSupportInfoDialog fields.
 */
package kr.solderia.app.fragm;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Photo2ViewPager;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.AppProgress2Dialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2AllListThum extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Set to the hosting activity in onCreateView before the first request; the tasks, dialogs and
	 * adapter click handlers all read it, so it must be assigned before refresh() runs.
	 */
	public static Context context;
	private AppProgress2Dialog progressDialog;
	private Dialog mSupportInfoDialog;
	private SwipeRefreshLayout mSwipeLayout;

	private LinearLayout layList, layInfo;
	/**
	 * Replaced with a fresh list on each init(); the adapter holds the same list object, so
	 * HttpProcess appends to it and then only needs notifyDataSetChanged.
	 */
	private List<Talk2Item> talks;
	/**
	 * Set true when a bottom-of-list load starts and reset to false only after HttpProcess has
	 * parsed a page, so repeated onScroll calls at the bottom start one request, not many.
	 */
	boolean loadingMore = false;
	private SaleListAdapter listAdapter;
	/**
	 * page is 0 after init and is incremented before each request, so the first request asks for
	 * page 1; pageEnd comes from each list response, and a value of 1 stops further paging.
	 */
	private int page, pageEnd;
	private GridView listView;

	/**
	 * Recomputed on every onCreateView from App2Function.checkLogin; being static, the last
	 * created instance's value is the one other classes see.
	 */
	public static Boolean flagLogin = false;
	private Boolean queOk = false;
    /**
     * Result code of the last send task: 1 means sent, 2 shows the server message with an option
     * to open Coin2Buy, and any other value shows the message alone.
     */
    private int suPay;
	/**
	 * Filled by the send and list tasks from the response; save_ment is what gets stored as the
	 * prefilled text for the next send dialog.
	 */
	private String message="", save_ment="";
	private int user_point=0;
	private String search_str="", keyword;

	/**
	 * Response of the most recent list or send request; each task writes it in doInBackground and
	 * reads it back in onPostExecute rather than passing it as the task result.
	 */
	private JSONObject json=null;
	/**
	 * Read once from the fragment arguments and sent with every list request.
	 */
	private String distance="", userpop="";
	@Override
	public void onResume(){
		super.onResume();
		App2Log.i("onResume");
	}
	@Override
	public void onPause(){
		super.onPause();
		App2Log.i("onPause");
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		App2Log.i("onDestroy");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			// getArguments() must be non-null here or this throws; a missing key yields null,
			// which then goes into every list request.
			distance=getArguments().getString("distance");
			userpop=getArguments().getString("userpop");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		App2Log.i("onCreateView");
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all_thum, container, false);
		// Assigned before refresh() below, because HttpProcess and its progress dialog use this
		// static context.
		context	= getActivity();
		if (App2Function.checkLogin(getActivity())) {
			flagLogin = true;
		}
		else flagLogin = false;
		// These views must be bound before refresh(), since init() sets the grid's adapter and
		// HttpProcess toggles layInfo.
		layList = (LinearLayout)rootView.findViewById(R.id.lay_list);
		layInfo = (LinearLayout)rootView.findViewById(R.id.lay_info);
		listView = (GridView) rootView.findViewById(R.id.list);		

        // Pulling down calls onRefresh, which reloads from page 1; HttpProcess and the offline
        // branch of refresh() turn the spinner off again.
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light,
                android.R.color.holo_green_light, android.R.color.holo_blue_bright);
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
		
		// Runs last so that every view and the context used by init() and HttpProcess are already
		// assigned.
		refresh();//최초에 화면 부른다.

		return rootView;
	}
	
	/**
	 * Always clears the grid through init() before checking the connection, so when offline the
	 * user sees an empty list and an alert, and the swipe spinner is stopped because no task will
	 * stop it.
	 */
	private void refresh() {
		init();
		if (App2Function.jbIsOnline(getActivity())) {
			new HttpProcess().execute();
		} else {
			mSwipeLayout.setRefreshing(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.infor);
			builder.setMessage(R.string.internet);
			builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			return;
		}// end of if-else
	}
	
	/**
	 * Resets paging and builds a new adapter over a new empty list. Installing the scroll listener
	 * again here restores paging after a previous HttpProcess removed it on the last page.
	 */
	private void init() {
		page = 0;
		talks = new ArrayList<Talk2Item>();
		// Reads the search text straight from Fragment2All's static field, so that field must
		// already be initialized; the trimmed value is sent with every page request until the next
		// init.
		keyword=Fragment2All.edtKeyword.getText().toString().trim();

		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }
		    
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		        // Fires when the last item is visible and the grid has scrolled. For example, with
		        // 20 items, first visible 14 and 6 visible, 14 + 6 = 20, so the next page loads.
		        // The firstVisibleItem > 0 test stops a load while the grid is still at the top.
		        if(firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
		            // the abs is about to hit the bottom
		        	if (!loadingMore) {
		                // Set before the request starts so that further scroll callbacks during
		                // the request skip this block.
		                loadingMore = true;
		                
		    			if (App2Function.jbIsOnline(getActivity())) {
		    				new HttpProcess().execute();//계속 불러온다.
		    			} else {
		    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		    				builder.setTitle(R.string.infor);
		    				builder.setMessage(R.string.internet);
		    				builder.setPositiveButton(R.string.confirm,
		    					new DialogInterface.OnClickListener() {
		    						public void onClick(DialogInterface dialog, int which) {
		    						}
		    					}).show();
		    				return;
		    			}// end of if-else		                

		        	}
		        }
		    }
		});	
	
	}

	/**
	 * Swipe-to-refresh restarts from page 1 with the current keyword.
	 */
	@Override
	public void onRefresh() {
        refresh();
	}
		
	/*
	 * 쪽지 보내기 창
	 */
	private void callTalkSendBox( final String str, final String user_sno, final String to_coin) {	
		// Builds the paid send dialog. str is HTML for the recipient header, user_sno the
		// recipient and to_coin the per-message amount from the post. The Send button checks, in
		// order, for empty text, more than 200 characters and no connection, stopping at the first
		// failure; otherwise it runs HttpMessage, whose msg[0..2] match the argument order here.
		LinearLayout v = (LinearLayout) View.inflate(context,R.layout.custom_dialog_talk,null);
		final EditText edtMessage = (EditText) v.findViewById(R.id.edtMessage);
		TextView tvContent 	= (TextView) v.findViewById(R.id.tv_content);
		TextView txtPoint	= (TextView) v.findViewById(R.id.txtPoint);
		TextView txtTitle	= (TextView) v.findViewById(R.id.txtTitle);
		Button btnLeft = (Button) v.findViewById(R.id.bt_left);
		Button btnRight = (Button) v.findViewById(R.id.bt_right);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSupportInfoDialog != null)mSupportInfoDialog.dismiss();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sendMsg = edtMessage.getText().toString().trim();
				// Measured after trim, so text made only of spaces counts as empty and refocuses
				// the field.
				if (sendMsg.length()==0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(R.string.info_no_message);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									edtMessage.requestFocus();
								}
							}).show();
					return;
				}
				// For example, 201 characters shows info_200 followed by now_length formatted with
				// "201", and the dialog stays open for editing.
				if (sendMsg.length()>200) {//200자 이내
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(getString(R.string.info_200) + " "
							+ String.format(getString(R.string.now_length), Integer.toString(sendMsg.length())));
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									edtMessage.requestFocus();
								}
							}).show();
					return;
				}
				if(!App2Function.jbIsOnline(getActivity())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(R.string.internet);
					builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					return;
				}
								
				new HttpMessage().execute(user_sno, sendMsg, to_coin);		
			}
			
		});
		
		tvContent.setText(Html.fromHtml(str));
		txtTitle.setText(getString(R.string.consul_talk));		
		// The pattern groups thousands, so a stored point value of 1234567 shows as "1,234,567".
		DecimalFormat dFormat=new DecimalFormat("#,###,###");
		String temp=dFormat.format(App2Function.getMemberInt(context, "user_point"));
		txtPoint.setText(Html.fromHtml("쪽지 발송시 <font color='#DA6D22'><b>1코인</b></font>이 차감되며 이후부터 대화를 보낼때마다 상대방에게 <font color='#B66D92'><b>"+ to_coin +"코인</b></font>이 전달되는 코인채팅 입니다.<br>"
				+ getResources().getString(R.string.info_26) + " "
				+ "<font color='#B66D92'><b>" + temp + "</b></font> "
				+ getResources().getString(R.string.info_27)
				));
		
		// Prefills the field with the save_ment stored after the last successful send; it is empty
		// the first time.
		SharedPreferences pref = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);		
		edtMessage.setText(pref.getString("last_talk", ""));
		
		// The field is overwritten on each call, so Cancel and a successful send dismiss the most
		// recently opened send dialog.
		mSupportInfoDialog = new Dialog(context);
		
		mSupportInfoDialog.setCancelable(true);
		mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mSupportInfoDialog.setContentView(v);
		mSupportInfoDialog.show();
	}
	
	/*
	 * 무료 쪽지 보내기 창
	 */
	private void callTalkSendBoxFree( final String str, final String user_sno) {	
		// Same dialog as callTalkSendBox, with the same validation order, but with no title, no
		// coin amount and a different point notice; Send runs HttpMessageFree with only the
		// recipient and the text.
		LinearLayout v = (LinearLayout) View.inflate(context,R.layout.custom_dialog_talk,null);
		final EditText edtMessage = (EditText) v.findViewById(R.id.edtMessage);
		TextView tvContent 	= (TextView) v.findViewById(R.id.tv_content);
		TextView txtPoint	= (TextView) v.findViewById(R.id.txtPoint);
		Button btnLeft = (Button) v.findViewById(R.id.bt_left);
		Button btnRight = (Button) v.findViewById(R.id.bt_right);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSupportInfoDialog != null)mSupportInfoDialog.dismiss();
			}
		});

		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sendMsg = edtMessage.getText().toString().trim();
				if (sendMsg.length()==0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(R.string.info_no_message);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									edtMessage.requestFocus();
								}
							}).show();
					return;
				}
				if (sendMsg.length()>200) {//200자 이내
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(getString(R.string.info_200) + " "
							+ String.format(getString(R.string.now_length), Integer.toString(sendMsg.length())));
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									edtMessage.requestFocus();
								}
							}).show();
					return;
				}
				if(!App2Function.jbIsOnline(getActivity())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.infor);
					builder.setMessage(R.string.internet);
					builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					return;
				}
								
				// Argument order matches msg[0] and msg[1] in HttpMessageFree.doInBackground.
				new HttpMessageFree().execute(user_sno, sendMsg);		
			}
			
		});
		
		tvContent.setText(Html.fromHtml(str));
		DecimalFormat dFormat=new DecimalFormat("#,###,###");
		String temp=dFormat.format(App2Function.getMemberInt(context, "user_point"));
		txtPoint.setText(Html.fromHtml("쪽지 발송시만 <font color='#B66D92'><b>1코인</b></font>이 차감되며 이후 대화는 코인이 차감되지 않습니다.<br>"
				+ getResources().getString(R.string.info_26) + " "
				+ "<font color='#B66D92'><b>" + temp + "</b></font> "
				+ getResources().getString(R.string.info_27)
				));
		
		SharedPreferences pref = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);		
		edtMessage.setText(pref.getString("last_talk", ""));
		
		mSupportInfoDialog = new Dialog(context);
		mSupportInfoDialog.setCancelable(true);
		mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mSupportInfoDialog.setContentView(v);
		mSupportInfoDialog.show();
	}
	
	
	// 톡 삭제
	private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {
		/**
		 * Stays 0 when the response lacks a readable success value, which leads to the error
		 * dialog in onPostExecute.
		 */
		private int success1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared progressDialog field, which onPostExecute dismisses.
			progressDialog = AppProgress2Dialog.show(getActivity(), true);
		}

		@Override
		protected JSONObject doInBackground(String... msg) {
			HashMap<String, String> sendMap = new HashMap<String, String>();
			sendMap.put("user_sno", App2Function.getMember(context, "user_sno"));
			sendMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			// msg[0] is the talk_sno of the row whose delete button was confirmed.
			sendMap.put("talk_sno", msg[0]);
			sendMap.put("user_device", "A");
			sendMap.put("user_app_code", "CM2");
			
			JSONObject json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/talk_delete2.php", sendMap);
			
			if (json != null) {
				try {
					success1 = json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json;
		}// end of doInBackground
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// Dismissed before the isAdded check so the spinner never outlives the request, even
			// after the fragment is detached.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// getActivity() and getString below need an attached fragment, so a reply that arrives
			// after detaching is dropped.
			if (!isAdded()) return;
			
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			  
			// 아래는 삭제 성공
			if (success1 == 1) {
				App2Function.JBToast(getActivity(),  getResources().getString(R.string.str_del_ok));
				// A successful delete reloads the grid from page 1 rather than removing the row
				// locally.
				refresh();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.infor);
				builder.setMessage(R.string.str_error);
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
							int which) {
						}
					}).show();
			}
		}// end of onPostExecute
	}// end of HttpDeleteTalk
	
	// 코인 쪽지 발송
	private class HttpMessage extends AsyncTask<String, String, String> {

		/**
		 * Sends a paid message; the parameters are recipient, text and coin amount, from
		 * callTalkSendBox. It parses success, message, save_ment and user_point into fields, and
		 * onPostExecute acts on suPay.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(context, true);
		}
		
		@Override
		protected String doInBackground(String... msg) {
			HashMap<String, String> sendMap = new HashMap<String, String>();
			sendMap.put("from_user_sno", App2Function.getMember(context, "user_sno"));
			sendMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			sendMap.put("to_user_sno", msg[0]);
			sendMap.put("to_message", msg[1]);
			sendMap.put("to_coin", msg[2]);
			sendMap.put("user_device", "A");
			sendMap.put("user_app_code", "CM2");
			// Stored in the shared json field, which onPostExecute checks for null to detect a
			// failed request.
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/consul_3send.php", sendMap);
			
			if (json != null) {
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
		}// end of doInBackground

		@Override
		protected void onPostExecute(String msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (!isAdded()) return;
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			// Code 2 shows the HTML server message; confirming opens Coin2Buy when
			// App2Function.checkPlayService passes, otherwise an info_google notice.
			if (suPay == 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.infor);
				builder.setMessage(Html.fromHtml(message));
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							if (App2Function.checkPlayService(context)) {
								
								if (App2Function.checkPlayService(context)) {
									
									Intent intent = new Intent(getActivity(), Coin2Buy.class);
									startActivity(intent);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
										AlertDialog.THEME_HOLO_LIGHT);
									builder.setTitle(R.string.infor);
									builder.setMessage(R.string.info_google);
									builder.setPositiveButton(
										R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,	int which) {
											}
										}).show();
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
								builder.setTitle(R.string.infor);
								builder.setMessage(R.string.info_google);
								builder.setPositiveButton(
									R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
										}
									}).show();
							}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                }
				});
				builder.show();				
			}
			else if (suPay == 1){
				// On success, keeps the server's save_ment as the next prefilled text, stores the
				// returned point balance and closes the send dialog. commit() writes the
				// preferences at once on this thread.
				SharedPreferences pref = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor edit = pref.edit();
	    		edit.putString("last_talk", save_ment);
	    		edit.commit();
	    		App2Function.setMemberInt(context, "user_point", user_point);
				if (mSupportInfoDialog != null)mSupportInfoDialog.dismiss();
		    	
				App2Function.JBToast(getActivity(), message);
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.infor);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}
		}// end of onPostExecute
	}// end of HttpMessage	


	/* 어댑터 : adapter */
	private class SaleListAdapter extends BaseAdapter {
		/**
		 * Binds talks to grid rows. It holds the same list as the fragment's talks field, so
		 * appending there and calling notifyDataSetChanged adds rows, and getItemId is simply the
		 * position.
		 */
		private Activity activity;
		private List<Talk2Item> talks;

		public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
			super();
			this.activity = activity;
			this.talks = talks;
		}		
		
		@Override
		public int getCount() {
			return talks.size(); 
		}
		
		@Override
		public Object getItem(int position) {
			return talks.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled with a ViewHolder in the tag. For that reason every
			// visibility and click listener below is set on both branches, so a row never keeps a
			// previous item's state.
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_talk_thum, null);
				holder = new ViewHolder();
				
				holder.txtWdate	= (TextView) convertView.findViewById(R.id.txtWdate);
				holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				
				holder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
				holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
				holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
				holder.btnDel = (ImageView) convertView.findViewById(R.id.btnDel);
				holder.txtCoin = (TextView) convertView.findViewById(R.id.txtCoin);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 가져온 데이터를 bind
			final Talk2Item item = talks.get(position);

			// Any sex value other than "F" uses the male colors and labels.
			if (item.getUserSex().equals("F")){
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + "</font>"));
				holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + getResources().getString(R.string.str_woman) 
						+ " " + item.getUserAge() + getResources().getString(R.string.str_se) + "</font>"));
			}
			else {
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + "</font>"));
				holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + getResources().getString(R.string.str_man) 
						+ " " + item.getUserAge() +  getResources().getString(R.string.str_se) + "</font>"));
			}
			
			// Shows the date and the distance on two lines; for example "10:20" and "2.3" give
			// "10:20" above "2.3Km".
			holder.txtWdate.setText(item.getTalkUdate()+"\n"+item.getTalkDistance()+"Km");

			// A coin value of "0" hides the label; any other string shows it with the str_honey
			// suffix.
			if(item.getTalkCoin().equals("0"))holder.txtCoin.setVisibility(View.GONE);
			else {
				holder.txtCoin.setText(item.getTalkCoin()+" "+ getString(R.string.str_honey));
				holder.txtCoin.setVisibility(View.VISIBLE);
			}
			
			// Lists the full-size images for the viewer. The first is added only when talk_image
			// is non-empty, and images 2 to 5 are added when their thumbnails are non-empty. The
			// click listener captures this list, so images added after it is set are still
			// included when the tap happens.
			final ArrayList<String> imgArray = new ArrayList<String>();
			Picasso.with(getActivity()).load(item.getTalkThum()).into(holder.imgFile);        
			
			if (!item.getTalkImage().equals("")) {
				imgArray.add(item.getTalkImage());
				// A tap opens Photo2ViewPager at index 0 with the collected list; with no first
				// image the listener is cleared, so the tap does nothing.
				holder.imgFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, Photo2ViewPager.class);
						intent.putExtra("imgPosition", 0);
						intent.putExtra("imgArray", imgArray);
						startActivity(intent);
					}
				});
			} else holder.imgFile.setOnClickListener(null);
			holder.imgFile.setTag(item);
			
			if (!item.getTalkThum2().equals("")) {			
				imgArray.add(item.getTalkImage2());
			}
			if (!item.getTalkThum3().equals("")) {
				imgArray.add(item.getTalkImage3());
			}
			if (!item.getTalkThum4().equals("")) {
				imgArray.add(item.getTalkImage4());
			}
			if (!item.getTalkThum5().equals("")) {
				imgArray.add(item.getTalkImage5());
			}
			
			// The row belongs to the current user when its user_sno matches the stored member
			// user_sno; only then is delete offered instead of chat.
			if (item.getUserSno().equals(App2Function.getMember(context, "user_sno"))	) {//본인의 글
				holder.btnDel.setVisibility(View.VISIBLE);
				holder.btnChat.setVisibility(View.GONE);
				
				holder.btnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
						builder.setTitle("삭제 확인");
						builder.setMessage("톡크를 삭제 하시겠습니까?");
						builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The connection is checked after the user confirms, just
									// before HttpDeleteTalk starts.
									if(!App2Function.jbIsOnline(getActivity())) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
										builder.setTitle(R.string.infor);
										builder.setMessage(R.string.internet);
										builder.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
										return;
									}		
									new HttpDeleteTalk().execute(item.getTalkSno());								
								}
							});
						builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
							    public void onClick(DialogInterface dialog, int which) {
							    }
						});
						builder.show();
										
					}
				});
				
			}
			else {
				holder.btnDel.setVisibility(View.GONE);
				holder.btnChat.setVisibility(View.VISIBLE);
				
				// The chat button's background follows the poster's sex, as the name and age
				// colors do.
				if (item.getUserSex().equals("F"))holder.btnChat.setBackgroundResource(R.drawable.bg_talk_f);
				else holder.btnChat.setBackgroundResource(R.drawable.bg_talk_m);
				
				holder.btnChat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The login check runs at tap time, so logging in after the grid loads is
						// honored. Users who are not logged in get a prompt that opens Profile2Ac.
						if (App2Function.checkLogin(context)) {
							String temp;
							// Builds the HTML header shown in the send dialog, for example a name
							// in the poster's color, then the sex label and age in parentheses,
							// then the distance with "Km".
							if (item.getUserSex().equals("F")){
								temp="<font color='" + getResources().getColor(R.color.color_woman_text) + "'>" + item.getUserName() + " ("+getResources().getString(R.string.str_woman)
								+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")"+"</font>"+" "+ item.getTalkDistance()+"Km";
							}
							else {
								temp="<font color='" + getResources().getColor(R.color.color_man_text) + "'>" + item.getUserName() + " ("+getResources().getString(R.string.str_man)
								+" "+item.getUserAge()+getResources().getString(R.string.str_se)+")"+"</font>"+" "+ item.getTalkDistance()+"Km";
							}
							
							// The post's coin value picks the dialog: "0" opens the free dialog,
							// and any other value is passed on as the paid amount.
							if(item.getTalkCoin().equals("0")) {
								//코인을 안걸었으면 무료 발송 창을 열자
								callTalkSendBoxFree(temp, item.getUserSno());//무료 쪽지 창 보내기
							}
							else callTalkSendBox(temp, item.getUserSno(), item.getTalkCoin());//쪽지 보내기 창
						} else {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
							builder.setMessage(R.string.info_join_go);
							builder.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(getActivity(), Profile2Ac.class);
										startActivity(intent);
									}
								}).setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                }
							});
							builder.show();

						}

					}
				});			
				
			}
			
			holder.btnChat.setTag(item);
			holder.btnDel.setTag(item);

			return convertView;
		}

		/**
		 * Caches the row's child views so getView skips findViewById on recycled rows.
		 */
		private class ViewHolder {
			TextView txtAge, txtWdate, txtCoin; 
			TextView txtName;
			ImageView imgFile, imgProfile, btnChat, btnDel;
		}

	}// end of adapter
	
	/**
	 * Fetches one page of talks and appends it to the grid. init() must run first so that page,
	 * talks, keyword and listAdapter are set. Runs come from refresh() and from the scroll
	 * listener.
	 */
	private class HttpProcess extends AsyncTask<String, String, String> {

		/**
		 * Stays 0 when success cannot be read, which then takes the list-parsing branch.
		 */
		private int success1;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... query) {
			// Runs on the background thread before the request, so page already holds the
			// requested number when it is logged and sent.
			page++;
			App2Log.i(page+"");
			HashMap<String, String> sendMap = new HashMap<String,String>();
			sendMap.put("page", Integer.toString(page));
			sendMap.put("user_sno", App2Function.getMember(context, "user_sno"));
			sendMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			sendMap.put("distance", distance);
			sendMap.put("userpop", userpop);
			sendMap.put("keyword", keyword);
			sendMap.put("user_device", "A");
			sendMap.put("user_app_code", "CM2");
			// Every request asks for posts with photos only.
			sendMap.put("photo_only", "Y");
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/talk_clist.php", sendMap);

			if (json != null) {
				try {
					success1 = json.getInt("success");
					message = json.getString("message");
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Stops the pull-to-refresh spinner whether the request was started by a swipe, the
			// first load or paging.
			mSwipeLayout.setRefreshing(false);
			// After the user has left, a list reply still hands search_able to MainAc, but the
			// toast and the dialog that need this fragment's activity are skipped.
			if (!isAdded() && (json == null || success1 == 4)) return;
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			
			// Code 4 shows a dialog that cannot be cancelled; confirming clears the stored member
			// data through App2Function.delMember and calls MainAc.mainFinish.
			if (success1 == 4){
				// 회원 정보를 지우고 앱을 종료한다.
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
        		builder.setTitle(R.string.infor);
        		builder.setMessage(message);
        		builder.setCancelable(false);
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
		                	App2Function.delMember(context);
		                	MainAc.mainFinish();
		                }		
					}).show();   						
			}
			// 아래는 일반적인 경위, 리스트 처리 부분
			else {
				try {
					// Runs before the list is parsed, so the search button state is updated even
					// if data_list is missing.
					MainAc.buttonAble(json.getString("search_able"));// 검색버튼 enable 처리
					JSONArray data_list = json.getJSONArray("data_list");
					
					// Each entry must contain every key read below; the first missing one throws
					// into the catch, and entries appended before it remain in talks.
					for (int i = 0; i < data_list.length(); i++) {// 읽으면서 붙인다.
						JSONObject obj = (JSONObject) data_list.get(i);
						Talk2Item item = new Talk2Item();
						item.setTalkSno(obj.getString("talk_sno"));
						item.setTalkMemo(obj.getString("talk_memo"));
						item.setTalkUdate(obj.getString("talk_udate"));
						item.setTalkImage(obj.getString("talk_image"));
						item.setTalkThum(obj.getString("talk_thum"));
						item.setTalkImage2(obj.getString("talk_image2"));
						item.setTalkThum2(obj.getString("talk_thum2"));
						item.setTalkImage3(obj.getString("talk_image3"));
						item.setTalkThum3(obj.getString("talk_thum3"));
						item.setTalkImage4(obj.getString("talk_image4"));
						item.setTalkThum4(obj.getString("talk_thum4"));
						item.setTalkImage5(obj.getString("talk_image5"));
						item.setTalkThum5(obj.getString("talk_thum5"));
						item.setTalkDistance(obj.getString("talk_distance"));
						item.setTalkCoin(obj.getString("talk_coin"));
						
						item.setUserSno(obj.getString("user_sno"));
						item.setUserName(obj.getString("user_name"));
						item.setUserSex(obj.getString("user_sex"));
						item.setUserAge(obj.getString("user_age"));
						item.setUserImage(obj.getString("user_image"));
						item.setUserThum(obj.getString("user_thum"));
						item.setUserMind(obj.getString("user_mind"));
						item.setUserAsset(obj.getString("user_asset"));
						
						talks.add(item);
					}
					
					// Hides the info panel once a page has been parsed, even if that page added no
					// rows.
					layInfo.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					
					// Cleared only here, after a page is parsed, so the next scroll to the bottom
					// can request the next page.
					loadingMore=false;
					// On the last page the scroll listener is removed, and paging stays off until
					// init() installs a new one.
					if(pageEnd==1)listView.setOnScrollListener(null);//리스너를 제거하자.
					
				} catch (JSONException e) {// 검색 결과 없는 경우
					App2Log.i("검색 결과 없음.");
					e.printStackTrace();
					layInfo.setVisibility(View.VISIBLE);
				}// end of catch JSONException
				
			}// end of else

		}// end of onPostExecute
		
	}// end of HttpProcess
	
	/**
	 * Sends a message without a per-message coin amount to a different endpoint. It uses the same
	 * fields and the same suPay handling as HttpMessage, with two parameters, the recipient and
	 * the text.
	 */
	private class HttpMessageFree extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(context, true);
		}
		
		@Override
		protected String doInBackground(String... msg) {
			HashMap<String, String> sendMap = new HashMap<String, String>();
			sendMap.put("from_user_sno", App2Function.getMember(context, "user_sno"));
			sendMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			sendMap.put("to_user_sno", msg[0]);
			sendMap.put("to_message", msg[1]);
			sendMap.put("user_device", "A");
			sendMap.put("user_app_code", "CM2");
			
			// Stored in the shared json field; a null value makes onPostExecute show
			// internet_nogood and stop.
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1")+"/chat/talk_3send.php", sendMap);
			
			if (json != null) {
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
		}// end of doInBackground

		@Override
		protected void onPostExecute(String msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (!isAdded()) return;
			if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
				return;
			}
			// Code 2 behaves as in HttpMessage: the HTML server message with a confirm action that
			// opens Coin2Buy when App2Function.checkPlayService passes.
			if (suPay == 2){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.infor);
				builder.setMessage(Html.fromHtml(message));
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							
							if (App2Function.checkPlayService(context)) {
								
								if (App2Function.checkPlayService(context)) {
									
									Intent intent = new Intent(getActivity(), Coin2Buy.class);
									startActivity(intent);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
										AlertDialog.THEME_HOLO_LIGHT);
									builder.setTitle(R.string.infor);
									builder.setMessage(R.string.info_google);
									builder.setPositiveButton(
										R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,	int which) {
											}
										}).show();
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
								builder.setTitle(R.string.infor);
								builder.setMessage(R.string.info_google);
								builder.setPositiveButton(
									R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int which) {
										}
									}).show();
							}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                }
				});
				builder.show();				
			}
			else if (suPay == 1){
				// On success, stores save_ment as the next prefilled text and the returned point
				// balance, then closes the send dialog and shows the server message.
				SharedPreferences pref = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor edit = pref.edit();
	    		edit.putString("last_talk", save_ment);
	    		edit.commit();
	    		App2Function.setMemberInt(context, "user_point", user_point);
				if (mSupportInfoDialog != null)mSupportInfoDialog.dismiss();
		    	
				App2Function.JBToast(getActivity(), message);
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.infor);
				builder.setMessage(message);
				builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			}
		}// end of onPostExecute
	}// end of HttpMessageFree

}

/*
 * Shows the logged-in member's point history as a paged list with a running total, and offers
 * buttons that open the purchase, cash-out and gift screens. Both onResume and swipe-to-refresh go
 * through refresh, which runs only when the login flag from onCreate is set. refresh calls init to
 * start a fresh empty list and adapter, checks connectivity and starts an HttpProcess task. Each
 * task raises the shared page counter, posts the member's identifiers to the point_list endpoint,
 * then on the UI thread appends the parsed rows to pointList and updates the total and the stored
 * user_point. The scroll listener set up by init requests the next page when the last row comes
 * into view, guarded by loadingMore, and is removed once the server reports pageEnd 1.
 */
package kr.solderia.app.fragm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kr.solderia.app.R;
import kr.solderia.app.activi.Cash2Info;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Gifticon2Ac;
import kr.solderia.app.obj.Point2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout set up in onCreateView calls onRefresh on
 * this fragment.
 */
public class Fragment2PointList extends Fragment implements OnRefreshListener{
    public Context context;
    /**
     * Static, so it is shared by every instance of this fragment; onCreate writes it and
     * onCreateView, refresh and btnBill read it.
     */
    public static Boolean flagLogin = false;
	private Button btnBill, btnCash, btnUse;
	private TextView txtPoint;
	private LinearLayout layList, layInfo, layLogin;

	// 데이터 처리
	boolean loadingMore	= false;
	/**
	 * page is the last page requested: init resets it to 0 and each task adds 1 before sending.
	 */
	private int page;
	private String message = "";
	private AppProgress2Dialog progressDialog;
    private SwipeRefreshLayout mSwipeLayout;
	private ListView listView;
	private PointAdapter listAdapter;
	/**
	 * init replaces this with a new list on every refresh. The adapter and each task keep a
	 * reference to it, and a task compares its own reference with this field to tell whether it is
	 * stale.
	 */
	private List<Point2Item> pointList;

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The login result is cached once per creation; later views and refreshes use flagLogin
        // and do not check again.
        if(App2Function.checkLogin(getActivity())) {
            flagLogin = true;
        }else{
            flagLogin = false;
        }
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_point, container, false);
		context = getActivity();
		layList = (LinearLayout) v.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) v.findViewById(R.id.lay_info);
		layLogin = (LinearLayout) v.findViewById(R.id.lay_login);
		// Logged-in members see the list panel and others see the login panel; both stay in the
		// layout because INVISIBLE keeps their space.
		if(flagLogin) {
			layList.setVisibility(View.VISIBLE);
			layLogin.setVisibility(View.INVISIBLE);
		}else{
			layList.setVisibility(View.INVISIBLE);
			layLogin.setVisibility(View.VISIBLE);
		}

		txtPoint = (TextView) v.findViewById(R.id.txtPoint);
		btnBill = (Button) v.findViewById(R.id.btnBill);
		btnBill.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                // Buying requires both a login and Google Play services; each failed check shows
                // its own info dialog whose button only closes it.
                if(flagLogin) {
                    if (App2Function.checkPlayService(context)) {
                        Intent intent = new Intent(getActivity(), Coin2Buy.class);
                        startActivity(intent);
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                        dialog.setTitle(R.string.infor).setMessage(R.string.info_google).
                                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setTitle(R.string.infor).setMessage(R.string.info_join).
                            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
			}
		});

		btnCash = (Button) v.findViewById(R.id.btnCash);
		btnCash.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                // Unlike btnBill, this opens Coin2Buy after only the Play services check.
                if(App2Function.checkPlayService(context)) {
                        Intent intent = new Intent(getActivity(), Coin2Buy.class);
                        startActivity(intent);
                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setTitle(R.string.infor).setMessage(R.string.info_google).
                            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }
			}
		});

		btnUse = (Button) v.findViewById(R.id.btnUse);
		btnUse.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			 	// Item
		        final String[] items = {getString(R.string.free_point3), getString(R.string.free_point4)};
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                dialog.setItems(items, new DialogInterface.OnClickListener(){
                    @Override
			        public void onClick(DialogInterface dialog, int pos) {
                	    if(pos == 0){
                	        callCash();
                	    }else if(pos == 1){
                	        callGift();
                	    }
			        }
			    }).show();
			}
		});

        // Members with user_sex "F" get btnUse and all others get btnBill; the other button keeps
        // its visibility from the layout.
        if(App2Function.getMember(context, "user_sex").equals("F")){
			btnUse.setVisibility(View.VISIBLE);
		}else{
			btnBill.setVisibility(View.VISIBLE);
		}
		
		// 데이터 처리
		listView = (ListView) v.findViewById(R.id.list);
		mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light,
               						android.R.color.holo_green_light, android.R.color.holo_blue_bright);
		mSwipeLayout.post(new Runnable() {
           			@Override
		            public void run() {
		            }
		        }
		);
		return v;
	}

	/**
	 * Does nothing when not logged in. init runs before the online check, so the list is emptied
	 * even when offline. The offline dialog cannot be cancelled, and its confirm button finishes
	 * the host activity.
	 */
	private void refresh(){
		if(flagLogin){
			init();
			if(!App2Function.jbIsOnline(getActivity())){
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
				dialog.setTitle(R.string.infor).setMessage(R.string.internet)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().finish();
							}
						}).show();
				return;
			}
			new HttpProcess().execute();
		}
	}
	
	// 초기화 설정
	private void init(){  
		// 데이터 초기 설정
		page = 0; pointList = new ArrayList<Point2Item>();
		listAdapter = new PointAdapter(getActivity(), pointList);
		listView.setAdapter(listAdapter);

		// Listener
		listView.setOnScrollListener(new OnScrollListener() {
		    @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }		 
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // firstVisibleItem > 0 needs the list to be scrolled, so a short list that fits on
	            // screen never triggers a load. For example, with first 0, visible 5 and total 5
	            // nothing loads, while first 10, visible 8 and total 18 gives 18 == 18 and loads
	            // the next page.
	            if(firstVisibleItem > 0) {
	            	if(firstVisibleItem + visibleItemCount == totalItemCount) {
	            		if(loadingMore == false) {
	            			loadingMore = true;
		        			// Http
	        				if(!App2Function.jbIsOnline(getActivity())){
	        					AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
	        					dialog.setTitle(R.string.infor).setMessage(R.string.internet).
	        						setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {  
	        							@Override  
	        							public void onClick(DialogInterface dialog, int which) {  
	        							}  
	        						}).show();
	        					return;
	        				}else{
	        					new HttpProcess().execute();
	        				}	        			
	            		}	        			
	        	    }
	        	}
	        }
		});
	}
	
	@Override
    public void onRefresh() {
		refresh();
    }
	
	
	// 포인트 샷
	private void callCash() {
		startActivity(new Intent(getActivity(), Cash2Info.class));
	}
	
	// 포인트 보내기
	private void callGift() {
		startActivity(new Intent(getActivity(), Gifticon2Ac.class));
	}
	
	// 목록 HttpProcess Task
	private class HttpProcess extends AsyncTask<String, String, String> {
		// Each task keeps its own reply and last-page flag (pageEnd), and the list it was started for.
		private JSONObject json = null;
		private int pageEnd;
		/**
		 * The field initializer runs when the task is created on the UI thread, so it captures the
		 * list that was current when the task started.
		 */
		private final List<Point2Item> list = pointList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog goes into a field shared by all tasks, so a task that starts later
			// replaces the reference held for an earlier one.
			progressDialog = AppProgress2Dialog.show(getActivity(), true);
		}

		@Override
		protected String doInBackground(String... strings) {  
			// This runs on the background thread. After init sets page to 0, the first task sends
			// page 1 and the next scroll load sends page 2.
			page = page + 1;
			// HTTP
			HashMap<String, String> sendMap	= new HashMap<String, String>();
			sendMap.put("page", Integer.toString(page));
            sendMap.put("user_sno", App2Function.getMember(context, "user_sno"));
            sendMap.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            sendMap.put("user_device", "A");
			sendMap.put("user_app_code", "CM2");
			String url = App2Function.getServerUrl(context, "app2") + "/chat/point_list.php";
			json = App2Http.httpRequest(url, sendMap);

			// 성공여부 확인
			if(json != null) {
				try {
					// If success or pageEnd is missing or not numeric, the exception is printed
					// and pageEnd keeps its default 0, so paging goes on.
					json.getInt("success");
					pageEnd = json.getInt("pageEnd");

				}catch(JSONException e){
					e.printStackTrace();  
				}
			}
			return null;
		}  
	  
		/**
		 * Runs on the UI thread. The progress dialog and swipe spinner are stopped before the
		 * staleness check, so a stale task still clears them.
		 */
		protected void onPostExecute(String strFromDoInBg) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            mSwipeLayout.setRefreshing(false);
            // Nothing more once the fragment has left its activity, or a refresh has replaced the list.
            if (!isAdded() || list != pointList) return;

            // A null reply means the request failed. A toast is shown and loadingMore is left
            // unchanged.
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }
            
            // 결과 갱신
            try {
            	// The rows are appended to pointList, which the check above has shown to be this
            	// task's own list, so a later page extends the rows already shown.
            	JSONArray post = json.getJSONArray("data_list");
            	for(int i=0; i<post.length(); i++) {
            		JSONObject row = (JSONObject) post.get(i);
            		Point2Item item = new Point2Item();
            		item.setPoMemo(row.getString("po_memo"));
            		item.setPoPoint((Integer) row.get("po_point"));
            		item.setPoWdate(row.getString("po_wdate"));
            		item.setUserSno(row.getString("user_sno"));
            		item.setUserName(row.getString("user_name"));
            		item.setUserSex(row.getString("user_sex"));
            		item.setUserAge(row.getString("user_age"));
            		item.setUserThum(row.getString("user_thum"));
            		pointList.add(item);
            	}
            	// Hidden once a reply parses and shown again if parsing throws.
            	layInfo.setVisibility(View.GONE);
            	listAdapter.notifyDataSetChanged();
            	loadingMore = false;

                // pageEnd 1 marks the last page; removing the listener stops further loads until
                // the next init installs a new one.
                if(pageEnd == 1) {
                    listView.setOnScrollListener(null);
                }
                // US grouping formats 12345 as "12,345". The raw total is also saved as user_point
                // for other screens.
                int poPoint = json.getInt("point_all");
            	txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(poPoint));
				App2Function.setMemberInt(context, "user_point", poPoint);
            } catch (JSONException e) {
            	e.printStackTrace();
            	layInfo.setVisibility(View.VISIBLE);
            }
            
            if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	// List Adapter 설정
	private class PointAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		private List<Point2Item> pItems;
	    /**
	     * Keeps the list it was built with; the inflater is fetched lazily in getView from the
	     * activity.
	     */
	    public PointAdapter(Activity activity, List<Point2Item> pItems) {
	        this.activity = activity;
	        this.pItems = pItems;
	    }
	 
	    @Override
	    public int getCount() {
	        return pItems.size();
	    }
	 
	    @Override
	    public Object getItem(int location) {
	        return pItems.get(location);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        // Rows have no stable key, so the position itself serves as the id.
	        return position;
	    }

        
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {	 
	        // Views are inflated only when none is recycled; the ViewHolder in the tag saves the
	        // findViewById lookups when a view is reused.
	        if (convertView == null) {
	        	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        	convertView = inflater.inflate(R.layout.row_point, null);
	            
	        	ViewHolder holder = new ViewHolder();
	        	holder.txtMemo = (TextView) convertView.findViewById(R.id.txtMemo);
	        	holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
	        	holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
	        	holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
	            convertView.setTag(holder);
	        }
	        ViewHolder holder = (ViewHolder) convertView.getTag();
	        // Reads from the fragment's current pointList, which init created together with this
	        // adapter.
	        final Point2Item point = pointList.get(position);
	        
	        // 결과 적용
	        holder.txtMemo.setText(point.getPoMemo());
	        holder.txtWdate.setText(point.getPoWdate());
	        holder.txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(point.getPoPoint()));
	        // The literal text "null" in the name is shown as an empty name.
	        if(point.getUserName().equals("null")){
	        	holder.txtName.setText("");
	        }else{
	        	holder.txtName.setText(point.getUserName());
	        }
	        
	        // Positive amounts use color_man, and zero or negative amounts use color_woman.
	        if(point.getPoPoint() > 0){
	        	holder.txtPoint.setTextColor(getResources().getColor(R.color.color_man));
	        }else{
	        	holder.txtPoint.setTextColor(getResources().getColor(R.color.color_woman));
	        }
	 
	        return convertView;
	    }
	    
	    // 뷰홀더
	    private class ViewHolder{
	    	TextView txtMemo, txtName, txtWdate, txtPoint;
	    }
	}
}

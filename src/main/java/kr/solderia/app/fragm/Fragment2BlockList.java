/*
 * Shows the signed-in member's list of blocked users, fetched page by page from the chat server,
 * and lets the member unblock any of them. refresh resets page to 0, rebuilds the list and adapter
 * through init, and runs HttpProcess. It is triggered by view creation, swipe-to-refresh, or the
 * fragment becoming visible again after a first online refresh. The scroll listener that init
 * installs runs HttpProcess again for the next page when the last row comes into view. Tapping a
 * row's button asks for confirmation and runs HttpUnblock with that user's number; on success it
 * calls refresh, so the list reloads from page 1. Both tasks share the fragment's progressDialog
 * field, and HttpProcess passes its response to onPostExecute through the json and pageEnd fields.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.R;
import kr.solderia.app.activi.Photo2ViewAc;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2BlockList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set to the host activity in onCreateView and read by both tasks and the adapter for member
	 * values, server URLs, dialogs and starting the photo activity; being static, it is shared by
	 * every instance of this fragment.
	 */
	public static Context context;
	public static Boolean flagLogin = false;
	/**
	 * Keeps the scroll listener to one page request at a time; it is cleared only in
	 * HttpProcess.onPostExecute after a page parses.
	 */
	boolean loadingMore = false;
	
	/**
	 * Last page number requested, where 0 means none yet; doInBackground increments it before each
	 * request.
	 */
	private int page;
	/**
	 * Taken from each response; 1 tells onPostExecute that the last page has arrived.
	 */
	private int pageEnd;
	private SaleListAdapter listAdapter;
	/**
	 * Backing list shared with the adapter; init replaces it, page 1 clears it and later pages
	 * append to it.
	 */
	private List<Talk2Item> talks;
	private SwipeRefreshLayout mSwipeLayout;
	private ListView listView;
	private Dialog mSupportInfoDialog;
	private String message = "";
	private AppProgress2Dialog progressDialog;
	private int user_point = 0;
	/**
	 * Last block-list response, written on the background thread and read in onPostExecute; null
	 * stands for a request that returned nothing.
	 */
	private JSONObject json = null;
	private LinearLayout layList, layInfo;
	private int suPay;
	/**
	 * Becomes true once refresh has found a network connection, which first happens from
	 * onCreateView, so the views exist before setUserVisibleHint can trigger a reload.
	 */
	private Boolean flagFocus = false;
	/**
	 * True until a block-list load completes; only that first load opens the progress dialog, and
	 * later loads rely on the swipe spinner.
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
	    // Reloads each time the page becomes visible again, but only after a first online refresh,
	    // since refresh needs listView and mSwipeLayout.
	    if (isVisibleToUser && flagFocus) {
	        refresh();
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (App2Function.checkLogin(getActivity())) {
			flagLogin = true;
		} else {
			flagLogin = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_friend_list, container, false);
		// Must be set before init and refresh run, because HttpProcess reads it in onPreExecute
		// and doInBackground.
		context = getActivity();
		
		((TextView)root.findViewById(R.id.txtInfo)).setText("회원님이 차단한 상대회원 목록입니다.");
		
		layList = (LinearLayout) root.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) root.findViewById(R.id.lay_info);
		listView = (ListView) root.findViewById(R.id.list);
		mSwipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright);
		
		init();
		// Makes this view's first load show the progress dialog, even if an earlier view of the
		// fragment already loaded.
		flagFirst = true;
		refresh();
		
		return root;
	}
	
	private void refresh() {
		page = 0;
		if (App2Function.jbIsOnline(getActivity())) {
			flagFocus = true;
			// Starts again from page 1, with the scroll listener that the last page may have removed.
			init();
			new HttpProcess().execute();
		} else {
			// Offline, the spinner stops and the current list stays as it is.
			mSwipeLayout.setRefreshing(false);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle(R.string.infor)
			.setMessage(R.string.internet)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			}).show();
		}
	}
 	
	/**
	 * Gives the list view a fresh empty list, a fresh adapter and the load-more listener.
	 */
	private void init() {
		page = 0;
		talks = new ArrayList<Talk2Item>();
		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// firstVisibleItem > 0 means the list has been scrolled, so a first page that fits
				// on screen triggers nothing. Example: 10 rows with rows 5 to 9 visible gives 5 +
				// 5 == 10, which starts a load.
				if (firstVisibleItem > 0 && (visibleItemCount+firstVisibleItem) == totalItemCount) {
					// onScroll fires repeatedly while the last row stays visible; the flag lets
					// only the first call start a request.
					if(!loadingMore) {
						loadingMore = true;
						if (App2Function.jbIsOnline(getActivity())) {
							new HttpProcess().execute();
					    } else {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
							alertDialog.setTitle(R.string.infor)
							.setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { }
							}).show();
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
	
	private class HttpProcess extends AsyncTask<String, String, String> {
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // A dialog already opened by HttpUnblock is left as is, and loads after the first open
	        // none.
	        if (progressDialog == null && flagFirst) {
        		progressDialog = AppProgress2Dialog.show(context, true);
	        }
	    }
	    
	    @Override
	    protected String doInBackground(String... args) {
	    	// refresh sets page to 0, so it asks for page 1 and each scroll load for the next page.
	    	page++;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", Integer.toString(page));
			params.put("user_sno", App2Function.getMember(context, "user_sno"));
			params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			params.put("user_device", "A");
			params.put("user_app_code", "CM2");
			// The response is kept in the field; a null result is shown as a network error in
			// onPostExecute.
			json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/block_list.php", params);
			if (json != null) {
				try {
					// If "success" is missing, the JSONException skips the next line and pageEnd
					// keeps its previous value.
					json.getInt("success");
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// The dialog is dismissed before the isAdded check so it does not stay on screen after
	    	// the user leaves.
	    	if (progressDialog != null) {
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    	}
	    	mSwipeLayout.setRefreshing(false);
	    	// The user may have left the screen while the request ran.
	    	if (!isAdded()) return;
	    	// On a failed request the list keeps its current rows.
	    	if (json == null) {
				App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
	    	} else {
				try {
					// Page 1 replaces the whole list; later pages are appended to it.
					if (page == 1) talks.clear();
					// A missing "user_list" or any missing row key jumps to the catch, which hides
					// the list and shows the info panel.
					JSONArray jArray = json.getJSONArray("user_list");
					for (int i=0; i<jArray.length(); i++) {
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
					    // The server's "user_action" value is stored as the item's mind value.
					    item.setUserMind(obj.getString("user_action"));
					    item.setUserAsset(obj.getString("user_asset"));
					    
					    talks.add(item);
					}
					layList.setVisibility(View.VISIBLE);
					layInfo.setVisibility(View.GONE);
					// 리스트 갱신
					listAdapter.notifyDataSetChanged();
					loadingMore = false;
					if (pageEnd == 1) {		// 끝
						// The listener is removed until init, on the next refresh, installs it again.
						listView.setOnScrollListener(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					layList.setVisibility(View.GONE);
					layInfo.setVisibility(View.VISIBLE);
				}
	    	}
			// From here on, later loads of this view skip the progress dialog.
			flagFirst = false;
	    }
	}
	
	/**
	 * Binds Talk2Item rows to the row_friend layout, reusing recycled rows through ViewHolder.
	 */
	private class SaleListAdapter extends BaseAdapter {
		private Activity activity;
		private List<Talk2Item> talks;
		
		/**
		 * Keeps the same list object as the fragment's talks field, so rows cleared or added in
		 * onPostExecute appear after notifyDataSetChanged.
		 */
		public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
			this.activity = activity;
			this.talks = talks;
		}
		@Override
		public int getCount() {
			return this.talks.size();
		}
		@Override
		public Object getItem(int location) {
			return talks.get(location);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are looked up once per inflated row and cached in the tag for recycled rows.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_friend, null);
	            holder = new ViewHolder();
	            holder.txtMemo = (TextView) convertView.findViewById(R.id.txtMemo);
	            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
	            holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
	            holder.btnEx = (Button) convertView.findViewById(R.id.btnEx);
	            holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
	            holder.txtDistance = (TextView) convertView.findViewById(R.id.txtDistance);
	            holder.txtMind = (TextView) convertView.findViewById(R.id.txtMind);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			// The friend-row layout is reused: the chat button is hidden and the main button
			// becomes the unblock button.
			holder.btnChat.setVisibility(View.GONE);
			holder.btnEx.setText("차단해제");
			final Talk2Item item = talks.get(position);
			holder.txtMemo.setText(item.getUserSubject());
			// "F" gets the woman colour and label; any other value gets the man colour and label.
			// txtDistance shows the sex label with the age.
			if (item.getUserSex().equals("F")) {
		        holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman)+"'>" + item.getUserName() +"</font>"));
		        holder.txtDistance.setText(getResources().getString(R.string.str_woman)+" "+item.getUserAge()+getResources().getString(R.string.str_se));
			} else {
		        holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text)+"'>" + item.getUserName() +"</font>"));
		        holder.txtDistance.setText(getResources().getString(R.string.str_man)+" "+item.getUserAge()+getResources().getString(R.string.str_se));
			}
			// With no thumbnail, a default image is loaded by sex, using "F", "M" or a generic
			// one; every image is resized to 200x200, centre-cropped and given the same border
			// transform.
			if (!item.getUserThum().equals("")) {
				if (item.getUserSex().equals("F")) {
					Picasso.with(getActivity()).load(item.getUserThum()).resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				} else {
					Picasso.with(getActivity()).load(item.getUserThum()).resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				}
			} else {
				if (item.getUserSex().equals("F")) {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/woman5.png").resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				} else if (item.getUserSex().equals("M")) {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/man5.png").resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				} else {
					Picasso.with(getActivity()).load(App2Function.getServerUrl(context, "image") + "/files/who.png").resize(200, 200).centerCrop().transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999"))).into(holder.imgProfile);
				}
			}
			
			// Listeners are set on every bind because a recycled row still carries the previous
			// row's listener; item is captured for this position.
			holder.imgProfile.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, Photo2ViewAc.class);
					intent.putExtra("image_url", item.getUserImage());
					context.startActivity(intent);
				}
			});
			
			// Unblocking starts only after the member confirms in the dialog.
			holder.btnEx.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
					alertDialog.setTitle("확인");
					alertDialog.setMessage("선택하신 회원을 차단해제 할까요?");
					alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (App2Function.jbIsOnline(getActivity())) {
								new HttpUnblock().execute(item.getUserSno());
						    } else {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
								alertDialog.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { }
								}).show();
						    }
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
					alertDialog.show();
				}
			});
			
			return convertView;
		}
		private class ViewHolder {
			ImageView imgProfile;
			TextView txtName;
			TextView txtMemo;
			Button btnEx;
			ImageView btnChat;
			TextView txtDistance;
			TextView txtMind;
		}
	}
	
	private class HttpUnblock extends  AsyncTask<String, String, String> {
		/**
		 * Stays 0 when there is no response or no "success" key, which sends onPostExecute to the
		 * failure alert.
		 */
		private int success1;
		private String message1;
		
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (progressDialog == null) {
        		progressDialog = AppProgress2Dialog.show(context, true);
	        }
	    }
	    protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", App2Function.getMember(context, "user_sno"));
			params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
			// args[0] is the user number of the blocked member to unblock.
			params.put("bl_user_sno", args[0]);
			params.put("user_device", "A");
			params.put("user_app_code", "CM2");
			JSONObject json1 = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/block_ex.php", params);
			if (json1 != null) {
				try {
					success1 = json1.getInt("success");
					message1 = json1.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	return null;
		}
		protected void onPostExecute(String result) {
	    	if (progressDialog != null) {
	    		progressDialog.dismiss();
	    		progressDialog = null;
	    	}
	    	if (!isAdded()) return;
    		// On success the server's message, if any, is toasted, and refresh reloads from page 1
    		// so the unblocked user drops out of the list.
    		if (success1 == 1) {
    			if (!message1.equals("")) {
    				App2Function.JBToast(getActivity(), message1);
    			}
    			refresh();
    		} else {
	    		// On failure the alert shows the server's message as the reason.
	    		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle(R.string.infor)
	  			.setMessage(message1)
	  			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	  				public void onClick(DialogInterface dialog, int which) { }
	  			}).show();
			}
		}
	}
}

/*
 * Shows the signed-in user's chat rooms as a paged list with pull-to-refresh, a notice banner and
 * bulk actions, all fed by HTTP calls to the chat server. refresh() reloads from the first page.
 * It skips while a load is running or no one is logged in, checks the network, calls init() to
 * reset the page counter, adapter and scroll listener, then starts HttpProcess, which posts the
 * next page number, parses the reply into talks and notifies SaleListAdapter. Scrolling to the
 * last row starts HttpProcess again to append the next page, until a reply with pageEnd 1 removes
 * the scroll listener. The read-all and delete tasks share one progress dialog, and each calls
 * refresh() after a success reply.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.activi.Chat2Ac;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.obj.Bang2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.Get2Badge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2BangList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so each new instance of this fragment overwrites it with its own activity; the tasks
     * read member data and server URLs through it on their background threads.
     */
    public static Context context;
	private ListView listView;
    private SwipeRefreshLayout mSwipeLayout;
	private SaleListAdapter listAdapter;
    /**
     * Backs the adapter: init() replaces it together with a new adapter, HttpProcess clears it for
     * page 1 and appends rows for later pages.
     */
    private List<Bang2Item> talks;

    /**
     * These reply fields are written by HttpProcess on its background thread and read in its
     * onPostExecute; the other tasks keep their own fields of the same names.
     */
    private int success;
    private int recent_version_code;
    /**
     * True from the moment a scroll load is triggered until a page has been parsed, so repeated
     * onScroll calls at the bottom of the list start only one request.
     */
    boolean loadingMore = false;
    public static Boolean flagLogin = false;
    private LinearLayout layList, layInfo, layLogin;
    private String bcount, message;

    private TextView txtFriend, txtNotice;
    private LinearLayout layNotice;
    /**
     * True from HttpProcess.onPreExecute until the end of its onPostExecute; refresh() returns at
     * once while it is set.
     */
    private Boolean flagIng = false;
    /**
     * The blocking progress dialog is shown only while this is true; HttpProcess sets it false
     * once its first reply has been handled, so later reloads rely on the swipe spinner.
     */
    private Boolean flagFirst = true;
    /**
     * Number of the last page requested; init() sets it to 0 and HttpProcess increments it before
     * each request.
     */
    private int page;
    /**
     * Taken from each list reply; the value 1 makes onPostExecute remove the scroll listener so no
     * further page is requested.
     */
    private int pageEnd;
    private LinearLayout layTop;
    private String openApp = "";
    private String storeUrl = "";
    private String updateMess = "";
    private String updateMode = "";
    /**
     * "Y" asks the server for friends' rooms only and "" for all rooms; it is sent as view_friend
     * with every page request.
     */
    private String flagFriend = "";
    /**
     * Copied from the list reply and saved into member data after each successfully parsed page.
     */
    private int user_point;

    /**
     * One dialog shared by every task: a task shows one only when this is null, and each
     * onPostExecute dismisses it and sets it back to null.
     */
    private AppProgress2Dialog progressDialog;

    /**
     * Last list reply; null means the request returned nothing, which onPostExecute reports as a
     * bad connection.
     */
    private JSONObject json = null;
    
    // 브로드캐스트를 받으면 새로고침하기
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

          @Override
          public void onReceive(Context context, Intent intent) {

            // Because the filter also names the "chatmon" data scheme, only intents whose data
            // uses that scheme reach this check.
            if(intent.getAction().equals("kr.solderia.app.view")) {
                refresh();
            }
          }
    };

    @Override
    public void onResume() {
        super.onResume();
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.solderia.app.view");
        intentFilter.addDataScheme("chatmon");
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        refresh();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so registration and unregistration stay paired with
        // onResume.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    	context = getActivity();
    	
        if (App2Function.checkLogin(getActivity())) {
        	flagLogin = true;
        } else {
        	flagLogin = false;
        }
        
	    try {
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Builds the view, wires the bulk-action buttons, list clicks and swipe gesture, then
		// loads the first page and the notice.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_bang, container, false);

        context = getActivity();
        layList = (LinearLayout) rootView.findViewById(R.id.lay_list);
        layInfo = (LinearLayout) rootView.findViewById(R.id.lay_info);
        layLogin = (LinearLayout) rootView.findViewById(R.id.lay_login);
        layTop = (LinearLayout) rootView.findViewById(R.id.layTop);
        layNotice = (LinearLayout) rootView.findViewById(R.id.layNotice);
        txtNotice = (TextView) rootView.findViewById(R.id.txtNotice);

        // Logged-out users see the login panel and no top bar; refresh() also returns early in
        // that case, so no list request is ever sent.
        if (App2Function.checkLogin(context)) {
        	layList.setVisibility(View.VISIBLE);
        	layLogin.setVisibility(View.INVISIBLE);
        } else {
        	layList.setVisibility(View.INVISIBLE);
        	layLogin.setVisibility(View.VISIBLE);
        	layTop.setVisibility(View.GONE);
        }
        
        // 대화방 모두 삭제
        final LinearLayout layDelAll = (LinearLayout) rootView.findViewById(R.id.layDelAll);
        // Asks for confirmation first, and starts HttpDeleteTalk only if the device is online;
        // otherwise an information dialog explains the missing connection.
        layDelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.confirm_del);
                builder.setMessage(R.string.str_del_all_bang);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,int which) {
                          // 네트워크 연결 체크
                          if (App2Function.jbIsOnline(getActivity())) {
                              new HttpDeleteTalk().execute();
                          } else {
                              new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(R.string.internet)
                              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                              	  // Dismiss-only button; the dialog closes on its own after the
                              	  // click.
                              	  public void onClick(DialogInterface dialog,int which) {
					                      return;
                              	  }
                              }).show();
                          }
                      }
                  }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
					        return;
					    }
                  });
                builder.show();
			}
        	
        });
      
        // 모두 받을 쪽지 읽음처리
        final LinearLayout layReadAll = (LinearLayout) rootView.findViewById(R.id.layReadAll);
        // Same confirm-then-check-network flow as the delete-all button, but it starts
        // HttpReadAll.
        layReadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.confirm);
                builder.setMessage(R.string.str_read_all_bang);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,int which) {
                          // 네트워크 연결 체크
                          if (App2Function.jbIsOnline(getActivity())) {
                              new HttpReadAll().execute();
                          } else {
                              new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(R.string.internet)
                              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                              	  public void onClick(DialogInterface dialog,int which) {
					                      return;
                              	  }
                              }).show();
                          }
                      }
                  }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
					        return;
					    }
                  });
                builder.show();
			}
        	
        });
        
        // 친구 대화방만 보기 / 전체 보기 전환
        txtFriend = (TextView) rootView.findViewById(R.id.txtFriend);
        final LinearLayout layReadFriend = (LinearLayout) rootView.findViewById(R.id.layReadFriend);
        // Each tap flips between friends-only and all rooms, updates the label to name the other
        // mode, and reloads from page 1 with the new filter.
        layReadFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flagFriend.equals("Y")) {
					flagFriend = "";
					txtFriend.setText(R.string.bang_friend);
				} else {
					flagFriend = "Y";
					txtFriend.setText(R.string.str_bang_all);
				}
				refresh();
			}
        	
        });
      
        // Listview
        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position,long id) {
            	// The adapter returns the Bang2Item at this position in talks, so the clicked row
            	// maps straight to its room.
            	Bang2Item item = (Bang2Item)adapterView.getAdapter().getItem(position);
                Bundle bundle = new Bundle();
                bundle.putString("gcm_fuser_sno", item.getUserSno());
                // The name is passed as plain text: Html.fromHtml(...).toString() drops any tags,
                // so "<b>abc</b>" becomes "abc".
                bundle.putString("gcm_fuser_name", Html.fromHtml(item.getUserName()).toString());
                bundle.putString("gcm_fuser_age", item.getUserAge());
                bundle.putString("gcm_fuser_sex", item.getUserSex());
                bundle.putString("gcm_fuser_mind", item.getUserMind());
                bundle.putString("gcm_fuser_asset", item.getUserAsset());
                bundle.putString("gcm_fuser_distance", item.getUserDistance());
                bundle.putString("gcm_bang_sno", item.getBangSno());
                Intent intent = new Intent(getActivity(), Chat2Ac.class);
                intent.putExtra("INFO", bundle);
                // With CLEAR_TOP and SINGLE_TOP, an existing Chat2Ac in the task is brought
                // forward and receives the new extras instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        // Listview
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
            	// Captured as final so the confirm button can later send this row's bang_sno to
            	// HttpDeleteOne as params[0].
            	final Bang2Item item = (Bang2Item)adapterView.getAdapter().getItem(position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.confirm_del);
                builder.setMessage(R.string.str_bang_delete);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,int which) {
                          // 네트워크 연결 체크
                          if (App2Function.jbIsOnline(getActivity())) {
                              new HttpDeleteOne().execute(item.getBangSno());
                          } else {
                              new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(R.string.internet)
                              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                              	  public void onClick(DialogInterface dialog,int which) {
					                      return;
                              	  }
                              }).show();
                          }
                      }
                  }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
					        return;
					    }
                  });
                builder.show();
                // Returning true consumes the long press, so the plain click listener does not
                // also open the chat.
                return true;
            }
        });

        // 새로고침
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // A swipe calls onRefresh(); the spinner is stopped by HttpProcess.onPostExecute or by
        // refresh() when the device is offline.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);

        // List 초기화
        init();    
        // 채팅목록 불러오기
        refresh();

        // Reset after refresh() has already run onPreExecute, so it decides the dialog for the
        // next HttpProcess that starts before a reply has cleared it.
        flagFirst = true;  
        // 공지사항 가져오기
        if (App2Function.jbIsOnline(getActivity())) {
            // The notice is fetched once per view creation and only when online; it shows no
            // progress dialog.
            new HttpNotice().execute();
        }        
        
        return rootView;
	}
	
    
    /**
     * Fetches the notice banner; its own success, message and json fields keep it from overwriting
     * the list reply the outer fields hold.
     */
    private class HttpNotice extends AsyncTask<String, String, String> {

  	  	private int success;
  	  	private String message;
  	  	private JSONObject json = null;
  	  	private String backColor;
  	  	private String linkUrl;
  	  	private Boolean viewOk;
  	  	private String title;
  	  	
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	    }
	
	    @SuppressWarnings("unchecked")
		@Override
	    protected String doInBackground(String... params) {
	    	// Raw HashMap of form fields; App2Http.httpRequest posts it and returns the parsed
	    	// JSON reply or null.
	    	HashMap sendData = new HashMap();
	        // 접속
	     	sendData.put("user_sno", App2Function.getMember(context, "user_sno"));
	     	sendData.put("user_uuid", App2Function.getMember(context, "user_uuid"));
	     	sendData.put("user_sex", App2Function.getMember(context, "user_sex"));
	     	sendData.put("user_device", "A");
	     	sendData.put("user_app_code", "CM2");	     	
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_notice2.php",sendData);
	        
		  	// Keys are read in order and a missing one throws, leaving the fields after it null;
		  	// for example a reply without "backColor" leaves linkUrl, viewOk and title unset, so
		  	// the banner stays hidden.
		  	if(json != null) {
	            try {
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
	
	    @Override
	    protected void onPostExecute(String result) {
            // A detached fragment has no activity for getString or the views, so the result is
            // dropped.
            if (!isAdded()) return;

            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }

            // Boolean.TRUE.equals treats a null viewOk, from a failed parse, as false.
            if (Boolean.TRUE.equals(viewOk)) {
            	layNotice.setVisibility(View.VISIBLE);
                // Color.parseColor needs a form such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for anything else.
                layNotice.setBackgroundColor(Color.parseColor(backColor));
            	txtNotice.setText(Html.fromHtml(message));
            	// An empty linkUrl leaves the banner visible but without a click action.
            	if (!linkUrl.equals("")) {
                    layNotice.setOnClickListener(new View.OnClickListener() {

                    	@Override
                    	public void onClick(View arg0) {
            			if ((linkUrl.contains("http://")) || ((linkUrl.contains("https://")))) {
            	            Intent intent = new Intent(getActivity(), Web2Contents.class);
            	            intent.putExtra("goTitle", title);
            	            intent.putExtra("goUrl", linkUrl);
            	  		    startActivity(intent);
            			} else if ((linkUrl.contains("market://"))) {
       	        	         Intent intent = new Intent(Intent.ACTION_VIEW);
    	        	         intent.setData(Uri.parse(linkUrl));
    	        	         startActivity(intent);	        	         	
            			} else {
            				// class 로 이동
            	        	// Class 찾고 있으면 
            	        	@SuppressWarnings("rawtypes")
							Class cls;
            	        	
							try {
								// If the class cannot be found or cannot be started as an
								// activity, the exception is caught and printed and the tap does
								// nothing.
								cls = Class.forName(linkUrl);
	            	    		Intent intent = new Intent(context, cls);
	            	    		startActivity(intent);							
							} catch (Exception e) {
								e.printStackTrace();
							}
            			}
                    	 	return;
                        }
            		});
                }
            }
	    }    
	}
    
    /**
     * Reloads the list from page 1; this is the path used by resume, broadcasts, the swipe
     * gesture, the friend toggle and every successful bulk action.
     */
    private void refresh() {
    	// 현재 로딩중이면 패스
        if (flagIng || (!App2Function.checkLogin(context))) {
        	return;
        }

        // Offline: stop the swipe spinner and explain, without touching the current list.
        if (!App2Function.jbIsOnline(getActivity())) {
            mSwipeLayout.setRefreshing(false);
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor)
            .setMessage(R.string.internet)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog,int which) {
            		return;
            	}
            }).show();
            return;
        }
        
        // Starts again from page 1, with the scroll listener that the last page may have removed.
        init();
        new HttpProcess().execute();
    }

    /**
     * Resets paging and swaps in a new list and adapter, so rows from an earlier filter or session
     * are dropped before the next reply arrives.
     */
    private void init() {

        // 초기화
        page = 0;

        // 리스트 생성
        talks = new ArrayList<Bang2Item>();
        listAdapter = new SaleListAdapter(getActivity(), talks);
        listView.setAdapter(listAdapter);

        // listview 스크롤 처리
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

              @Override
              public void onScrollStateChanged(AbsListView view,int scrollState) {

              }

              @Override
              public void onScroll(AbsListView view, int firstVisibleItem,
                      			   int visibleItemCount, int totalItemCount) {

            	  // firstVisibleItem > 0 requires the list to have scrolled, so a short first page
            	  // does not trigger a load; e.g. with 20 rows, first visible 12 and 8 visible, 12
            	  // + 8 == 20 and the next page is requested.
            	  if((firstVisibleItem > 0) &&(firstVisibleItem + visibleItemCount == totalItemCount) &&(!loadingMore)) {
                      // Set before the network check, so further onScroll calls at the bottom do
                      // not each open a dialog.
                      loadingMore = true;
            		  
            		  // 네트워크 없을때 메시지 보이기
      	  	          if (!App2Function.jbIsOnline(getActivity())) {
      	  	            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(R.string.internet)
      	  	            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
      	  	            	public void onClick(DialogInterface dialog,int which) {
      		  	            return;
      	  	            	}
      	  	            }).show();
      	  	            return;
      	  	          }
      	  	          
      	  	          // This path starts HttpProcess directly, without the flagIng and login
      	  	          // checks that refresh() makes. It asks for the next page and adds its rows.
      	  	          new HttpProcess().execute();    
                }
              }
        });
    }

    private PackageInfo pi = null;   
	/**
	 * Called by SwipeRefreshLayout when the user pulls the list down.
	 */
	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Loads one page of rooms; the same task serves a full reload (page reset to 0 by init) and a
	 * scroll load (page left at its last value).
	 */
	private class HttpProcess extends AsyncTask<String, String, String> {
		
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // onPreExecute runs synchronously inside execute() on the main thread, so a refresh()
	        // right after already sees flagIng set.
	        flagIng = true;
            // Only the first load blocks the screen; later loads use the swipe spinner or load
            // quietly at the list bottom.
            if ((progressDialog == null) && (flagFirst)) {
                progressDialog = AppProgress2Dialog.show(getActivity(), true);
            }
	    }
	
	    @SuppressWarnings("unchecked")
		@Override
	    protected String doInBackground(String... params) {
	    	
	    	// Advanced before the request, so init's 0 makes a refresh ask for page 1 and each
	    	// scroll load ask for the page after the last one.
	    	page++;

	    	// Besides the page number, sends the member identifiers, the friend filter and fixed
	    	// device and app codes.
	    	HashMap sendData = new HashMap();
	        // 접속
	        sendData.put("page", Integer.toString(page));
		   	sendData.put("user_sno", App2Function.getMember(context, "user_sno"));
		   	sendData.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            sendData.put("view_friend", flagFriend);
		   	sendData.put("user_device", "A");
		   	sendData.put("user_app_code", "CM2");	    
            json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_list.php",sendData);
	        
		  	// These are instance fields, so keys after a missing one keep the values from the
		  	// previous reply; for example without "pageEnd", bcount and updateMode stay as they
		  	// were.
		  	if(json != null) {
	            try {
	            	success = json.getInt("success");
	            	message = json.getString("message");
	            	pageEnd = json.getInt("pageEnd");
	            	bcount = json.getString("bcount");
	            	recent_version_code = json.getInt("recent_version_code");
	            	openApp = json.getString("openApp");
	            	storeUrl = json.getString("storeUrl");
	            	updateMess = json.getString("updateMess");
	            	updateMode = json.getString("updateMode");
	            	user_point = json.getInt("user_point");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }
	        return null;
	    }
	
	  
	    
	    @Override
	    protected void onPostExecute(String result) {
            // Dismissed before the isAdded check so the dialog never outlives the request.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            mSwipeLayout.setRefreshing(false);
            // After the user has left, a list reply still stores user_point, but the toast and
            // the dialog that need this fragment's activity are skipped.
            if (!isAdded() && (json == null || success == 4)) return;

            // A null reply clears the running flag and reports a bad connection; the rows shown
            // stay as they are.
            if (json == null) {
                flagIng = false;
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }
	  	    
			// 업데이트 모드 확인
			boolean updateFlag = false;
			// Only updateMode "F" prompts for an update; any other value skips the dialog.
			if (updateMode.equals("F")) {
			    updateFlag = true;
			}
			if (updateFlag) {
			    // 업그레이드를 알린다.
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.info_update_title);
                builder.setMessage(Html.fromHtml(updateMess));
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,int which) {
			                Intent intent = new Intent(Intent.ACTION_VIEW);
			                if ((storeUrl.contains("market://")) || (storeUrl.contains("http://")) || (storeUrl.contains("https://"))) {
				                intent.setData(Uri.parse(storeUrl));
			                } else {
				                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName())); 				
			                }
			                startActivity(intent);
			                getActivity().finish();
			                return;
                      }
                  })
                  .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
        			       // 취소
            	 		   if (!openApp.equals("Y")) 
		                   {
							   getActivity().finish();
		    	 		   }
                      }
                  });
                builder.show();             	  		  
			}
			
		    // 리턴 실패
            if (success == 4) {
              // A reply with success 4 shows an uncancelable dialog whose only button deletes the
              // stored member data and calls MainAc.mainFinish(); this can appear together with
              // the update dialog.
              new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(message)
              .setCancelable(false)
              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int which) {
		    	  // 멤버 정보 제거
		    	  App2Function.delMember(context);
	    		  // 모두 종료시킨다.
		    	  MainAc.mainFinish();
              }
              }).show();
		    } else {
		        try {
		            // Page 1 replaces the list, and a later page is appended to it.
		            if (page == 1) talks.clear();		
		            // A reply without "data_list" throws here and the catch shows the information
		            // panel instead of the list.
		            JSONArray jsonArray = json.getJSONArray("data_list");
		            for (int i = 0; i < jsonArray.length(); i++) {
		          	  // Every key below is required; if one row lacks a key, rows added before it
		          	  // stay in talks but the list panel is hidden by the catch.
		          	  JSONObject obj = (JSONObject) jsonArray.get(i);
		          	  Bang2Item item = new Bang2Item();
		              item.setBangSno(obj.getString("bang_sno"));
	            	  item.setNoread(obj.getInt("noread"));
	            	  item.setBangUdate(obj.getString("bang_udate"));
	            	  item.setUserSno(obj.getString("user_sno"));
	            	  item.setUserName(obj.getString("user_name"));
	            	  item.setUserSex(obj.getString("user_sex"));	 
	            	  item.setUserDistance(obj.getString("user_distance"));	            	  
	            	  item.setUserAge(obj.getString("user_age"));	  
	            	  item.setUserThum(obj.getString("user_thum"));	
	            	  item.setBangMemo(obj.getString("bang_memo"));
	            	  item.setIsFriend(obj.getString("is_friend"));
	            	  item.setUserAuth(obj.getString("user_auth"));
	            	  item.setUserMind(obj.getString("user_mind"));
	            	  item.setUserAsset(obj.getString("user_asset"));
	            	  item.setBangIspay(obj.getInt("bang_ispay"));
	            	  talks.add(item);
		          }
		        
	              // A parsed page, even an empty one, shows the list panel and hides the
	              // information panel.
	              layList.setVisibility(View.VISIBLE);
	              layInfo.setVisibility(View.GONE);

	              // Both adapter and talks point to the list init() made, so this redraw shows the
	              // rows just added.
	              listAdapter.notifyDataSetChanged();

	    		  // Cleared only after a parsed page, which lets the next bottom-of-list scroll
	    		  // request another page.
	    		  loadingMore = false;

	    		  // With pageEnd 1 the scroll listener is removed. init(), run on each refresh,
	    		  // installs it again.
	    		  if (pageEnd == 1) {
	    			  listView.setOnScrollListener(null);
	    		  }
	    		  
				  // Stored in member data only when the page parsed without a JSONException.
				  App2Function.setMemberInt(context, "user_point", user_point);
		        } catch (JSONException e) {
		            e.printStackTrace();
	              layList.setVisibility(View.GONE);
	              layInfo.setVisibility(View.VISIBLE);
		        }
		    }
		            
            // Reached after the success-4 dialog and after parsing, so both paths release
            // refresh() and end the first-load dialog mode.
            flagIng = false;
			flagFirst = false;
	    }    
	}
    
    /**
     * Marks every room as read on the server and returns the raw reply, which onPostExecute uses
     * to tell a failed request from a refused one.
     */
    private class HttpReadAll extends AsyncTask<String, String, JSONObject> {
  	  	private int success;
        	  
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        // Shows the shared dialog only when no other task has one up, so two tasks at once
	        // share a single dialog.
	        if (progressDialog == null) {
	        	progressDialog = AppProgress2Dialog.show(context, true);
	        }
	    }

	    @SuppressWarnings("unchecked")
		@Override
	    protected JSONObject doInBackground(String... params) {
	    	HashMap sendData = new HashMap();
	        // 접속
		   	sendData.put("user_sno", App2Function.getMember(context, "user_sno"));
		   	sendData.put("user_uuid", App2Function.getMember(context, "user_uuid"));
		   	sendData.put("user_device", "A");
		   	sendData.put("user_app_code", "CM2");	     	
	        JSONObject	json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_read_all.php",sendData);
	        
            if(json != null){
                try {
	          	  // A missing "success" key leaves success at 0, which onPostExecute treats like
	          	  // any other non-1 reply.
	          	  success = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
	        return json;
	    }
	
	    @Override
	    protected void onPostExecute(JSONObject json) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The dialog is dismissed even when the fragment is gone; only the UI feedback is
            // skipped.
            if (!isAdded()) return;
	        	
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }
            
            // success 1 confirms with a toast, runs Get2Badge with the user's user_sno when logged
            // in and online, and reloads the list; any other value shows a generic error dialog.
            if (success == 1) {
                App2Function.JBToast(getActivity(), getResources().getString(R.string.str_real_all));
                if (App2Function.checkLogin(context) && (App2Function.jbIsOnline(getActivity()))) {
                  // 요청 정보 갯수 가져오기
                  new Get2Badge(context).execute(App2Function.getMember(context, "user_sno"));
                }
                // Ignored by refresh() if a list load is still running, so the rows shown may not
                // reflect the read state until the next reload.
                refresh();
            } else {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(R.string.str_error)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog,int which) {
                		return;
                	}
                }).show();
                return;
            }
	    }    
	}

    /**
     * Deletes the single room whose bang_sno arrives as params[0]; a refused reply shows the
     * server's own message.
     */
    private class HttpDeleteOne extends AsyncTask<String, String, JSONObject> {
  	  	private int success;
  	  	private String message;
          	  
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (progressDialog == null) {
	        	progressDialog = AppProgress2Dialog.show(context, true);
	        }
	    }

	    @SuppressWarnings("unchecked")
		@Override
	    protected JSONObject doInBackground(String... params) {
	    	HashMap sendData = new HashMap();
	        // 접속
		   	sendData.put("user_sno", App2Function.getMember(context, "user_sno"));
		   	sendData.put("user_uuid", App2Function.getMember(context, "user_uuid"));
		   	sendData.put("bang_sno", params[0]);
		   	sendData.put("user_device", "A");
		   	sendData.put("user_app_code", "CM2");	     
	        JSONObject	json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_delete.php",sendData);
	        
            if (json != null) {
                try {
	          	  success = json.getInt("success");
	          	  // A reply lacking "message" leaves it null, and the error dialog then shows no
	          	  // text.
	          	  message = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
	        return json;
	    }
	
	    @Override
	    protected void onPostExecute(JSONObject json) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!isAdded()) return;
	        	
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }
            
            // Same success handling as HttpReadAll, with the deletion toast.
            if (success == 1) {
                App2Function.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));
                if (App2Function.checkLogin(context) && (App2Function.jbIsOnline(getActivity()))) {
                  // 요청 정보 갯수 가져오기
                  new Get2Badge(context).execute(App2Function.getMember(context, "user_sno"));
                }
                refresh();
            } else {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog,int which) {
                		// 취소
                		return;
                	}
                }).show();
                return;
            }
	    }    
	}
    
    /**
     * Deletes all of the user's rooms; it sends no bang_sno, only the member identifiers and fixed
     * codes.
     */
    private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {
  	  	private int success;
  	  	private String message;
          	  
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        if (progressDialog == null) {
	            progressDialog = AppProgress2Dialog.show(context, true);
	        }
	    }

	    @SuppressWarnings("unchecked")
		@Override
	    protected JSONObject doInBackground(String... params) {
	    	HashMap sendData = new HashMap();
	        // 접속
		   	sendData.put("user_sno", App2Function.getMember(context, "user_sno"));
		   	sendData.put("user_uuid", App2Function.getMember(context, "user_uuid"));
		   	sendData.put("user_device", "A");
		   	sendData.put("user_app_code", "CM2");	     	
		   	JSONObject json = App2Http.httpRequest(App2Function.getServerUrl(context, "chat") + "/chat/bang_delete_all.php",sendData);
	        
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
	
	    @Override
	    protected void onPostExecute(JSONObject json) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!isAdded()) return;
	        	
            if (json == null) {
                App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
                return;
            }
            
            // success 1 reloads the list, which should now come back empty; other values show the
            // server's message.
            if (success == 1) {
                App2Function.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));
                if (App2Function.checkLogin(context) && (App2Function.jbIsOnline(getActivity()))) {
                  // 요청 정보 갯수 가져오기
                  new Get2Badge(context).execute(App2Function.getMember(context, "user_sno"));
                }
                refresh();
            } else {
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor) .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog,int which) {
                		// 취소
                		return;
                	}
                }).show();
                return;
            }
	    }    
	}
    
    /**
     * Renders talks; it keeps the same list reference that init() stores in the outer field, so
     * rows appended by HttpProcess appear after notifyDataSetChanged.
     */
    private class SaleListAdapter extends BaseAdapter {
          private Activity activity;
          private List<Bang2Item> talks;
    
          public SaleListAdapter(Activity activity, List<Bang2Item> talks) {
                this.activity = activity;
                this.talks = talks;
          }
    
          /**
           * Only delegates to BaseAdapter; HttpProcess calls it after each parsed page.
           */
          @Override
          public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
          }
    
          @Override
          public int getCount() {
                return talks.size();
          }
    
          @Override
          public Object getItem(int location) {
                return talks.get(location);
          }
    
          /**
           * Row ids are positions, so they change as soon as the list is reloaded or reordered.
           */
          @Override
          public long getItemId(int position) {
                return position;
          }

          /**
           * Caches the row's child views in the row's tag, so a recycled row skips the
           * findViewById lookups.
           */
          private class ViewHolder {
              TextView txtMemo, txtWdate, txtAge, txtName, txtNoread, txtFriend;
              ImageView imgProfile, imgOK;
          }  
          
          @SuppressLint({ "SimpleDateFormat", "InflateParams" }) @Override
          public View getView(int position, View convertView, ViewGroup parent){
        	// convertView is a recycled row or null; only a null one is inflated and given a new
        	// holder.
        	View v = convertView;
            ViewHolder holder;

            if (v == null) {
            	LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	// Inflated without a parent, so the root layout's own layout parameters are not
            	// applied.
            	v = vi.inflate(R.layout.row_bang, null);
            	
            	holder = new ViewHolder();
            	holder.txtMemo 	= (TextView) v.findViewById(R.id.txtMemo);
            	holder.txtWdate 	= (TextView) v.findViewById(R.id.txtWdate);
            	holder.txtAge 	= (TextView) v.findViewById(R.id.txtAge);
            	holder.txtName	= (TextView) v.findViewById(R.id.txtName);
            	holder.txtNoread = (TextView) v.findViewById(R.id.txtNoread);
            	holder.txtFriend= (TextView) v.findViewById(R.id.txtFriend);
            	holder.imgProfile = (ImageView) v.findViewById(R.id.imgProfile);           
            	holder.imgOK	= (ImageView) v.findViewById(R.id.imgOK);
            	v.setTag(holder);
            } else {
            	holder = (ViewHolder) v.getTag();
            }
            
            // Any exception while binding is printed and the row is still returned, keeping
            // whatever had been bound to it so far.
            try {
            	Bang2Item item = talks.get(position);
                
                // The memo is parsed as HTML only when it contains "<font"; other memos are shown
                // as literal text.
                if (item.getBangMemo().contains("<font") )        
                	holder.txtMemo.setText(Html.fromHtml(item.getBangMemo()));
            	else
                	holder.txtMemo.setText(item.getBangMemo());
            
                holder.txtWdate.setText(item.getBangUdate());
                            
                // With sex "F", age "25" and distance "3.2" the line is str_woman + "25" + str_se
                // + " 3.2Km"; an empty age leaves the line blank.
                if (!item.getUserAge().equals("")) {
                    if (item.getUserSex().equals("F")){
                    	holder.txtAge.setText(getString(R.string.str_woman) + item.getUserAge() + getString(R.string.str_se) + " " + item.getUserDistance() + "Km");
                    } else {
                    	holder.txtAge.setText(getString(R.string.str_man) + item.getUserAge() + getString(R.string.str_se) + " " +  item.getUserDistance()+ "Km");
                    }
                } else {
                    holder.txtAge.setText("");                
                }
                        
                // is_friend is rendered as HTML, so the server controls its markup.
                holder.txtFriend.setText(Html.fromHtml(item.getIsFriend()));
                // The unread count is shown only when above 0; otherwise the badge view is removed
                // from the layout.
                if (item.getNoread() > 0) {
                    holder.txtNoread.setText(Integer.toString(item.getNoread()));
                    holder.txtNoread.setVisibility(View.VISIBLE);
                } else {
                    holder.txtNoread.setVisibility(View.GONE);                
                }
                holder.txtNoread.setTag(item);

                if (item.getUserSex().equals("F")) {
                    // The name is wrapped in bold font markup whose color attribute holds the
                    // color resource's int value written in decimal.
                    holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman_text) +"'><b>" + item.getUserName() + "</b></font>"));                	
                } else {
                    holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man_text) +"'><b>" + item.getUserName() + "</b></font>"));
                }
                // thum 이미지 표시
                if (!item.getUserThum().equals("")) {
                    // Scaled to 200x200 with center crop before the border transformation, so
                    // every profile image reaches the view at the same size.
                    Picasso.with(getActivity())
                	.load(item.getUserThum()) 
                	.resize(200, 200)
                	.centerCrop()
                	.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
                	.into(holder.imgProfile);                	        		
                	holder.imgProfile.setVisibility(View.VISIBLE);
                } else {
                	if (item.getUserSex().equals("F")) {
                		Picasso.with(getActivity())
                		.load(App2Function.getServerUrl(context, "image") + "/files/woman5.png") 
                		.resize(200, 200)
                		.centerCrop()
                		.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
                		.into(holder.imgProfile);
                	} else if (item.getUserSex().equals("M")) {
                		Picasso.with(getActivity())
                		.load(App2Function.getServerUrl(context, "image") + "/files/man5.png") 
                		.resize(200, 200)
                		.centerCrop()
                		.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
                		.into(holder.imgProfile);                	        		
                	} else {
                		Picasso.with(getActivity())
                		.load(App2Function.getServerUrl(context, "image") + "/files/who.png") 
                		.resize(200, 200)
                		.centerCrop()
                		.transform(new BitmapBorder2Trans(1, 14, Color.parseColor("#999999")))
                		.into(holder.imgProfile);
                	}
                }
                // The item is stored on the image view as well, so code holding the view can reach
                // its row.
                holder.imgProfile.setTag(item);
                
                // A positive bang_ispay shows the icon_consul image; otherwise blank_dot replaces
                // it, so a recycled row never keeps the previous room's icon.
                if (item.getBangIspay() > 0) {
                	holder.imgOK.setImageResource(R.drawable.icon_consul);
                } else {
                	holder.imgOK.setImageResource(R.drawable.blank_dot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                  
            return v;
          }
    }
    
}

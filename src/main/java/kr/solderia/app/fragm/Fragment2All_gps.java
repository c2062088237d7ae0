/*
 * Hosts a list screen that swaps in a child list fragment based on a top distance tab and a bottom
 * filter tab, and passes the chosen filters to the child as arguments. Building the view wires up
 * the tabs, the search bar and a grid/list toggle saved in shared preferences. It then sends the
 * device location and fetches a notice in background tasks, and each resume schedules an ad banner
 * fetch one second later. A click stores a tab index, fragmentReplace checks the search keyword,
 * and getFragment updates the shared filters and tab highlights before building the child. The
 * static search fields let viewSearch toggle the bar without an instance.
 */
package kr.solderia.app.fragm;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.activi.Web2Contents;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.App2Log;
import kr.solderia.app.tool.Gps2Info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the click listener for every top and bottom tab button, and onClick tells them
 * apart by view id.
 */
public class Fragment2All_gps extends Fragment implements OnClickListener{
	public Context context;
	public FragmentActivity activity;
	
	/**
	 * Queried once per created view, then reduced to the user_lat and user_lng strings that
	 * HttpGPS sends.
	 */
	private Gps2Info gps;
	private double latitude;
	private double longitude;

	private ImageButton imgView;
	/**
	 * Static, so viewSearch works on the bar of whichever view was created last, and it needs
	 * onCreateView to have assigned it first.
	 */
	static public LinearLayout laySearch;
	static public EditText edtKeyword;
	private Button btnSearch;
	
	/**
	 * Top-tab indexes 0 to 4, each mapped by getFragment to a distance filter.
	 */
	public final int FRAGMENT_0 = 0;
	public final int FRAGMENT_1 = 1;
	public final int FRAGMENT_2 = 2;
	public final int FRAGMENT_3 = 3;
	public final int FRAGMENT_4 = 4;
	private Button bt_fragment_0;
	private Button bt_fragment_1;
	private Button bt_fragment_2;
	private Button bt_fragment_3;
	private Button bt_fragment_4;
	private Button bt_fragment_99;

	/**
	 * Bottom-tab indexes start at 10 so they never collide with the top ones, since both kinds are
	 * stored in the same mCurrentFragmentIndex.
	 */
	public final int FRAGBOT_0 = 10;
	public final int FRAGBOT_1 = 11;
	public final int FRAGBOT_2 = 12;
	public final int FRAGBOT_3 = 13;
	private Button bt_bottom_0;
	private Button bt_bottom_1;
	private Button bt_bottom_2;
	private Button bt_bottom_3;
	
	//공지사항 변수
	private LinearLayout layNotice;
	private TextView txtNotice;
	/**
	 * The notice fields are written by HttpNotice on its background thread and read in its
	 * onPostExecute.
	 */
	private String message;
	private String backColor;
	private String linkUrl;
	/**
	 * Stays null until a notice response parses this far, and a null value keeps the notice
	 * hidden.
	 */
	private Boolean viewOk;
	private String title;
	private int success;
	
	/**
	 * "Y" selects the thumbnail grid child and any other value selects the plain list.
	 */
	public String view_grid = "";
	/**
	 * Holds either a top or a bottom constant, so the search button and the view toggle rebuild
	 * whichever tab was clicked last.
	 */
	public int mCurrentFragmentIndex;
	   
    //광고변수
    private String adPage = "talk";
    /**
     * Set to the string form of the coordinates, for example "0.0" when no location fix was
     * available.
     */
    private String user_lat = "";
    private String user_lng = "";
    private LinearLayout layAD;
	private ImageView imgAD;
    private String ad_url;
	//타이머 변수 ---------------------------------
	private Timer timer;
	private TimerTask myTask;	
	//-----------------------------------------------
	
	public static Boolean searchFlag = false;
    /**
     * The distance and userpop filters are passed to the child fragment. distance is "", "100",
     * "20", "5" or "me", and userpop is "", "M", "F" or "pop".
     */
    private String distance;
    private String userpop;
    /**
     * Shared between HttpNotice's two phases, where null means the request returned nothing.
     */
    private JSONObject json = null;
	
	/**
	 * Hides the bar at once, but shows it with a 500 ms fade from fully transparent to opaque.
	 */
	public static void viewSearch(){
		if (searchFlag) {
			laySearch.setVisibility(View.GONE);
			searchFlag = false;
		}else{
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(500);
			laySearch.setVisibility(View.VISIBLE);
			laySearch.setAnimation(anim);
			searchFlag = true;
		}
	}
	
    @Override
    public void onResume() {
	    	super.onResume();
	    	// Matches the flag to the bar, which stays as it was while the screen was away.
	    	searchFlag = laySearch.getVisibility() == View.VISIBLE;
	    	
			// The task fires once, 1000 ms after each resume, and requests a banner only when the
			// device is online.
			myTask = new TimerTask() {
	            public void run() {
            		if(App2Function.jbIsOnline(getActivity())) new ADloader().execute();
	        	}
	        };
	        // A new Timer is needed on every resume because the one cancelled in onPause can no
	        // longer schedule tasks.
	        timer = new Timer();
	        timer.schedule(myTask, 1000);
    }
    @Override
    public void onPause() {
        // Cancelling drops the banner fetch if the one second has not yet passed.
        if(timer !=null){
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
    	context = getActivity();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all, container, false);
        activity = getActivity();
        context = getActivity();

        // searchFlag is static, so it and both filters are reset for each new view before the
        // first child is built.
        searchFlag = false;
        distance = "";
        userpop = "";
        
        layNotice = (LinearLayout) view.findViewById(R.id.layNotice);
	    txtNotice = (TextView) view.findViewById(R.id.txtNotice);

        laySearch = (LinearLayout)view.findViewById(R.id.laySearch);
	    edtKeyword = (EditText)view.findViewById(R.id.edtKeyword); 
	    edtKeyword.setText("");
        btnSearch = (Button) view.findViewById(R.id.btnSearch);
        // Rebuilds the current tab, so fragmentReplace first applies its keyword length check.
        btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	fragmentReplace(mCurrentFragmentIndex);
			}
		});

	    imgView = (ImageButton) view.findViewById(R.id.imgView);
	    // Flips view_grid between "Y" and "", updates the icon, and saves the choice synchronously
	    // with commit. It then rebuilds the current tab so the child switches between the list and
	    // the thumbnail class.
	    imgView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(view_grid.equals("Y")) view_grid = "";
				else view_grid = "Y";
			    UIupdate();
				
				// 설정값 저장
				SharedPreferences setting = getActivity().getSharedPreferences("chat_order", Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
	            editor.putString("view_grid", view_grid);
	            editor.commit();
							
		    	fragmentReplace(mCurrentFragmentIndex);
			}
		});	
		
		//설정값 읽어오기 
		SharedPreferences pref = getActivity().getSharedPreferences("chat_order", Activity.MODE_PRIVATE);
	    // Read before UIupdate so the icon matches the saved layout from the start.
	    view_grid = pref.getString("view_grid", ""); 

		UIupdate();

		//상단메뉴 설정
		bt_fragment_0 = (Button) view.findViewById(R.id.tab0);
		bt_fragment_0.setOnClickListener(this);
		bt_fragment_1 = (Button) view.findViewById(R.id.tab1);
		bt_fragment_1.setOnClickListener(this);
		bt_fragment_2 = (Button) view.findViewById(R.id.tab2);
		bt_fragment_2.setOnClickListener(this);
		bt_fragment_3 = (Button) view.findViewById(R.id.tab3);
		bt_fragment_3.setOnClickListener(this);
		bt_fragment_4 = (Button) view.findViewById(R.id.tab4);
		bt_fragment_4.setOnClickListener(this);
		bt_fragment_99 = (Button) view.findViewById(R.id.tab99);
		bt_fragment_99.setOnClickListener(this);

		//하단메뉴 설정
		bt_bottom_0 = (Button) view.findViewById(R.id.bot0);
		bt_bottom_0.setOnClickListener(this);
		bt_bottom_1 = (Button) view.findViewById(R.id.bot1);
		bt_bottom_1.setOnClickListener(this);
		bt_bottom_2 = (Button) view.findViewById(R.id.bot2);
		bt_bottom_2.setOnClickListener(this);
		bt_bottom_3 = (Button) view.findViewById(R.id.bot3);
		bt_bottom_3.setOnClickListener(this);

		//최초설정
		bt_bottom_0.setSelected(true);
		mCurrentFragmentIndex = FRAGMENT_0;
		fragmentReplace(mCurrentFragmentIndex);

	    //gps
	    gps = new Gps2Info(getActivity());
	    // Without a fix both coordinates become 0, which is sent to the server as "0.0".
	    if(gps.isGetLocation()){
	    	latitude = gps.getLatitude(); 
	    	longitude = gps.getLongitude(); 
	    }else{
	    	latitude = 0;
	    	longitude = 0;
	    }
	
	    user_lat = String.valueOf(latitude);
	    user_lng = String.valueOf(longitude);
	    // The location upload runs only when online, and its reply changes nothing on screen.
	    if(App2Function.jbIsOnline(getActivity())) new HttpGPS().execute();

	    // 공지사항
 		if(App2Function.jbIsOnline(getActivity())) new HttpNotice().execute();
        
        //광고배너
        layAD = (LinearLayout) view.findViewById(R.id.layAD);
        // The banner views are in place before the first onResume, which follows onCreateView, so
        // ADloader finds them set.
        imgAD = (ImageView) view.findViewById(R.id.imgAD);
		return view;
	}
	
	/**
	 * Shows the icon for the current layout, and is called again whenever view_grid changes.
	 */
	private void UIupdate() {
		if (view_grid.equals("Y")) {
			imgView.setImageResource(R.drawable.view_grid);
		}else {
			imgView.setImageResource(R.drawable.view_list);
		}
	}
	
	   //프라그먼트 전환 ==============================
	public void fragmentReplace(int reqNewFragmentIndex) {

		// An empty keyword is allowed, but a one-character one is refused. For example, " a "
		// trims to "a" with length 1, so a dialog asks for at least two characters and no fragment
		// is replaced.
		String keyword = edtKeyword.getText().toString().trim();
		if(!keyword.equals("") && keyword.length() < 2){
		    new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
		    .setTitle(R.string.infor)
		    .setMessage("검색어는 최소 2글자 이상 입력하셔야 합니다.")
		    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	edtKeyword.requestFocus();
		        }
		    })
		    .show();
			return;
		}
		
	    // getFragment changes the filters and tab highlights as a side effect before the child is
	    // created.
	    Fragment newFragment = getFragment(reqNewFragmentIndex);

	    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    // The tag carries the index, so bottom tab 2 (index 12) is tagged "tName55512".
	    ft.replace(R.id.ll_fragment333, newFragment,"tName555" +Integer.toString(reqNewFragmentIndex));
	    // Allowing state loss lets a tab click go through even after the activity's state is
	    // saved, but such a change is not restored later.
	    ft.commitAllowingStateLoss();
	    
	}

	   //프라그먼트 추출 ==============================
	   private Fragment getFragment(int idx) {
	      Fragment newFragment;

	      // Top cases set only distance and bottom cases set only userpop, so the filters combine.
	      // Tab2 followed by bot1 gives index 12 with distance still "20" and userpop "M".
	      switch (idx) {
	         case FRAGMENT_0:
	 	        distance = "";
	            bt_fragment_0.setSelected(true);
	            bt_fragment_1.setSelected(false);
	            bt_fragment_2.setSelected(false);
	            bt_fragment_3.setSelected(false);
	            bt_fragment_4.setSelected(false);
	            break;
	         case FRAGMENT_1:
	 	        distance = "100";
	            bt_fragment_0.setSelected(false);
	            bt_fragment_1.setSelected(true);
	            bt_fragment_2.setSelected(false);
	            bt_fragment_3.setSelected(false);
	            bt_fragment_4.setSelected(false);
	            break;
	         case FRAGMENT_2:
	 	        distance = "20";
	            bt_fragment_0.setSelected(false);
	            bt_fragment_1.setSelected(false);
	            bt_fragment_2.setSelected(true);
	            bt_fragment_3.setSelected(false);
	            bt_fragment_4.setSelected(false);
	            break;
	         case FRAGMENT_3:
	 	        distance = "5";
	            bt_fragment_0.setSelected(false);
	            bt_fragment_1.setSelected(false);
	            bt_fragment_2.setSelected(false);
	            bt_fragment_3.setSelected(true);
	            bt_fragment_4.setSelected(false);
	            break;
	         // This tab also clears userpop and forces the list layout, with the first bottom tab
	         // highlighted. The grid preference is not saved here, so the stored layout returns on
	         // the next view.
	         case FRAGMENT_4:
	 	        distance = "me";
 	        	userpop = "";
	        	view_grid = "";
	    	    UIupdate();
	            bt_fragment_0.setSelected(false);
	            bt_fragment_1.setSelected(false);
	            bt_fragment_2.setSelected(false);
	            bt_fragment_3.setSelected(false);
	            bt_fragment_4.setSelected(true);
	            bt_bottom_0.setSelected(true);
	            bt_bottom_1.setSelected(false);
	            bt_bottom_2.setSelected(false);
	            bt_bottom_3.setSelected(false);
	            break;
	            
	         case FRAGBOT_0:
	 	        userpop = "";
	            bt_bottom_0.setSelected(true);
	            bt_bottom_1.setSelected(false);
	            bt_bottom_2.setSelected(false);
	            bt_bottom_3.setSelected(false);
	            break;
	         case FRAGBOT_1:
	 	        userpop = "M";
	            bt_bottom_0.setSelected(false);
	            bt_bottom_1.setSelected(true);
	            bt_bottom_2.setSelected(false);
	            bt_bottom_3.setSelected(false);
	            break;
	         case FRAGBOT_2:
	 	        userpop = "F";
	            bt_bottom_0.setSelected(false);
	            bt_bottom_1.setSelected(false);
	            bt_bottom_2.setSelected(true);
	            bt_bottom_3.setSelected(false);
	            break;
	         case FRAGBOT_3:
	 	        userpop = "pop";
	            bt_bottom_0.setSelected(false);
	            bt_bottom_1.setSelected(false);
	            bt_bottom_2.setSelected(false);
	            bt_bottom_3.setSelected(true);
	            break;
	            
	         // An unknown index leaves both filters unchanged and only logs.
	         default:
	        	 App2Log.d("Unhandle case");
	            break;
	      }
	      // The class is chosen after the switch because FRAGMENT_4 may have just cleared
	      // view_grid.
	      if(view_grid.equals("Y")){
	    	  newFragment = new Fragment2AllListThum();
	      }else{
	    	  newFragment = new Fragment2AllList();
	      }
	      
          //Fragment로 파라미터 넘길 때 ...
          //Bundle의 인스턴스 생성
        Bundle bundle = new Bundle();
          //번들에 넘길 값 저장
        bundle.putString("distance", distance);
        bundle.putString("userpop", userpop);
        
        newFragment.setArguments(bundle);
	      
	      return newFragment;
	   }


	   //버튼 클릭이벤트 ==============================
	   public void onClick(View v) {
	      // Each tab stores its index before replacing, while tab99 opens the writing screen and
	      // leaves the current index as it was.
	      switch (v.getId()) {
	         case R.id.tab0:
	           mCurrentFragmentIndex = FRAGMENT_0;
	           fragmentReplace(mCurrentFragmentIndex);
	           break;
	         case R.id.tab1:
	           mCurrentFragmentIndex = FRAGMENT_1;
	           fragmentReplace(mCurrentFragmentIndex);
	           break;
	         case R.id.tab2:
	           mCurrentFragmentIndex = FRAGMENT_2;
	           fragmentReplace(mCurrentFragmentIndex);
	           break;
	         case R.id.tab3:
	           mCurrentFragmentIndex = FRAGMENT_3;
	           fragmentReplace(mCurrentFragmentIndex);
	           break;
	         case R.id.tab4:
	           mCurrentFragmentIndex = FRAGMENT_4;
	           fragmentReplace(mCurrentFragmentIndex);
	           break;

	         case R.id.bot0:
	          mCurrentFragmentIndex = FRAGBOT_0;
	          fragmentReplace(mCurrentFragmentIndex);
	          break;
	         case R.id.bot1:
	          mCurrentFragmentIndex = FRAGBOT_1;
	          fragmentReplace(mCurrentFragmentIndex);
	          break;
	         case R.id.bot2:
	          mCurrentFragmentIndex = FRAGBOT_2;
	          fragmentReplace(mCurrentFragmentIndex);
	          break;
	         case R.id.bot3:
	          mCurrentFragmentIndex = FRAGBOT_3;
	          fragmentReplace(mCurrentFragmentIndex);
	          break;	          
	            
		     case R.id.tab99:
		    	startActivity(new Intent(getActivity(), TalkWrite2Multi.class));
		       break;
	      }
	   }
	   //=============================================
	   
	   
	    //광고 AsyncTask
		private class ADloader extends AsyncTask<String, String, JSONObject>{
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
	
		   }	   
			@Override
		    protected JSONObject doInBackground(String... args) {
	    		HashMap<String, String> params = new HashMap<String, String>();
		        params.put("user_sno", App2Function.getMember(context,"user_sno"));
		        params.put("user_uuid", App2Function.getMember(context,"user_uuid"));
		        params.put("user_sex", App2Function.getMember(context,"user_sex"));

		        params.put("ad_page", adPage);
		        params.put("user_device", "A");
		        params.put("user_app_code", "CM2");

		        String requestUrl = App2Function.getServerUrl(context, "app1") + "/chat/ad_banner.php";
		        return App2Http.httpRequest(requestUrl, params);
	 	    }
		    @Override
		       protected void onPostExecute(JSONObject json) {
		     // The reply can arrive after the fragment is detached, and this guard stops it from
		     // touching the views or starting activities then.
		     if (!isAdded()) return;
		     if (json != null) {
				  try {
				    // An empty image leaves the banner untouched, and a missing key throws
				    // JSONException, which is swallowed so no banner is shown.
				    String ad_image = json.getString("ad_image");
					  if(!ad_image.equals("")){
						  ad_url = json.getString("ad_url");
						  String ad_backcolor = json.getString("ad_backcolor");
				          layAD.setBackgroundColor(Color.parseColor(ad_backcolor));//배경색변환
					      Glide.with(context).load(ad_image).into(imgAD);
					      
					      layAD.setOnClickListener(new OnClickListener() {
					          @Override
					          public void onClick(View view) {   
					        	  if(!ad_url.contains("market://") && !ad_url.contains("http://") && !ad_url.contains("https://")){
					        		  try{
					        			  Class<?> dest = Class.forName(ad_url);
									      Intent aIntent = new Intent(context, dest);
									      startActivity(aIntent);
					        		  } catch(Exception e){e.printStackTrace();}
				                  }else{
					              	  // The member number joins the query the URL may already have.
					              	  String url = ad_url + (ad_url.contains("?") ? "&" : "?") + "usno=" + App2Function.getMember(context,"user_sno");
					                  Intent ad_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					                  context.startActivity(ad_intent);
					        	  }
					          }
					      });
					  }
				    } catch (JSONException e) {}
			     }
			   }
		   }
		
		/**
		 * The background step parses the reply into the notice fields and returns null.
		 * onPostExecute then reads the shared json field and those fields instead of a result.
		 */
		private class HttpNotice extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(String... params) {
				HashMap<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("user_sno", App2Function.getMember(context,"user_sno"));
				valuePairs.put("user_uuid", App2Function.getMember(context,"user_uuid"));
				valuePairs.put("user_sex", App2Function.getMember(context,"user_sex"));
				valuePairs.put("user_device", "A");
				valuePairs.put("user_app_code", "CM2");
						      
				String requestUrl = App2Function.getServerUrl(context, "app1") + "/chat/talk_notice2.php";
				json = App2Http.httpRequest(requestUrl, valuePairs);
			     if (json != null) {
			            try {
			                // Parsing stops at the first missing key, so fields after it keep
			                // their earlier values, which are null before any successful load.
			                success = json.getInt("success");
			                message = json.getString("message");
			                backColor = json.getString("backColor");
			                linkUrl = json.getString("linkUrl");
			                viewOk = json.getBoolean("viewOk");
			                title = json.getString("title");
			            } catch (JSONException e) {e.printStackTrace();}
			     }
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				if (!isAdded()) return;
				//json이 없을 경우 인터넷 불안정 알림하고 종료
			    if(json == null){
			    	App2Function.Toast(getActivity(), getString(R.string.internet_nogood));
			    	return;
			    }
			    
			    // Boolean.TRUE.equals treats a viewOk that never parsed (null) the same as false.
			    if(Boolean.TRUE.equals(viewOk)){
					layNotice.setVisibility(View.VISIBLE);
					layNotice.setBackgroundColor(Color.parseColor(backColor));
					txtNotice.setText(Html.fromHtml(message));
					// The notice becomes clickable only when it has a link, and the click is
					// routed by the link's form.
					if(!linkUrl.equals("")) {
						layNotice.setOnClickListener(new OnClickListener() {
					          @Override
					          public void onClick(View view) {	
						        	  if(!linkUrl.contains("http://") && !linkUrl.contains("https://")){
						              	  if(linkUrl.contains("market://")){
						              		  Intent intent = new Intent(Intent.ACTION_VIEW); 
						              		  intent.setData(Uri.parse(linkUrl)); 
						              		  startActivity(intent); 
						              	  }else{
						        			  try{
						    					  Class<?> dest = Class.forName(linkUrl);
								                  Intent m_intent = new Intent (context, dest);
								                  startActivity (m_intent);						        				  
						        			  } catch(Exception e){e.printStackTrace();}
						                  }
						        	  }else{
						        		  Intent m_intent = new Intent(getActivity(), Web2Contents.class);
						        		  m_intent.putExtra("goTitle", title);
						        		  m_intent.putExtra("goUrl",linkUrl);	
						        		  startActivity(m_intent);
						        	  }
					          }
					      });
					}
			    }
			}
		}
		
		/**
		 * Posts the coordinate strings and member ids to gps_update on the "app3" server, and does
		 * nothing after the reply.
		 */
		private class HttpGPS extends AsyncTask<String, String, String> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(String... params) {
				HashMap<String, String> valuePairs = new HashMap<String, String>();
				valuePairs.put("user_lat", user_lat);
				valuePairs.put("user_lng", user_lng);
				valuePairs.put("user_uuid", App2Function.getMember(context,"user_uuid"));
				valuePairs.put("user_sno", App2Function.getMember(context,"user_sno"));
				valuePairs.put("user_device", "A");
				valuePairs.put("user_app_code", "CM2");
						      
				String requestUrl = App2Function.getServerUrl(context, "app3") + "/chat/gps_update.php";
				JSONObject json = App2Http.httpRequest(requestUrl, valuePairs);
			     if (json != null) {
			            try {
			                // The success value is read and discarded, so only a missing or
			                // mistyped key shows up, as a printed stack trace.
			                json.getInt("success");
			            } catch (JSONException e) {e.printStackTrace();}
			     }
				return null;
			}
			@SuppressLint("NewApi")
			@Override
			protected void onPostExecute(String result) {
			}
		}

}

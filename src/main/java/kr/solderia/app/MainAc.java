/*
 * Runs the app's main screen: a five-tab bar whose clicks swap fragments into one container,
 * header icons that open Profile2Ac, Coin2Buy and Chat2Group, a search icon, and handling of push
 * and event extras from the launching intent. onCreate must run first, because it fills the static
 * context, activity and view fields that the static methods fragmentReplace, getFragment,
 * buttonUpdate, mainFinish and updateMainBadge read. A tab click goes from onClick to
 * fragmentReplace to getFragment, which restyles the tabs and sets searchButton; buttonUpdate then
 * shows or hides the search icon. Other classes change the search icon's behaviour through
 * buttonAble.
 */
package kr.solderia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import kr.solderia.app.activi.Base2Ac;
import kr.solderia.app.activi.Chat2Group;
import kr.solderia.app.activi.Coin2Buy;
import kr.solderia.app.activi.Event2Popup;
import kr.solderia.app.activi.Notice2Web;
import kr.solderia.app.activi.Profile2Ac;
import kr.solderia.app.activi.TalkWrite2Multi;
import kr.solderia.app.fragm.Fragment2All;
import kr.solderia.app.fragm.Fragment2BangList;
import kr.solderia.app.fragm.Fragment2More;
import kr.solderia.app.fragm.Fragment2User;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.Badge2View;
import kr.solderia.app.tool.Get2Badge;

public class MainAc extends Base2Ac implements OnClickListener {
	// activity
	public static Context context;
	/**
	 * Set to this activity in onCreate; the static methods below use it without a null check, so
	 * they work only after onCreate has run.
	 */
	public static FragmentActivity activity;
	/**
	 * Same instance as activity; mainFinish calls finish on it.
	 */
	public static android.app.Activity fa;

	// state
	public static boolean active = false;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean focused = false;
	/**
	 * Cleared on each onResume; nothing in this class sets it true.
	 */
	public static boolean another = false;

	/**
	 * Computed once in onCreate from App2Function.checkLogin. The header click handlers read it at
	 * click time, so a login made later is seen only after onCreate runs again.
	 */
	public static Boolean flagLogin = false;
	// button
	public static ImageView img_fragment_0, img_fragment_1, img_fragment_2, img_fragment_3, img_fragment_4;
	private static LinearLayout bt_fragment_0, bt_fragment_1, bt_fragment_2, bt_fragment_3, bt_fragment_4;

	/**
	 * Search mode chosen in getFragment: "all" for tab 0, "user" for tab 1, and empty for tabs 2
	 * to 4, which hides the search icon.
	 */
	private static String searchButton = "";
	/**
	 * Empty means search is allowed; any other text is shown in a dialog instead of searching. It
	 * is reset to empty in onCreate and set through buttonAble.
	 */
	private static String searchAble;
	
	// finish
	public static void mainFinish() {
		fa.finish();
	}

	// update
	public static Badge2View bag;
	public static Badge2View bagFriend;

	public static void updateMainBadge(int count) {
		// Uses the static context, so this needs onCreate to have run.
		App2Function.updateIconBadge(context, count);
	}

	// state
	@Override
	protected void onPause() {
		super.onPause();
		focused = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		focused = true;
		another = false;
		// Get2Badge runs only for a logged-in user who is online, and it is given the stored
		// user_sno member value.
		if (App2Function.checkLogin(getApplicationContext())) {
			if (App2Function.jbIsOnline(this)) {
				new Get2Badge(context).execute(App2Function.getMember(getApplicationContext(), "user_sno"));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs with active = true in onCreate.
		active = false;
		super.onDestroy();
	}

	// kill
	private static long back_pressed;

	/**
	 * Exits only on a second press within 2000 ms. For example, a press at t=10000 shows the
	 * info_kill toast, and a press at t=11500 passes 10000+2000 > 11500, so super.onBackPressed
	 * runs.
	 */
	public void onBackPressed() {
		if (back_pressed + 2000 > System.currentTimeMillis())
			super.onBackPressed();
		else
			Toast.makeText(getBaseContext(), R.string.info_kill, Toast.LENGTH_SHORT).show();
		// Updated on every press, so the window restarts from the latest press: presses at 0 ms
		// and 3000 ms both show the toast.
		back_pressed = System.currentTimeMillis();
	}

	// image
	static int mCurrentFragmentIndex;
	public static ImageView imgSearch;

	/**
	 * Tab indexes used by getFragment and onClick; FRAGMENT_0 to FRAGMENT_4 match tab_0 to tab_4.
	 */
	public static final int FRAGMENT_0 = 0;
	public static final int FRAGMENT_1 = 1;
	public static final int FRAGMENT_2 = 2;
	public static final int FRAGMENT_3 = 3;
	public static final int FRAGMENT_4 = 4;
	public static final int FRAGMENT_5 = 5;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// activity
		fa = this;
		activity = this;
		context = this;

		// state
		active = true;

		// Cleared so that search starts out allowed each time the activity is created.
		searchAble = "";

		if (App2Function.checkLogin(context)) {
			flagLogin = true;
		} else {
			flagLogin = false;
		}

		ImageView imgProfile = (ImageView) this.findViewById(R.id.imgProfile);
		// The profile, point and group icons follow one pattern: open their screen when logged in,
		// otherwise show the info_join dialog, whose confirm button only closes it.
		imgProfile.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flagLogin) {
					Intent intent = new Intent(context, Profile2Ac.class);
					intent.putExtra("view_user", "");
					context.startActivity(intent);
				} else {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_join)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
					
			}
		});

		ImageView imgPoint = (ImageView) this.findViewById(R.id.imgPoint);
		imgPoint.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flagLogin) {
					Intent intent = new Intent(context, Coin2Buy.class);
					context.startActivity(intent);
				} else {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_join)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
					
			}
		});

		ImageView imgGroup = (ImageView) this.findViewById(R.id.imgGroup);
		imgGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flagLogin) {
					Intent intent = new Intent(context, Chat2Group.class);
					context.startActivity(intent);
				} else {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(R.string.info_join)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
					
			}
		});

		imgSearch = (ImageView) this.findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When searchAble is empty, the click is passed to the current fragment's
				// viewSearch according to searchButton; otherwise searchAble is shown as the
				// dialog message.
				if (searchAble.equals("")) {
					if (searchButton.equals("all"))
						Fragment2All.viewSearch();
					else if (searchButton.equals("user"))
						Fragment2User.viewSearch();
					else
						imgSearch.setVisibility(View.GONE);	
				}else {
					new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(searchAble)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
				}
				
			
			}
		});

		img_fragment_0 = (ImageView) findViewById(R.id.img_0);
		img_fragment_1 = (ImageView) findViewById(R.id.img_1);
		img_fragment_2 = (ImageView) findViewById(R.id.img_2);
		img_fragment_3 = (ImageView) findViewById(R.id.img_3);
		img_fragment_4 = (ImageView) findViewById(R.id.img_4);

		bt_fragment_0 = (LinearLayout) findViewById(R.id.tab_0);
		bt_fragment_0.setOnClickListener(this);

		bt_fragment_1 = (LinearLayout) findViewById(R.id.tab_1);
		bt_fragment_1.setOnClickListener(this);

		bt_fragment_2 = (LinearLayout) findViewById(R.id.tab_2);
		bt_fragment_2.setOnClickListener(this);

		bt_fragment_3 = (LinearLayout) findViewById(R.id.tab_3);
		bt_fragment_3.setOnClickListener(this);

		bt_fragment_4 = (LinearLayout) findViewById(R.id.tab_4);
		bt_fragment_4.setOnClickListener(this);

		// push
		Intent i = getIntent();
		// Extras from the launching intent. The four strings become empty when absent, so the
		// equals checks below cannot hit null.
		ArrayList<String> eventSno = i.getStringArrayListExtra("event");
		String gcmGubun = i.getStringExtra("gcmGubun");
		String gcmMessage = i.getStringExtra("gcmMessage");
		String gcmSno = i.getStringExtra("gcmSno");
		String todayTalk = i.getStringExtra("today_talk");

		if (gcmGubun == null) {
			gcmGubun = "";
		}
		if (gcmMessage == null) {
			gcmMessage = "";
		}
		if (gcmSno == null) {
			gcmSno = "";
		}
		if (todayTalk == null) {
			todayTalk = "";
		}

		// event
		SharedPreferences prefEventSno = getSharedPreferences("chat_event", Activity.MODE_PRIVATE);

		// Opens one Event2Popup for each listed event id unless the preference "pref_event_<id>"
		// holds "Y". For example, an id of "7" is skipped when pref_event_7 is "Y".
		if (eventSno != null)
			for (int e = 0; e < eventSno.size(); e++) {
				if (!prefEventSno.getString("pref_event_" + eventSno.get(e), "").equals("Y")) {
					Intent event_intent = new Intent(context, Event2Popup.class);
					event_intent.putExtra("eventSno", eventSno.get(e));
					startActivity(event_intent);
				}
			}

		// Tab 0 is shown on every creation, before any of the screens below are started.
		mCurrentFragmentIndex = 0;
		fragmentReplace(mCurrentFragmentIndex);

		// When not logged in, Profile2Ac is opened on top of the main screen.
		if (!flagLogin) {
			Intent intent = new Intent(MainAc.this, Profile2Ac.class);
			startActivity(intent);
		}

		// bundle
		if (gcmGubun.equals("notice")) {
			// gcmGubun picks the push action. "notice" opens Notice2Web with gcmSno as wr_id;
			// "event" opens Event2Popup with eventPush 1; "main" shows gcmMessage in a dialog that
			// back presses and outside touches cannot cancel. Any other value does nothing.
			Intent intent = new Intent(MainAc.this, Notice2Web.class);
			intent.putExtra("wr_id", gcmSno);
			intent.putExtra("bo_table", "notice");
			startActivity(intent);
		} else if (gcmGubun.equals("event")) {
			Intent event_intent = new Intent(context, Event2Popup.class);
			event_intent.putExtra("eventSno", gcmSno);
			event_intent.putExtra("eventPush", 1);
			startActivity(event_intent);
		} else if (gcmGubun.equals("main")) {
			new AlertDialog.Builder(MainAc.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.infor).setMessage(gcmMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).show();
		}

		// badge
		bag = new Badge2View(this, img_fragment_3);
		// The badge is attached to img_fragment_3, the tab 3 icon, at its top-right corner.
		bag.setBadgePosition(Badge2View.POSITION_TOP_RIGHT);

		// talk
		SharedPreferences chatTalk = getSharedPreferences("chat_today_talk", Activity.MODE_PRIVATE);
		String strPref = chatTalk.getString("today_talk", "");

		// Prompts only when the extra is non-empty and differs from the stored value. For example,
		// stored "A" with extra "B" prompts and stores "B"; a later launch with "B" does not
		// prompt.
		if (!(todayTalk.equals("")) && !(strPref.equals(todayTalk))) {
			SharedPreferences prefTodayTalk = getSharedPreferences("chat_today_talk", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editorToday = prefTodayTalk.edit();
			editorToday.putString("today_talk", todayTalk);
			// The value is saved before the prompt is shown, so the same talk never prompts twice,
			// even if the dialog is dismissed.
			editorToday.commit();
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainAc.this, AlertDialog.THEME_HOLO_LIGHT);
					alertDialog.setTitle(R.string.infor).setMessage(R.string.pltalk).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MainAc.this, TalkWrite2Multi.class);
							startActivity(intent);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					alertDialog.show();
				}
			};
			// The prompt appears 1000 ms later; confirm opens TalkWrite2Multi, and cancel only
			// closes it.
			handler.postDelayed(r, 1000);
		}

	}

	public static void fragmentReplace(int reqNewFragmentIndex) {

		// getFragment also restyles the tabs and the search icon as a side effect, before the
		// transaction starts.
		Fragment newFragment = getFragment(reqNewFragmentIndex);

		// replace fragment
		final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

		// Replaces whatever is in ll_fragment and tags the new fragment "tName" plus the index,
		// for example "tName3" for tab 3. The commit after it still goes through when the activity
		// state has already been saved.
		transaction.replace(R.id.ll_fragment, newFragment, "tName" + Integer.toString(reqNewFragmentIndex));

		// Commit the transaction
		transaction.commitAllowingStateLoss();

	}

	/**
	 * Builds a new fragment for idx on each call and updates the tab bar to match. An idx outside
	 * 0 to 4 returns null, dims every tab and leaves searchButton unchanged.
	 */
	private static Fragment getFragment(int idx) {

		Fragment newFragment = null;

		// First resets all five tabs to their default icon, alpha 100 and a white background, so
		// only the selected tab ends up highlighted.
		img_fragment_0.setImageResource(R.drawable.main_menu1);
		img_fragment_1.setImageResource(R.drawable.main_menu2);
		img_fragment_2.setImageResource(R.drawable.main_menu4);
		img_fragment_3.setImageResource(R.drawable.main_menu3);
		img_fragment_4.setImageResource(R.drawable.main_menu5);

		img_fragment_0.setAlpha(100);
		img_fragment_1.setAlpha(100);
		img_fragment_2.setAlpha(100);
		img_fragment_3.setAlpha(100);
		img_fragment_4.setAlpha(100);

		bt_fragment_0.setBackgroundColor(Color.parseColor("#FFFFFF"));
		bt_fragment_1.setBackgroundColor(Color.parseColor("#FFFFFF"));
		bt_fragment_2.setBackgroundColor(Color.parseColor("#FFFFFF"));
		bt_fragment_3.setBackgroundColor(Color.parseColor("#FFFFFF"));
		bt_fragment_4.setBackgroundColor(Color.parseColor("#FFFFFF"));

		// The selected tab gets full alpha 255 and a #EBEBEB background, and searchButton is set
		// for buttonUpdate.
		switch (idx) {

		case FRAGMENT_0:
			searchButton = "all";

			img_fragment_0.setAlpha(255);
			bt_fragment_0.setBackgroundColor(Color.parseColor("#EBEBEB"));

			newFragment = new Fragment2All();

			break;

		case FRAGMENT_1:

			searchButton = "user";

			img_fragment_1.setAlpha(255);
			bt_fragment_1.setBackgroundColor(Color.parseColor("#EBEBEB"));

			newFragment = new Fragment2User();

			break;

		case FRAGMENT_2:
			// Tab 2 also creates Fragment2User, but with searchButton empty, so the search icon is
			// hidden.
			searchButton = "";
			img_fragment_2.setAlpha(255);
			bt_fragment_2.setBackgroundColor(Color.parseColor("#EBEBEB"));

			newFragment = new Fragment2User();

			break;

		case FRAGMENT_3:
			searchButton = "";
			img_fragment_3.setAlpha(255);
			bt_fragment_3.setBackgroundColor(Color.parseColor("#EBEBEB"));

			newFragment = new Fragment2BangList();

			break;

		case FRAGMENT_4:
			searchButton = "";
			img_fragment_4.setAlpha(255);
			bt_fragment_4.setBackgroundColor(Color.parseColor("#EBEBEB"));

			newFragment = new Fragment2More();

			break;

		}
		
		// Must come after the switch, because it reads the searchButton value just set.
		buttonUpdate();
		
		return newFragment;
	}

	/**
	 * An empty searchButton hides the search icon; any other value shows it.
	 */
	private static void buttonUpdate() {
		if (searchButton.equals("")) {
			imgSearch.setVisibility(View.GONE);
		}else {
			imgSearch.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Takes effect on the next search icon click: a non-empty message blocks the search and is
	 * shown instead.
	 */
	public static void buttonAble(String searchAble) {
		MainAc.searchAble = searchAble; 
	}
	
	@Override
	public void onClick(View v) {

		// Records the chosen tab in mCurrentFragmentIndex and swaps in its fragment; ids other
		// than tab_0 to tab_4 are ignored.
		switch (v.getId()) {

		case R.id.tab_0:

			mCurrentFragmentIndex = FRAGMENT_0;
			fragmentReplace(mCurrentFragmentIndex);
			break;

		case R.id.tab_1:

			mCurrentFragmentIndex = FRAGMENT_1;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab_2:

			mCurrentFragmentIndex = FRAGMENT_2;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab_3:

			mCurrentFragmentIndex = FRAGMENT_3;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab_4:

			mCurrentFragmentIndex = FRAGMENT_4;
			fragmentReplace(mCurrentFragmentIndex);
			break;

		}

	}

}

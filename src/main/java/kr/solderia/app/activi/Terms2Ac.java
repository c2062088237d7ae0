/*
 * Terms screen with three tabs, each shown as a TermsWeb2Fr that loads a different terms page from
 * the "app2" server. The start tab comes from the "index" intent extra, default 0, and each tab
 * click calls fragmentReplace with its index. fragmentReplace and getFragment are static and reach
 * the activity, context and tab buttons through static fields, so onCreate must set those before
 * the first replace.
 */
package kr.solderia.app.activi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.fragm.TermsWeb2Fr;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Log;

public class Terms2Ac extends Base2Ac implements View.OnClickListener{

    public static final int FRAGMENT_0 = 0;
    public static final int FRAGMENT_1 = 1;
    public static final int FRAGMENT_2 = 2;
    public static Button bt_fragment_0;
    public static Button bt_fragment_1;
    public static Button bt_fragment_2;

    public static FragmentActivity activity;
    public static Activity fa;
    public static Context context;
    public static Boolean flagLogin = false;

    /**
     * Index of the tab last requested, from the intent or a tab click.
     */
    static int mCurrentFragmentIndex;

    private int index = 0;

    @Override
    protected void onPause() {
        super.onPause();
        MainAc.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainAc.another = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_acac);
        // Replaces the default opening transition with the fade_in2 and effect_none animations.
        overridePendingTransition(R.anim.fade_in2, R.anim.effect_none);
        fa = this;
        activity = this;
        context = this;

        // Any value other than 0, 1 or 2 reaches getFragment's default case: no tab is selected
        // and the fragment gets no URL.
        index = getIntent().getIntExtra("index", 0);

        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText("이용 약관 안내");

        // 돌아가기 버튼 셋팅  ------------------------------------
        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        // Back goes through onBackPressed, so it follows the activity's normal back handling.
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Fragment 버튼 셋업 ----------------
        bt_fragment_0 = (Button) findViewById(R.id.tab_0);
        bt_fragment_0.setOnClickListener(this);
        bt_fragment_1 = (Button) findViewById(R.id.tab_1);
        bt_fragment_1.setOnClickListener(this);
        bt_fragment_2 = (Button) findViewById(R.id.tab_2);
        bt_fragment_2.setOnClickListener(this);

        mCurrentFragmentIndex = index;
        fragmentReplace(mCurrentFragmentIndex);
    }

    // Fragment 바꾸기 -------------
    public static void fragmentReplace(int reqNewFragmentIndex) {
        // Replaces whatever is in ll_fragment222, tagged with the index, e.g. "tName2" for the
        // third tab. commitAllowingStateLoss lets the replace run even after the state is saved;
        // such a change may be lost if the activity is later restored.
        Fragment newFragment = null;
        newFragment = getFragment(reqNewFragmentIndex);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_fragment222, newFragment, "tName" + Integer.toString(reqNewFragmentIndex));
        transaction.commitAllowingStateLoss();
    }

    private static Fragment getFragment(int idx) {
        Fragment newFragment = null;

        // 모든 버튼 선택 해제
        bt_fragment_0.setSelected(false);
        // The switch below selects one button again and sets the mInputUrl argument; the three
        // URLs differ only by wr_id 1, 2 or 3.
        bt_fragment_1.setSelected(false);
        bt_fragment_2.setSelected(false);

        newFragment = new TermsWeb2Fr();
        Bundle args = new Bundle();

        switch (idx) {
            case FRAGMENT_0:
                bt_fragment_0.setSelected(true);
                args.putString("mInputUrl", App2Function.getServerUrl(context, "app2")
                        + "/chat/web_g5_one.php?bo_table=terms&wr_id=1");
                break;

            case FRAGMENT_1:
                bt_fragment_1.setSelected(true);
                args.putString("mInputUrl", App2Function.getServerUrl(context, "app2")
                        + "/chat/web_g5_one.php?bo_table=terms&wr_id=2");
                break;
            case FRAGMENT_2:
                bt_fragment_2.setSelected(true);
                args.putString("mInputUrl", App2Function.getServerUrl(context, "app2")
                        + "/chat/web_g5_one.php?bo_table=terms&wr_id=3");
                break;
            default:
                App2Log.d("Unhandle case");
                break;
        }
        // Arguments are set on every path, so in the default case the fragment gets an empty
        // bundle.
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onClick(View v) {
        // Clicking the current tab still builds and replaces a new fragment, reloading the page.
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
        }
    }
}

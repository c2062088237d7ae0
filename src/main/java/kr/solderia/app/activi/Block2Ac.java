/*
 * Hosts a two-tab screen that swaps a friend-list fragment and a block-list fragment into one
 * container. Tab clicks set a shared static index and call the static fragmentReplace, which marks
 * the matching button selected and commits a replace. Static fields hold the activity and buttons
 * so code can call fragmentReplace without an instance; they point at the most recently created
 * screen.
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
import kr.solderia.app.fragm.Fragment2BlockList;
import kr.solderia.app.fragm.Fragment2FriendList;
import kr.solderia.app.tool.App2Log;

// 친구목록 / 차단회원..
public class Block2Ac extends Base2Ac implements View.OnClickListener {

    /**
     * Set in onCreate; fragmentReplace and getFragment use activity and the button fields, so they
     * must not be called before onCreate has run.
     */
    public static Activity fa;
    public static Context context;
    public static FragmentActivity activity;

    public static final int FRAGMENT_0 = 0;
    public static final int FRAGMENT_1 = 1;

    public static Button     bt_fragment_0;
    public static Button     bt_fragment_1;
    /**
     * Index of the shown tab, FRAGMENT_0 or FRAGMENT_1.
     */
    static        int        mCurrentFragmentIndex;

    public static Boolean flagLogin  = false;

    private int    index = 0;


    @Override
    protected void onPause() {
        super.onPause();
        // MainAc.another is set while this screen is resumed and cleared when it pauses.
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
        setContentView(R.layout.block_ac);

        fa       = this;
        Block2Ac.activity = this;
        context  = this;

        TextView txt_page_title = (TextView)findViewById(R.id.txt_page_title);
        txt_page_title.setText("친구/차단 관리");
        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);

        // 현재창을 종료
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // tap button..
        bt_fragment_0 = (Button) findViewById(R.id.tab_0);
        bt_fragment_0.setOnClickListener(this);
        bt_fragment_1 = (Button) findViewById(R.id.tab_1);
        bt_fragment_1.setOnClickListener(this);

        // fragment init..
        mCurrentFragmentIndex = FRAGMENT_0;
        // Every creation starts on the friend list.
        fragmentReplace(mCurrentFragmentIndex);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_0:
                mCurrentFragmentIndex = FRAGMENT_0;
                fragmentReplace(mCurrentFragmentIndex);
                break;
            case R.id.tab_1:
                mCurrentFragmentIndex = FRAGMENT_1;
                fragmentReplace(mCurrentFragmentIndex);
                break;
            default:
                break;
        }
    }

    public static void fragmentReplace(int reqNewFragmentIndex) {
        Fragment newFragment = getFragment(reqNewFragmentIndex);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // Tagged tName plus the index, e.g. tName1 for the block list; commitAllowingStateLoss
        // lets the commit run even after state has been saved, at the cost of that change being
        // lost if the activity is restored.
        transaction.replace(R.id.ll_fragment222, newFragment, "tName"+Integer.toString(reqNewFragmentIndex) );
        transaction.commitAllowingStateLoss();
    }

    private static Fragment getFragment(int idx) {

        // Both buttons are cleared first so exactly one ends up selected for a known index.
        bt_fragment_0.setSelected(false);
        bt_fragment_1.setSelected(false);

        Fragment newFragment = null;

        switch (idx) {
            case FRAGMENT_0:
                bt_fragment_0.setSelected(true);
                newFragment = new Fragment2FriendList();
                break;
            case FRAGMENT_1:
                bt_fragment_1.setSelected(true);
                newFragment = new Fragment2BlockList();
                break;
            default:
                App2Log.d("Unhandle case");
                break;
        }

        return newFragment;
    }
}

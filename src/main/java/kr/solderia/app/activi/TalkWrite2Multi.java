/*
 * Two-page talk writing screen: a ViewPager holds TalkWrite2Fr and TalkCoin2Fr, and two tab
 * buttons switch between them. Tab clicks only move the pager; the page-change listener then
 * updates which tab looks selected, so swipes and taps keep the highlight in step. MainAc.another
 * is true while the screen is resumed.
 */
package kr.solderia.app.activi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.fragm.TalkCoin2Fr;
import kr.solderia.app.fragm.TalkWrite2Fr;

public class TalkWrite2Multi extends Base2Ac implements View.OnClickListener {

	/**
	 * Must match the cases handled in getItem; raising it without a new case makes getItem return
	 * null for the extra page.
	 */
	private int NUM_PAGES = 2;
	public static Button Btn0;
	public static Button Btn1;
	public static final int FRAGMENT_PAGE_0 = 0;
	public static final int FRAGMENT_PAGE_1 = 1;
	public static ViewPager mViewPager;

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
		setContentView(R.layout.talk_write_multi);

		TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
		txt_page_title.setText("채팅 토크 글쓰기");

		RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
		lay_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager
				.setAdapter(new pagerAdapter(getSupportFragmentManager()));
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setPadding(0, 0, 0, 0);
		mViewPager.setClipToPadding(false);

		Btn0 = (Button) findViewById(R.id.tab_0);
		Btn0.setOnClickListener(this);
		Btn1 = (Button) findViewById(R.id.tab_1);
		Btn1.setOnClickListener(this);
		// Btn0 is selected by hand because the listener is attached only afterwards and staying on
		// the first page fires no page change.
		mViewPager.setCurrentItem(FRAGMENT_PAGE_0);
		Btn0.setSelected(true);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {

						// Both tabs are cleared first so exactly one is selected after the switch;
						// a position outside 0 and 1 would leave none selected.
						Btn0.setSelected(false);
						Btn1.setSelected(false);

						switch (position) {
						case FRAGMENT_PAGE_0:
							Btn0.setSelected(true);
							break;
						case FRAGMENT_PAGE_1:
							Btn1.setSelected(true);
							break;
						}
					}
				});
	}

	private class pagerAdapter extends FragmentPagerAdapter {
		public pagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case FRAGMENT_PAGE_0:
				return new TalkWrite2Fr();
			case FRAGMENT_PAGE_1:
				return new TalkCoin2Fr();
			}

			return null;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the two tab ids are handled; any other view id is ignored.
		switch (v.getId()) {
		case R.id.tab_0:
			mViewPager.setCurrentItem(FRAGMENT_PAGE_0);
			break;
		case R.id.tab_1:
			mViewPager.setCurrentItem(FRAGMENT_PAGE_1);
			break;
		}
	}
}

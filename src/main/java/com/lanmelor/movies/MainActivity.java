/*
 * Hosts the four main pages in a pager that cannot be swiped, so only the four tab buttons switch
 * pages, and every page is kept alive. Tab index i in tabs matches page index i in pages: 0 home,
 * 1 rank, 2 download list, 3 settings. showTab keeps the highlighted tab, MyApplication.flag and
 * the download-list refresh in step with the shown page. The public hf, rf and mViewPager fields
 * point at the live home fragment, rank fragment and pager.
 */
package com.lanmelor.movies;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmelor.movies.fragments.DownFragment;
import com.lanmelor.movies.fragments.HomeFragment;
import com.lanmelor.movies.fragments.RankFragment;
import com.lanmelor.movies.fragments.SetFragment;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.views.MyViewPager;

/**
 * 主界面: 首页, 排行, 缓存, 设置四个页面
 */
public class MainActivity extends BaseActivity {
	public MyViewPager mViewPager;
	public HomeFragment hf = HomeFragment.newInstance(XGConstant.urlHeader);
	public RankFragment rf = new RankFragment();
	/**
	 * The order fixes each page's index, and showTab relies on index 2 being the DownFragment.
	 */
	private Fragment[] pages = { hf, rf, new DownFragment(), new SetFragment() };
	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		tabs = new TextView[] { (TextView) findViewById(R.id.activity_mainhome_tv_new),
				(TextView) findViewById(R.id.activity_mainhome_tv_net),
				(TextView) findViewById(R.id.activity_mainhome_tv_down),
				(TextView) findViewById(R.id.activity_mainhome_tv_set) };
		findViewById(R.id.activity_mainhome_ll_new).setOnClickListener(this);
		findViewById(R.id.activity_mainhome_ll_net).setOnClickListener(this);
		findViewById(R.id.activity_mainhome_ll_down).setOnClickListener(this);
		findViewById(R.id.activity_mainhome_ll_set).setOnClickListener(this);

		mViewPager = (MyViewPager) findViewById(R.id.activity_mainhome_viewpager);
		mViewPager.setCanScroll(false);
		// A limit of 3 with four pages keeps every page instantiated, so switching tabs does not
		// rebuild a page.
		mViewPager.setOffscreenPageLimit(pages.length - 1);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages[position];
			}

			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// 重建后取回的是原来的页面 (首页保留实例)
				pages[position] = (Fragment) super.instantiateItem(container, position);
				// Re-pointing hf and rf after each instantiation keeps them on the fragments the
				// FragmentManager actually shows. After recreation those are the restored
				// fragments, not the new instances from the field initialisers.
				hf = (HomeFragment) pages[0];
				rf = (RankFragment) pages[1];
				return pages[position];
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		// Highlights tab 0 for the first page, since no page change has been reported yet.
		showTab(0);
	}

	private void showTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
		// 缓存页显示时才查询剩余空间
		MyApplication.flag = position == 2;
		// 加入了缓存任务或看过影片后, 刷新缓存列表
		if (position == 2 && MyApplication.isLoad) {
			// Cleared before the refresh, so the list reloads once for each pending change and not
			// on every later visit.
			MyApplication.isLoad = false;
			((DownFragment) pages[2]).updateList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_mainhome_ll_new:
			// Passing false skips the slide animation, so the pager jumps straight to the page.
			mViewPager.setCurrentItem(0, false);
			break;
		case R.id.activity_mainhome_ll_net:
			mViewPager.setCurrentItem(1, false);
			break;
		case R.id.activity_mainhome_ll_down:
			mViewPager.setCurrentItem(2, false);
			break;
		case R.id.activity_mainhome_ll_set:
			mViewPager.setCurrentItem(3, false);
			break;
		default:
			break;
		}
	}
}

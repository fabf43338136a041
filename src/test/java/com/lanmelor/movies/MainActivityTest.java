/*
 * Launches MainActivity and checks that the push and analytics agents were initialised and that
 * the four tab labels appear in order with the first selected. Clicking the cache row must move
 * the main pager to item 2, build the cache page, move the tab selection and set
 * MyApplication.flag.
 */
package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.flurry.android.FlurryAgent;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void launchShowsFourTabsAndTheCacheRowShowsTheCachePage() {
		MainActivity main = launch(MainActivity.class);
		assertTrue(JPushInterface.initialised);
		assertTrue(FlurryAgent.initialised);

		int[] tabs = { R.id.activity_mainhome_tv_new, R.id.activity_mainhome_tv_net, R.id.activity_mainhome_tv_down,
				R.id.activity_mainhome_tv_set };
		String[] labels = { "首页", "排行", "缓存", "设置" };
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(labels[i], ((TextView) main.findViewById(tabs[i])).getText().toString());
		}
		assertTrue(main.findViewById(R.id.activity_mainhome_tv_new).isSelected());

		main.findViewById(R.id.activity_mainhome_ll_down).performClick();

		// Item 2 is the cache page, third of the four tabs.
		assertEquals(2, main.mViewPager.getCurrentItem());
		assertTrue("the cache page is built", main.findViewById(R.id.fragment_down_viewpager).isShown());
		assertTrue(main.findViewById(R.id.activity_mainhome_tv_down).isSelected());
		assertFalse(main.findViewById(R.id.activity_mainhome_tv_new).isSelected());
		assertTrue("the free-space poll runs while the cache tab shows", MyApplication.flag);
	}
}

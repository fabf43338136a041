package com.lanmelor.movies;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmelor.movies.utils.XGConstant;

import filmsite.FilmSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test run): does the host's part only. It starts the film-site
 * stand-in, launches MyApplication and MainActivity under Robolectric, and prints what the main
 * screen shows. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		FilmSite.start(XGConstant.site);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder tabs = new StringBuilder();
		for (int id : new int[] { R.id.activity_mainhome_tv_new, R.id.activity_mainhome_tv_net,
				R.id.activity_mainhome_tv_down, R.id.activity_mainhome_tv_set }) {
			TextView tv = (TextView) main.findViewById(id);
			tabs.append(tv.isSelected() ? "[" + tv.getText() + "] " : tv.getText() + " ");
		}
		WebView page0 = (WebView) main.hf.mViewPager.getChildAt(0);
		System.out.println("Main screen tabs: " + tabs.toString().trim());
		System.out.println("Home page 0 loaded: " + shadowOf(page0).getLastLoadedUrl());
	}
}

package com.lanmelor.movies.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.ControllerProgressDialog;
import com.lanmelor.movies.views.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankFragment extends BaseFragment {
	public WebView mWebView;
	private ProgressBar loading_bar;
	public MyViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	/**
	 * Only the first WebView created is passed true to initWebView; loadWebView clears the flag
	 * after that call.
	 */
	private boolean isFirst = true;
	private ArrayList<WebView> webViewList = new ArrayList<WebView>();

	/**
	 * Pager position to the numeric id parsed from a vod-read-id- URL loaded on that page.
	 */
	private HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();
	/**
	 * Pager position to the URL that page last loaded; its keys must match indices in webViewList.
	 */
	private HashMap<Integer, String> urlMap = new HashMap<Integer, String>();
	private int id;
	private ControllerProgressDialog cpd;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		loading_bar = (ProgressBar) view.findViewById(R.id.fragment_home_loading);
		mViewPager = (MyViewPager) view.findViewById(R.id.fragment_home_pager);
		initPager();
		return view;
	}

	private void initPager() {
		// The home page is created before the adapter exists and is recorded as position 0, which
		// later code treats as the fixed home page.
		loadWebView().loadUrl(XGConstant.rankUrlHeader);
		urlMap.put(0, XGConstant.rankUrlHeader);
		mViewPager.setCanScroll(true);
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setPrepareNumber(5);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
	}

	@SuppressLint("NewApi")
	private WebView loadWebView() {
		// This local shadows the mWebView field, which this method leaves unset.
		WebView mWebView = new WebView(mActivity);
		mWebView.setWebViewClient(new webViewClient());
		mWebView.setWebChromeClient(new MyWebChromClient());
		initWebView(mWebView, isFirst);
		isFirst = false;
		webViewList.add(mWebView);
		return mWebView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity result sets the application-wide isLoad flag, whatever the
		// request or result code.
		MyApplication.isLoad = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as removed makes notifyDataSetChanged re-instantiate all pages
			// from the current webViewList order after a reorder.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return webViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The WebView itself serves as the page key, which is why isViewFromObject compares by
			// identity.
			container.addView(webViewList.get(position));
			return webViewList.get(position);
		}
	}

	public class MyWebChromClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The shared progress bar tracks whichever WebView reports progress; the page client
			// below resets it to 0 at page start and finish.
			loading_bar.setProgress(newProgress);
		}
	}

	public class webViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loading_bar.setProgress(0);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			loading_bar.setProgress(0);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.v("333", "shouldOverrideUrlLoading--" + url);
			// contains matches these schemes anywhere in the URL, not only as a prefix.
			if (url.contains("ftp://") || url.contains("xg://")) {
				// The movie id comes from the id recorded for the current page position; a page
				// opened from no vod-read-id- url has none and plays with 0.
				Integer movieId = idMap.get(mViewPager.getCurrentItem());
				XGUtil.stopTask(mActivity);
				XGUtil.playXG(url, RankFragment.this, mActivity, movieId == null ? 0 : movieId);
			} else if (!url.contains("services://") && !url.startsWith(XGConstant.site)) {
				// Off-site pages open in the browser, away from the bridge
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else if (!url.contains("services://")) {
				// Looks for an open page with this URL, ignoring case; if several match, the last
				// one the HashMap yields wins.
				boolean isHas = false;
				int key = 0;
				for (Map.Entry<Integer, String> entry : urlMap.entrySet()) {
					Integer k = entry.getKey();
					String val = entry.getValue();
					if (val.equalsIgnoreCase(url)) {
						key = k;
						isHas = true;
					}
					Log.v("333", "shouldOverrideUrlLoading--" + url);
				}
				if (isHas) {
					WebView wv = webViewList.get(key);
					// The home page at 0 is only selected and never moved.
					if (key == 0) {
						mViewPager.setCurrentItem(key);
					} else {
						// Moves the matched page to the end, e.g. [home, A, B] with A at key 1
						// becomes [home, B, A] and cur = 2.
						webViewList.remove(key);
						removePage(urlMap, key);
						removePage(idMap, key);
						webViewList.add(wv);
						mPagerAdapter.notifyDataSetChanged();
						int cur = webViewList.size() - 1;
						urlMap.put(cur, url);
						mViewPager.setCurrentItem(cur, true);
					}
					// Reloads the URL even when the page already showed it.
					wv.loadUrl(url);
				} else {
					int currentItem = mViewPager.getCurrentItem();
					int pagerCount = mPagerAdapter.getCount();
					if (currentItem < pagerCount - 1) {
						// Drops forward pages from the highest index down so lower indices stay
						// valid; e.g. pages 0..3 with current 1 removes 3, then 2.
						for (int i = pagerCount - 1; i > currentItem; i--) {
							webViewList.remove(i);
							urlMap.remove(i);
							idMap.remove(i);
						}
					}
					int webCount = webViewList.size();
					// When the cache is full, evicts position 1, the oldest page after the home
					// page.
					if (webCount >= max_cache_page) {
						webViewList.remove(1);
						removePage(urlMap, 1);
						removePage(idMap, 1);
					}

					final WebView mWeb = loadWebView();
					// Selects and loads the new last page; its URL is recorded under the position
					// it was selected at.
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mPagerAdapter.notifyDataSetChanged();
							int cur = webViewList.size() - 1;
							mViewPager.setCurrentItem(cur);
							mWeb.loadUrl(url);
							urlMap.put(cur, url);
						}
					});
				}
			}
			if (url != null && url.contains("vod-read-id-")) {
				// E.g. ".../vod-read-id-123.html" gives last segment "123.html" and id 123; a
				// non-numeric id makes parseInt throw.
				String[] urlSegment = url.split("-");
				String lastSegment = urlSegment[urlSegment.length - 1];
				String[] lasts = lastSegment.split("\\.");
				id = Integer.parseInt(lasts[0]);
				exposedJsApi.setId(id);
				idMap.put(mViewPager.getCurrentItem(), id);
			}
			// Always true, so the WebView never follows a link itself; every load above is an
			// explicit loadUrl.
			return true;
		}
	}
}

/*
 * Browses a site in a pager where each visited page keeps its own WebView. The webViewList index,
 * the pager position and the keys of urlMap and idMap must stay aligned. Links the WebViews follow
 * go through loadUrl, which plays xg and ftp links and opens off-site links in the browser. A site
 * link either returns to an open page or adds a new WebView, first dropping forward pages and, at
 * the cache limit, index 1. The fragment is retained, so its WebViews outlive a view and join the
 * next pager. The load cover follows only the page on screen.
 */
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.ControllerProgressDialog;
import com.lanmelor.movies.views.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HomeFragment extends BaseFragment {
	/**
	 * Progress of the on-screen WebView only; eventDown compares it with 70.
	 */
	private int currentProgress;
	private ProgressBar loading_bar;
	private RelativeLayout layoutCover;
	private TextView tv_progress;
	private FrameLayout loading_layout2;
	public MyViewPager mViewPager;
	private MyPagerAdapter mPagerAdapter;
	private ControllerProgressDialog cpd;

	private FrameLayout loading_layout;
	public WebView mWebView;
	/**
	 * Set in onPageStarted to the WebView at the pager's current index; the progress callbacks
	 * ignore any other view.
	 */
	public WebView currentWebView;
	private LinearLayout parentLayout;
	private int id;
	// 是否第一次进入该界面
	private boolean isFirst = true;
	private ArrayList<WebView> webViewList = new ArrayList<WebView>();
	private ArrayList<View> viewList = new ArrayList<View>();
	private int currentLoadItem = 0;
	private String currentLoadUrl = "";
	private HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();
	private HashMap<Integer, String> urlMap = new HashMap<Integer, String>();
	private String headerUrl = "";

	/**
	 * onCreate reads the url from the "key" argument; a fragment built without arguments gets null
	 * from getArguments, and onCreate throws.
	 */
	public static HomeFragment newInstance(String url) {
		HomeFragment mHomeFragment = new HomeFragment();
		Bundle bundle = new Bundle();
		bundle.putString("key", url);
		mHomeFragment.setArguments(bundle);
		return mHomeFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		headerUrl = args.getString("key");
		// Retaining keeps webViewList and both maps across activity recreation, which initPager
		// relies on when it skips creating the home page.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		loading_bar = (ProgressBar) view
				.findViewById(R.id.fragment_home_loading);
		mViewPager = (MyViewPager) view.findViewById(R.id.fragment_home_pager);
		layoutCover = (RelativeLayout) view
				.findViewById(R.id.fragment_home_layoutcover);
		tv_progress = (TextView) view
				.findViewById(R.id.fragment_home_tvprogress);
		loading_layout = (FrameLayout) view
				.findViewById(R.id.fragment_home_frame);
		parentLayout = (LinearLayout) view
				.findViewById(R.id.fragment_home_parentlayout);
		initPager();
		return view;
	}

	private void initPager() {
		// The home page is always index 0. loadUrl treats key 0 specially and never removes it.
		// A retained fragment's new view takes the pages it already has.
		if (webViewList.isEmpty()) {
			loadWebView(true).loadUrl(headerUrl);
			urlMap.put(0, headerUrl);
		}
		mViewPager.setCanScroll(true);
		mViewPager.setOffscreenPageLimit(5);
		mPagerAdapter = new MyPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setCustomTouchEvent(new MyViewPager.CustomTouchEvent() {

			@Override
			public boolean eventDown() {
				Log.v("555", "currentProgress==" + currentProgress);
				// Returns true while the page is below 70 percent; from 70 on it hides the cover
				// and returns false. At 70 the cover alpha would be 0.3, the first value
				// onProgressChanged lets through.
				if (currentProgress >= 70) {
					layoutCover.setVisibility(View.GONE);
					return false;
				}
				return true;
			}
		});
	}

	@SuppressLint("NewApi")
	private WebView loadWebView(boolean isFirst) {
		WebView mWebView = new WebView(mActivity);
		mWebView.setWebViewClient(new webViewClient());
		mWebView.setWebChromeClient(new MyWebChromClient());
		initWebView(mWebView, isFirst);
		webViewList.add(mWebView);
		return mWebView;
	}

	@Override
	public void refreshPage() {
		super.refreshPage();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reloads the url recorded for the page on screen, on the UI thread where WebView
				// calls must run.
				int position = mViewPager.getCurrentItem();
				WebView wv = webViewList.get(position);
				String url = urlMap.get(position);
				wv.loadUrl(url);
			}
		});
	}

	private boolean loadUrl(String url) {
		// The method ends by returning true, so a WebView never follows a link itself; services
		// links are simply dropped.
		if (url.contains("ftp://") || url.contains("xg://")) {
			// A page opened from no vod-read-id- url has no film id and plays with 0.
			Integer movieId = idMap.get(mViewPager.getCurrentItem());
			XGUtil.stopTask(mActivity);
			XGUtil.playXG(url, this, mActivity, movieId == null ? 0 : movieId);
		} else if (url.contains("services://")) {
		} else if (!url.startsWith(XGConstant.site)) {
			// Off-site pages open in the browser, away from the bridge
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			// 查找该url是否已经加载过
			int key = 0;
			boolean isHas = false;
			Iterator<Map.Entry<Integer, String>> iter = urlMap.entrySet()
					.iterator();
			// Matching ignores case; if several keys hold the url, the one the HashMap iterates
			// last wins.
			while (iter.hasNext()) {
				Map.Entry<Integer, String> entry = iter.next();
				Integer k = entry.getKey();
				String val = entry.getValue();
				if (val.equalsIgnoreCase(url)) {
					key = k;
					isHas = true;
				}
			}
			if (isHas) {
				// 切换到曾经的界面
				WebView wv = webViewList.get(key);
				if (key == 0) {//切换到主页面
					wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					mViewPager.setCurrentItem(key);
				} else {
					// A revisited inner page moves to the end: its WebView leaves index key and is
					// appended, both maps go through removePage for key, and the url is recorded
					// under the new last index. A new adapter is set because getItemPosition
					// answers POSITION_UNCHANGED, so notifyDataSetChanged would not re-place
					// pages.
					webViewList.remove(key);
					removePage(urlMap, key);
					removePage(idMap, key);
					webViewList.add(wv);
					int cur = webViewList.size() - 1;
					mPagerAdapter = new MyPagerAdapter();
					mViewPager.setAdapter(mPagerAdapter);
					mViewPager.setCurrentItem(cur, true);
					urlMap.put(cur, url);
				}
				wv.loadUrl(url);
			} else {
				// 是否是处于加载最后一页
				int currentItem = mViewPager.getCurrentItem();
				int pagerCount = mPagerAdapter.getCount();
				int webCount = webViewList.size();
				if (currentItem < pagerCount - 1
						|| webCount >= max_cache_page) {
					// 删除当前页之后的页面，超过缓存页数时再删除第二页，然后创建新的WebView
					for (int i = pagerCount - 1; i > currentItem; i--) {
						webViewList.remove(i);
						urlMap.remove(i);
						idMap.remove(i);
					}
					webCount = webViewList.size();
					Log.v("111", "222--" + webCount);
					if (webCount >= max_cache_page) {
						webViewList.remove(1);
						removePage(urlMap, 1);
						removePage(idMap, 1);
					}
					WebView mWeb = loadWebView(false);
					layoutCover.setAlpha(1);
					layoutCover.setVisibility(View.VISIBLE);
					tv_progress.setText("0%");
					mWeb.loadUrl(url);
					mPagerAdapter = new MyPagerAdapter();
					mViewPager.setAdapter(mPagerAdapter);
					int cur = webViewList.size() - 1;
					mViewPager.setCurrentItem(cur);
					urlMap.put(cur, url);
				} else {
					// On the last page and under the limit nothing is removed, so appending and
					// notifying is enough for the pager to gain the new last page.
					WebView mWeb = loadWebView(false);
					layoutCover.setAlpha(1);
					layoutCover.setVisibility(View.VISIBLE);
					tv_progress.setText("0%");
					// 使序列和mPagerAdapter数量统一
					mPagerAdapter.notifyDataSetChanged();
					int cur = webViewList.size() - 1;
					mViewPager.setCurrentItem(cur);
					mWeb.loadUrl(url);
					urlMap.put(cur, url);
				}
			}
		}
		if (url != null) {
			// The film id is the number before the dot in the last dash-separated part, e.g.
			// ".../vod-read-id-123.html" gives 123; a non-numeric part throws
			// NumberFormatException. This runs after the branches above, so idMap files it under
			// the page now shown.
			if (url.contains("vod-read-id-")) {
				// 获取影片ID
				String urlSegment[] = url.split("-");
				String lastSegment = urlSegment[urlSegment.length - 1];
				id = Integer.parseInt(lastSegment.split("\\.")[0]);
				exposedJsApi.setId(id);
				idMap.put(mViewPager.getCurrentItem(), id);
			}
			Log.v("444", "shouldOverrideUrlLoading--" + url);
		}
		return true;
	};

	private void updatePager() {
		mPagerAdapter.notifyDataSetChanged();
		int cur = webViewList.size() - 1;
		mViewPager.setCurrentItem(cur);
		urlMap.put(cur, currentLoadUrl);
	}

	class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getItemPosition(Object object) {
			// notifyDataSetChanged never moves or drops existing pages; only a higher count is
			// picked up.
			return POSITION_UNCHANGED;
		}

		@Override
		public int getCount() {
			return webViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(webViewList.get(position));
			return webViewList.get(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyApplication.isLoad = true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained WebViews leave the old pager for the next view's.
		mViewPager.removeAllViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void loadSearchUrl(String url) {
		super.loadSearchUrl(url);
		// Search paths are appended to XGConstant.BaseUrl and handled on the UI thread like a
		// followed link.
		final String loadUrl = XGConstant.BaseUrl + url;
		Log.v("333", loadUrl);
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadUrl(loadUrl);
			}
		});

	}

	public class MyWebChromClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// 只处理当前显示的界面
			if (currentWebView == view) {
				currentProgress = newProgress;
				loading_bar.setProgress(newProgress);
				// The cover stays opaque until alpha falls to 0.3, that is from 70 percent: 80
				// gives 0.2, while 60 gives 0.4, which is held at 1.
				float alpha = (100 - newProgress) / 100.0F;
				tv_progress.setText(newProgress + "%");
				Log.v("333", "alpha--" + alpha);
				if (alpha <= 0.3) {
					layoutCover.setAlpha(alpha);
				} else {
					layoutCover.setAlpha(1);
				}
			}
		}

	}

	public class webViewClient extends WebViewClient {
		@Override
		@SuppressLint("NewApi")
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.v("444", "onPageStarted");
			// currentWebView is reset on every page start, so a page loading off screen changes
			// nothing visible.
			currentWebView = webViewList.get(mViewPager.getCurrentItem());
			if (currentWebView == view) {
				currentProgress = 0;
				layoutCover.setVisibility(View.VISIBLE);
				loading_bar.setProgress(0);
				tv_progress.setText("0%");
				layoutCover.setAlpha(1);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// 加载完成之后，将阴影设为透明
			if (currentWebView == view) {
				// The cover stays visible but fully transparent, and the bar and text are reset
				// for the next load.
				layoutCover.setVisibility(View.VISIBLE);
				loading_bar.setProgress(0);
				tv_progress.setText("0%");
				layoutCover.setAlpha(0);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("333", "shouldOverrideUrlLoading--" + url);
			return loadUrl(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The bundled error page loads into the page that failed.
			view.loadUrl("file:///android_asset/error.html");
		}
	}
}

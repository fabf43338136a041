/*
 * Shows a pushed web page, taken from the intent's url extra, in a WebView. External is exposed to
 * the page script as _cordovaNative with type 1, so the page's back event closes this screen. A
 * cover with a percentage hides the page until loading is well along, and every link goes through
 * shouldOverrideUrlLoading. Movie ids read from visited URLs are handed to the bridge for its
 * download entries. Closing the screen sends history and offline broadcasts.
 */
package com.lanmelor.movies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelor.movies.utils.Cache;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;

public class PushMessageActivity extends BaseActivity {
	private String url = "";
	private String title = "";
	private WebView mWebView;
	private External exposedJsApi;
	private int movieId;
	
	private RelativeLayout rlCover;
	private TextView tvProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		exposedJsApi = new External(this,1);
		// The url extra must be present, because it is loaded and searched without a null check.
		url = getIntent().getStringExtra("url");
		setContentView(R.layout.activity_pushmessage);
		rlCover = (RelativeLayout) findViewById(R.id.activity_pushmsg_layoutcover);
		tvProgress = (TextView) findViewById(R.id.activity_pushmsg_tvprogress);
		loadView();
	}

	private void loadView() {
		mWebView = (WebView) findViewById(R.id.activity_push_wv);
		mWebView.addJavascriptInterface(exposedJsApi, "_cordovaNative");
		mWebView.setWebViewClient(new MyWebClient());
		mWebView.setWebChromeClient(new MyWebChromClient());
		WebSettings setting = mWebView.getSettings();
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		setting.setDomStorageEnabled(true);
		mWebView.getBackground().setAlpha(0);
		setting.setDatabaseEnabled(true);
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccessFromFileURLs(false);
		setting.setAllowFileAccess(false);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.setLayerType(WebView.LAYER_TYPE_NONE, null);
		mWebView.requestFocus();
		mWebView.loadUrl(url);

		setId(url);
	}

	private void setId(String url) {
		// For example, …vod-read-id-123.html splits on dashes to 123.html, then on the dot to 123;
		// a tail that is not a number throws NumberFormatException.
		if (url.contains("vod-read-id-")) {
			String[] urlSegment = url.split("-");
			movieId = Integer.parseInt(urlSegment[urlSegment.length - 1]
					.split("\\.")[0]);
			exposedJsApi.setId(movieId);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		sendBroadcast(new Intent(Cache.broad_history));
		
		Intent intent = new Intent(Cache.broad_offLine);
		intent.putExtra("type", 1);
		sendBroadcast(intent);
		
		// isLoad is set by addDownMovie and on returning from another activity, and cleared when
		// this screen closes.
		MyApplication.isLoad = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyApplication.isLoad = true;
	}

	class MyWebChromClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
			// At progress 80 the alpha is 0.2, so the cover fades; up to progress 60 the value is
			// 0.4 or more and the cover stays fully opaque.
			float alpha = (float)(100-newProgress)/100;
			
			tvProgress.setText(newProgress+"%");
			 
			if(alpha<0.4){
				rlCover.setAlpha(alpha);
			}else{
				rlCover.setAlpha(1f);
			}
		}

	}

	class MyWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			tvProgress.setText("0%");
			rlCover.setAlpha(0f);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			tvProgress.setText("0%");
			rlCover.setAlpha(1f);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true in every case means the WebView loads nothing by itself, and only
			// site pages are loaded, explicitly, in the last branch. setId runs first so that
			// movieId matches the link handed to playXG.
			if (url != null) {
				setId(url);
				if(url.contains("ftp://") || url.contains("xg://")){
					XGUtil.stopTask(PushMessageActivity.this);
					XGUtil.playXG(url,null,PushMessageActivity.this, movieId);
				}else if(url.contains("services://")){
					// services:// links are swallowed without loading
				}else if(!url.startsWith(XGConstant.site)){
					// Off-site pages open in the browser, away from the bridge
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}else{
					view.loadUrl(url);
				}
			}
			return true;
		}
	}
}

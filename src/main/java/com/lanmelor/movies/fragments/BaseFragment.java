/*
 * Common base for the app's fragments: it caches the host activity and a layout inflater in
 * onAttach and gives empty defaults for the click, request-callback and HTML-bridge callbacks, so
 * subclasses override only what they use. It also configures WebViews with a JavaScript bridge and
 * reindexes page-keyed maps.
 */
package com.lanmelor.movies.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmelor.movies.External;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.utils.MyRequestCallBack;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment implements View.OnClickListener, MyRequestCallBack.SuccessResult, External.HtmlData {
    public LayoutInflater inflater;
    public Activity mActivity;
    public External exposedJsApi;
    public int max_cache_page = 5;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick(View v) {

    }
    public void initWebView(WebView mWebView, boolean isFirst) {
        // A new External is made per call, bound to this fragment as its HtmlData receiver, and
        // exposed to page scripts under the name _cordovaNative.
        exposedJsApi = new External(mActivity, 0);//传递并且是这个页面
        exposedJsApi.setHtmlData(this);//提供html回调函数

        WebSettings setting = mWebView.getSettings();
        mWebView.addJavascriptInterface(exposedJsApi, "_cordovaNative");
        // Every branch sets LOAD_NO_CACHE, so neither isFirst nor MyApplication.loadCache changes
        // the resulting cache mode.
        if (isFirst) {//是第一次载入时
            if (MyApplication.loadCache) {
                setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            } else {
                // 刷新 不使用缓存机制
                setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        } else {
            setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        //  提供本地 数据库 或者Web sql
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setJavaScriptEnabled(true);//可以执行js

        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowFileAccess(false);
        //允许js自动打开窗口
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        //不使用独立图层
        mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        mWebView.requestFocus();
    }

    /**
     * Drops page index from a map keyed by page position; the later pages' keys move down by one.
     */
    public static <V> void removePage(Map<Integer, V> map, int index) {
        // New keys go into a separate map first, so a shifted key cannot overwrite an entry not
        // yet read. Example: {0:a, 1:b, 2:c} with index 1 becomes {0:a, 1:c}; an absent index
        // still shifts higher keys down, so {0:a, 2:c} with index 1 becomes {0:a, 1:c}.
        HashMap<Integer, V> moved = new HashMap<Integer, V>();
        for (Map.Entry<Integer, V> entry : map.entrySet()) {
            int key = entry.getKey();
            if (key != index) {
                moved.put(key > index ? key - 1 : key, entry.getValue());
            }
        }
        map.clear();
        map.putAll(moved);
    }

    @Override
    public void loadSearchUrl(String url) {

    }

    @Override
    public void refreshPage() {

    }

    @Override
    public void onSuccessResult(String result, int FLAG_REQ) {

    }

    @Override
    public void onFaileResult(String result, int FLAG_REQ) {

    }
}

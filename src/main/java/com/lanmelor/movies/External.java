/*
 * Bridges page script to native actions. It turns a JSON movie list into a bottom popup, handles
 * back presses according to the host screen, and forwards search and refresh calls to a HtmlData
 * listener. It also records P2P download tasks. The type given at construction selects behaviour:
 * with 0 the activity is cast to MainActivity, and with 1 back closes it. addDownMovie loads the
 * saved task list through XGUtil, edits or appends one entry, sets the MyApplication statics, then
 * saves the whole list.
 */
package com.lanmelor.movies;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.JavascriptInterface;

import com.lanmelor.movies.entitys.MovieList;
import com.lanmelor.movies.utils.FileUtil;
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.SelectMoviePopup;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class External {
	private Activity context;
	private int type = -1;//0:mainactivity , 1:pushmessageactivity

	public External(Activity ctx, int type) {
		this.context = ctx;
		this.type = type;
	}

	/**
	 * Expects a JSON object with count, name and a data array of objects holding title and url.
	 */
	@JavascriptInterface
	public void getMovieUrl(String data) {
		getMovieList(data);
	}

	/**
	 * Forwards to the HtmlData listener, so setHtmlData must be called before the page calls this
	 * or refreshPage.
	 */
	@JavascriptInterface
	public void searchResult(String result) {
		hd.loadSearchUrl(result);
	}

	@JavascriptInterface
	public void getBackEvent() {
		if(type == 0){
			final MainActivity mContext = (MainActivity) context;
			// Bridge calls come on the WebView's own thread; the pagers are touched on the UI thread.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					// Steps the visible tab's inner pager back one page; tabs other than 0 and 1
					// are left unchanged.
					int currentMenu = mContext.mViewPager.getCurrentItem();
					if (currentMenu == 0) {
						int currentItem = mContext.hf.mViewPager.getCurrentItem();
						mContext.hf.mViewPager.setCurrentItem(--currentItem, true);
					} else if (currentMenu == 1) {
						int currentItem = mContext.rf.mViewPager.getCurrentItem();
						mContext.rf.mViewPager.setCurrentItem(--currentItem, true);
					}
				}
			});
		}else if(type == 1){
			// Any type other than 0 or 1 ignores the back event.
			context.finish();
		}
	}

	@JavascriptInterface
	public void refreshPage(){
		hd.refreshPage();
	}

	private void getMovieList(String data) {
		ArrayList<MovieList> movieList = new ArrayList<MovieList>();
		try {
			// A missing key, including count, or a wrong value type throws JSONException, which is
			// only logged, so no popup is shown.
			JSONObject jo = new JSONObject(data);
			jo.getInt("count");
			String name = jo.getString("name");
			JSONArray ja = jo.getJSONArray("data");
			for (int i = 0; i < ja.length(); i++) {
				MovieList ml = new MovieList();
				JSONObject jso = ja.getJSONObject(i);
				ml.title = jso.getString("title");
				ml.url = jso.getString("url");
				movieList.add(ml);
			}

			// The popup is built and shown on the UI thread, not the bridge's.
			context.runOnUiThread(new Runnable() {
				public void run() {
					SelectMoviePopup smp = new SelectMoviePopup(context, movieList,
							External.this, name, type);
					smp.showAtLocation(context.getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加影片下载任务
	 * 
	 * @param url
	 * @throws UnsupportedEncodingException
	 */
	public void addDownMovie(String url) throws UnsupportedEncodingException {
		XGUtil.stopTask(context);
		
		String newurl = url.replace("xg://", "ftp://");
		
		// Throws UnsupportedEncodingException if GBK is unavailable; a task id of -1 takes the
		// already-finished branch and its toast.
		int tid = MyApplication.getp2p().P2Pdoxstart(
				newurl.getBytes("GBK"));
		MyApplication.tid = tid;
		if(tid != -1){
		List<Map<String, String>> mData = XGUtil.loadList(context);
		boolean foundSame = false;
		for (int i = 0; i < mData.size(); i++) {
			Map<String, String> m = mData.get(i);
			// Entries are matched by rewritten url, so repeating a link updates its row rather
			// than adding another.
			if (m.get("url").equals(newurl)) {
				foundSame = true;
				long dsize = MyApplication.getp2p().P2Pgetdownsize(
						MyApplication.tid);
				long fsize = MyApplication.getp2p().P2Pgetfilesize(
						MyApplication.tid);
				// Percent is reset only when the file size is zero; otherwise the stored value is
				// kept.
				if(fsize == 0){
					m.put("percent", "0");
				}
				m.put("info", FileUtil.getSize(dsize) + "/"
						+ FileUtil.getSize(fsize));
				m.put("running", "started");
				m.put("tid", String.valueOf(MyApplication.tid));
				m.put("speed_info", "--KB");
				m.put("movieId", movieId+"");
				MyApplication.isDownTask = true;
				MyApplication.downTaskPosition = i;
				MyApplication.downTaskUrl = newurl;
				MyApplication.threadRun = false;
				XGUtil.saveList(mData, context);
				break;
			}
		}

		if (!foundSame) {
			Map<String, String> m = new HashMap<String, String>();
			long dsize = MyApplication.getp2p().P2Pgetdownsize(
					MyApplication.tid);
			long fsize = MyApplication.getp2p().P2Pgetfilesize(
					MyApplication.tid);
			m.put("info", FileUtil.getSize(dsize) + "/"
					+ FileUtil.getSize(fsize));
			if(fsize == 0){
				m.put("percent", "0");				
			}else{
			// Stored in thousandths: 250 of 1000 bytes gives 250, not 25.
			m.put("percent", (int)(dsize * 1000 / fsize) + "");
			}
			m.put("url", newurl);
			m.put("title", Uri.parse(newurl).getLastPathSegment());
			m.put("speed_info", "--KB");
			m.put("running", "started");
			m.put("tid", String.valueOf(MyApplication.tid));
			m.put("movieId", movieId+"");
			mData.add(m);
			
			MyApplication.isDownTask = true;
			MyApplication.downTaskPosition = mData.size()-1;
			MyApplication.downTaskUrl = newurl;
			MyApplication.threadRun = false;
			
			XGUtil.saveList(mData, context);
		}
		MyApplication.isLoad = true;
		UIHelper.ToastMessage(context, "已加入缓存列表");
	}else{
		UIHelper.ToastMessage(context, "当前影片已经下载完成,请在缓存-已完成 中查看");
	}
	}

	/**
	 * Saved with each entry; stays 0 until setId is called.
	 */
	private int movieId;

	public void setId(int id) {
		movieId = id;
	}

	public interface HtmlData {
		void loadSearchUrl(String result);
		void refreshPage();
	}

	HtmlData hd;

	public void setHtmlData(HtmlData hd) {
		this.hd = hd;
	}
}

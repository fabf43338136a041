/*
 * Stores three lists of string maps (download tasks, finished downloads and play history) through
 * MyApplication's object storage. It also starts playback and pauses download tasks. Playback
 * hands the link to the P2P engine, keeps the returned task id in MyApplication.tid, and opens
 * VideoPlayerActivity on the local address that serves the file. Pausing rewrites the running,
 * speed_info, info and percent entries of each affected map, saves the list, resets
 * MyApplication's running-task fields and broadcasts a reload.
 */
package com.lanmelor.movies.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.VideoPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class XGUtil {
	private static final String downFile = "downList";// 下载任务
	private static final String cacheFile = "cacheList";// 已完成
	private static final String historyFile = "historyList";// 播放历史

	public static List<Map<String, String>> loadList(Context context) {
		return load(downFile, context);
	}

	public static void saveList(List<Map<String, String>> list, Context context) {
		save(list, downFile, context);
	}

	public static ArrayList<Map<String, String>> loadCacheList(Context context) {
		return load(cacheFile, context);
	}

	public static void saveCacheList(List<Map<String, String>> list, Context context) {
		save(list, cacheFile, context);
	}

	public static List<Map<String, String>> loadHistoryList(Context context) {
		return load(historyFile, context);
	}

	public static void saveHistoryList(List<Map<String, String>> list, Context context) {
		save(list, historyFile, context);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Map<String, String>> load(String name, Context context) {
		// When nothing has been stored yet, load returns an empty list, so callers can loop over
		// the result without a null check.
		Object data = MyApplication.newInstance().readObject(name, context);
		if (data == null) {
			return new ArrayList<Map<String, String>>();
		}
		return (ArrayList<Map<String, String>>) data;
	}

	private static void save(List<Map<String, String>> list, String name, Context context) {
		// Copying into an ArrayList means the stored object always matches the cast in load,
		// whatever List type the caller passed.
		MyApplication.newInstance().saveObject(new ArrayList<Map<String, String>>(list), name, context);
	}

	/**
	 * 播放影片: url 解码后为 "link|ad|refer", 结果回到 fragment, 没有 fragment 时回到 activity
	 */
	public static void playXG(String url, Fragment fragment, Activity activity, int movieId) {
		try {
			String allurl = URLDecoder.decode(url, "UTF-8");
			String adurl = XGConstant.AdUrl;
			String referurl = "xghome://home";
			// The pipe is escaped because split takes a regex. Any part count other than three
			// keeps the default ad page and home refer, and urls[0] is still the link.
			String[] urls = allurl.split("\\|");
			if (urls.length == 3) {
				adurl = urls[1];
				referurl = urls[2];
			}
			// Only the scheme changes from xg to ftp. The rest of the link, including the last
			// path segment used for the player address, stays as given.
			String newurl = urls[0].replace("xg://", "ftp://");

			// The engine takes the link as GBK bytes, the same encoding used when pausing or
			// deleting by url.
			int tid = MyApplication.getp2p().P2Pdoxstart(newurl.getBytes("GBK"));
			MyApplication.tid = tid;
			Log.v("XGUtil", "playXG tid==" + tid);

			String currentUri = "http://127.0.0.1:8083/" + Uri.parse(newurl).getLastPathSegment();
			Intent vintent = new Intent(activity, VideoPlayerActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("uri", currentUri);
			mBundle.putString("refer", referurl);
			mBundle.putString("ad", adurl);
			mBundle.putString("newurl", newurl);
			mBundle.putInt("movieId", movieId);
			vintent.putExtras(mBundle);
			// Request code 0 is used either way; the result goes to the fragment when one is
			// given.
			if (fragment != null) {
				fragment.startActivityForResult(vintent, 0);
			} else {
				activity.startActivityForResult(vintent, 0);
			}
		} catch (Exception e) {
			// Any failure, such as an undecodable url, is only logged, and no player starts.
			e.printStackTrace();
		}
	}

	/**
	 * 有下载任务时暂停它. Paused here and not by the download list's receiver (broadcast type 0):
	 * a broadcast arrives after the caller has pointed the running-task fields at its next task.
	 */
	public static void stopTask(Context context) {
		if (MyApplication.isDownTask) {
			stop(context, MyApplication.downTaskUrl);
		}
	}

	/**
	 * 暂停全部下载任务 (在子线程调用)
	 */
	public static void stopAll(Context context) {
		stop(context, null);
	}

	/**
	 * Pauses the task of url (every task when null), saves it stopped with its sizes, clears the
	 * running-task fields and has the download list reload (broad_offLine type 1).
	 */
	private static void stop(Context context, String url) {
		List<Map<String, String>> mData = loadList(context);
		for (Map<String, String> m : mData) {
			if (url != null && !url.equals(m.get("url"))) {
				continue;
			}
			try {
				MyApplication.getp2p().P2Pdoxpause(m.get("url").getBytes("GBK"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This runs outside the try, so each task map needs a numeric tid.
			int tid = Integer.parseInt(m.get("tid"));
			long dsize = MyApplication.getp2p().P2Pgetdownsize(tid);
			long fsize = MyApplication.getp2p().P2Pgetfilesize(tid);
			m.put("running", "stopped");
			m.put("speed_info", "--KB/s");
			m.put("info", FileUtil.getSize(dsize) + "/" + FileUtil.getSize(fsize));
			// Percent is per mille: 300 of 1200 bytes gives 250. A zero file size gives 0 instead
			// of dividing by zero.
			m.put("percent", fsize == 0 ? "0" : (int) (1000 * dsize / fsize) + "");
		}
		// The list is saved and the fields are reset even when no task matched url.
		saveList(mData, context);
		MyApplication.isDownTask = false;
		MyApplication.downTaskUrl = null;
		MyApplication.downTaskPosition = -1;
		MyApplication.threadRun = false;
		Intent intent = new Intent(Cache.broad_offLine);
		intent.putExtra("type", 1);
		context.sendBroadcast(intent);
	}
}

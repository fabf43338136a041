/*
 * Starts push messaging and Flurry analytics when the process starts. It also holds static state
 * that screens share: the current download's task id, list position, url and flags, plus lazily
 * created P2P client, memory cache and HttpUtils instances. Two instance methods serialize an
 * object to, or read one back from, a named file in the app's private storage.
 */
package com.lanmelor.movies;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.HttpUtils;
import com.lanmelor.movies.lazylist.MemoryCache;
import com.lanmelor.movies.utils.XGConstant;
import com.xigua.p2p.P2PClass;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		JPushInterface.setDebugMode(false); // 关闭日志
		JPushInterface.init(this);
		JPushInterface.setLatestNotificationNumber(this, 5); // 最多显示5条通知
		FlurryAgent.init(this, XGConstant.flurryKey);
	}

	public static MyApplication newInstance() {
		MyApplication ml = new MyApplication();
		return ml;
	}

	/**
	 * External sets isDownTask, downTaskUrl, downTaskPosition and threadRun together, so that they
	 * point at the list row of the running task.
	 */
	public static boolean isDownTask = false;
	public static String downTaskUrl = null;
	public static int downTaskPosition = -1;
	public static boolean threadRun = false;

	public static volatile P2PClass p;

	/**
	 * Created on the first call and reused after that; External starts tasks with it and reads
	 * sizes by tid.
	 */
	public static P2PClass getp2p() {
		if (p == null) {
			p = new P2PClass();
		}
		return p;
	}

	// 请求缓存
	public static MemoryCache memoryCache;

	public static MemoryCache getMemoryCache() {
		if (memoryCache == null) {
			memoryCache = new MemoryCache();
		}
		return memoryCache;
	}

	public static volatile HttpUtils hu;

	/**
	 * The settings are applied again on every call: UTF-8 responses, 10 request threads, and
	 * 10-second socket and connect timeouts.
	 */
	public static HttpUtils getHttpUtilsInstance() {
		if (hu == null) {
			hu = new HttpUtils();
		}
		hu.configResponseTextCharset("utf-8");
		hu.configRequestThreadPoolSize(10);
		hu.configSoTimeout(10000);
		hu.configTimeout(10000);
		return hu;
	}

	public static int tid = 0;// 当前下载的任务id

	public static boolean isInit = true;

	public static boolean isLoad = false;

	public static boolean loadCache = false;

	public static boolean flag = false;

	public static int menu_tag = 0;

	public static long saveMoviePosition = -1;

	public static boolean isRun = true;

	/**
	 * 保存剧集信息文件名
	 */
	public static String jarDataName = "jarData";

	/**
	 * Returns true only when the write and flush succeed. MODE_PRIVATE replaces any earlier file
	 * of that name, and errors are logged rather than thrown.
	 */
	public boolean saveObject(Object object, String fname, Context mContext) {
		boolean flag = false;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = mContext.openFileOutput(fname, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(object);
			oos.flush();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return flag;
	}

	/**
	 * 读取数据
	 */
	public Object readObject(String fileName, Context context) {
		// Returns null when the file is missing or cannot be read or deserialized.
		if (!isExistDataCache(fileName,context))
			return null;
		Object data = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = context.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			data = ois.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null)
					ois.close();
				fis.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * 判断缓存是否存在
	 */
	private boolean isExistDataCache(String cachefile,Context context) {
		boolean exist = false;
		// Looks in the app's private files directory, the same place saveObject writes to.
		File data = context.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}
}

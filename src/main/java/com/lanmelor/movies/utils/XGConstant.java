/*
 * Every endpoint is site followed by a path, so changing site moves all endpoints together. The
 * int flags label requests whose replies come back through MyRequestCallBack.
 */
package com.lanmelor.movies.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * 站点地址与请求标识
 */
public class XGConstant {
	/** 影视站点的地址: 唯一的设置, 这里指向本机 */
	public static final String site = "http://127.0.0.1:18089/";

	/** 站点根地址, 也是封面图片的前缀 */
	public static final String urlHeader = site;
	/** 搜索结果路径的前缀 */
	public static final String BaseUrl = urlHeader;
	public static final String rankUrlHeader = urlHeader + "rank.html";
	/** 默认的片头广告页 */
	public static final String AdUrl = urlHeader + "ad.html";
	/** 剧集列表, 后接影片id */
	public static final String movieDrama = urlHeader + "api/drama?id=";
	/** 相关影片, 后接影片id */
	public static final String otherUrl = urlHeader + "api/other?id=";
	public static final String checkVersionUrl = urlHeader + "api/version";
	/** 意见反馈 */
	public static final String questionUrl = urlHeader + "api/feedback";

	/** 统计服务的key (占位, 不是真的key) */
	public static final String flurryKey = "FLURRY_API_KEY";

	// 请求标识
	public static final int flagOther = 0;// 相关影片
	public static final int flagDrama = 1;// 剧集
	public static final int flagPopupDrama = 2;// 弹出框剧集
	public static final int flagFavor = 4;// 收藏
	public static final int flagCancelFavor = 5;// 取消收藏

	/**
	 * 收藏地址, type 1:收藏 2:取消收藏
	 */
	public static String getFavor(Context context, String name, int type) {
		// The device's ANDROID_ID is sent as the uid.
		String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Name and uid are percent-encoded, so a name such as "A B&C" is sent as A%20B%26C and
		// cannot break the query.
		return urlHeader + "api/favor?name=" + Uri.encode(name) + "&type=" + type + "&uid=" + Uri.encode(uid);
	}

	public static boolean objectNotNull(Object object) {
		return object != null;
	}
}

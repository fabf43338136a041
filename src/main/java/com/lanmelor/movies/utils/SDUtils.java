/*
 * Reports the total capacity, not the free space, of the external storage root.
 */
package com.lanmelor.movies.utils;

import android.content.Context;
import android.os.Environment;

public class SDUtils {
	/**
	 * 影片缓存所在存储的总大小(字节)
	 */
	public static long getSDTotalSize(Context context) {
		return Environment.getExternalStorageDirectory().getTotalSpace();
	}
}

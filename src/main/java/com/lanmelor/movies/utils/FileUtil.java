/*
 * Formats byte counts as short size labels.
 */
package com.lanmelor.movies.utils;

import java.util.Locale;

public class FileUtil {
	/**
	 * 文件大小的显示文字, 0 或更小为 "-- KB"
	 */
	public static String getSize(long size) {
		if (size <= 0) {
			return "-- KB";
		}
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double value = size / 1024.0;
		int unit = 0;
		// Units stop at GB: 1536 gives 1.50KB, and 1024^4 gives 1024.00GB. Locale.US keeps the
		// decimal point a dot.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", value, units[unit]);
	}
}

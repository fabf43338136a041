/*
 * Broadcast action names, sent when the history, offline-task or finished-download lists must
 * reload.
 */
package com.lanmelor.movies.utils;

/**
 * 刷新缓存列表的广播
 */
public class Cache {
	public static final String broad_history = "com.lanmelor.movies.broad_history";
	public static final String broad_offLine = "com.lanmelor.movies.broad_offLine";
	public static final String broad_alreadyDown = "com.lanmelor.movies.broad_alreadyDown";
}

/*
 * Holds one compile-time switch for recording all debug information.
 */
package com.lanmelor.movies.widget;

public class Pragma {

	/**
	 * 是否记录所有调试信息。可在外部类中访问此变量，如Pragma.ENABLE_VERBOSE
	 */
	public static final boolean ENABLE_VERBOSE = true;
}

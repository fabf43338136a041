// Stand-in for the analytics service's agent: keeps its state locally, sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static volatile boolean initialised;
	public static volatile String apiKey;
	public static volatile boolean captureUncaughtExceptions;
	/** Sessions started and not yet ended. */
	public static volatile int openSessions;

	public static void init(Context context, String key) {
		apiKey = key;
		initialised = true;
	}

	public static synchronized void onStartSession(Context context, String key) {
		if (key != null) {
			apiKey = key;
		}
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) {
			openSessions--;
		}
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		captureUncaughtExceptions = capture;
	}
}

// Stand-in for the push service's client interface: remembers the settings, sends nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	/** Extras of an opened notification: a JSON string such as {"url":"..."}. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static volatile boolean debugMode;
	public static volatile boolean initialised;
	public static volatile int latestNotificationNumber = -1;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialised = true;
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
		latestNotificationNumber = maxNum;
	}
}

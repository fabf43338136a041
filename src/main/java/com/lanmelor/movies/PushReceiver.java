/*
 * Acts only on the push library's notification-opened broadcast. It reads the url field from the
 * notification's JSON extras and opens PushMessageActivity with it.
 */
package com.lanmelor.movies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户打开推送通知时, 打开通知附带的 url
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			return;
		}
		try {
			JSONObject extras = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			// Without a url key, getString throws, so nothing is started.
			Intent i = new Intent(context, PushMessageActivity.class);
			i.putExtra("url", extras.getString("url"));
			// The start comes from a receiver context rather than an activity, so it needs
			// NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

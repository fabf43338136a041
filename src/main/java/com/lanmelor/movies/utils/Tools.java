/*
 * Dialog helpers for settings actions. One wipes all download state after confirmation. The other
 * compares the site's version with the installed one and offers an update. Both use RemindDialog,
 * and each button listener dismisses the dialog itself.
 */
package com.lanmelor.movies.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.entitys.VersionInfo;
import com.lanmelor.movies.views.RemindDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tools {
	/**
	 * 重新初始化: 确认后删除全部下载任务, 清空三个缓存列表
	 */
	public static void showReinitDia(final Activity activity) {
		new RemindDialog.Builder(activity).setTitle("提示").setMessage("确定重新初始化吗? 全部缓存和记录将被删除")
				.setNegtive("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositive("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Combines pending and finished tasks so one loop removes every task from
						// the P2P engine by its GBK-encoded url. A task that fails to delete is
						// logged and skipped.
						List<Map<String, String>> tasks = XGUtil.loadList(activity);
						tasks.addAll(XGUtil.loadCacheList(activity));
						for (Map<String, String> m : tasks) {
							try {
								MyApplication.getp2p().P2Pdoxdel(m.get("url").getBytes("GBK"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The same empty list can be saved three times because save stores its own
						// copy.
						List<Map<String, String>> empty = new ArrayList<Map<String, String>>();
						XGUtil.saveList(empty, activity);
						XGUtil.saveCacheList(empty, activity);
						XGUtil.saveHistoryList(empty, activity);
						// Resets the running-task fields to the same idle values that XGUtil.stop
						// leaves.
						MyApplication.isDownTask = false;
						MyApplication.downTaskUrl = null;
						MyApplication.downTaskPosition = -1;
						MyApplication.threadRun = false;
						activity.sendBroadcast(new Intent(Cache.broad_alreadyDown));
						activity.sendBroadcast(new Intent(Cache.broad_history));
						Intent intent = new Intent(Cache.broad_offLine);
						intent.putExtra("type", 1);
						// Type 1 makes the download list reload, as in XGUtil.stop.
						activity.sendBroadcast(intent);
					}
				}).createDialog().show();
	}

	/**
	 * 站点版本比安装的新时提示更新, 否则 showToast 时提示已是最新
	 */
	public static void getVersion(final VersionInfo vi, final Activity activity, boolean showToast) {
		// Stays 0 if the lookup fails, so any site version code above 0 offers an update.
		int installed = 0;
		try {
			installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// For example, site code 12 against installed 11 shows the dialog. 12 against 12 shows a
		// toast, and only when showToast is true.
		if (vi.versionCode > installed) {
			new RemindDialog.Builder(activity).setTitle("发现新版本 " + vi.versionName).setMessage(vi.content)
					.setNegtive("以后再说", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositive("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(vi.url)));
						}
					}).createDialog().show();
		} else if (showToast) {
			UIHelper.ToastMessage(activity, "当前已是最新版本");
		}
	}
}

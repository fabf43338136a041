/*
 * Lists the saved play history, one row per stored map, with its title, resume position, a delete
 * control and a play button. The rows live in mData, which is loaded through XGUtil on attach. It
 * is reloaded, followed by notifyDataSetChanged on the shared adapter, whenever a
 * Cache.broad_history broadcast arrives or a started activity returns. Deleting asks for
 * confirmation, then removes the row and saves the whole list back. Play stops the current task
 * and hands the row's url and id, with this fragment, to XGUtil.playXG.
 */
package com.lanmelor.movies.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelor.movies.MainActivity;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.VideoPlayerActivity;
import com.lanmelor.movies.utils.Cache;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.RemindDialog;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * 播放历史
 */
public class HistoryRecordFragment extends BaseFragment {
	private MainActivity mHomeActivity;
	private static String TAG = "HistoryRecordFragment";
	private ListView mListView;
	private MyBroadCast mBroadCast;
	public MyAdapter mAdapter;
	private List<Map<String, String>> mData;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to any activity other than MainActivity throws ClassCastException; loading
		// here means the list exists before onCreateView builds the adapter.
		mHomeActivity = (MainActivity) activity;
		mData = XGUtil.loadHistoryList(mHomeActivity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the activity here and unregistered in onDestroy, so the receiver spans the
		// fragment's whole life, not just its view.
		mBroadCast = new MyBroadCast();
		IntentFilter intentFilter = new IntentFilter(Cache.broad_history);
		mHomeActivity.registerReceiver(mBroadCast, intentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_history,
				container, false);
		mListView = (ListView) parentView.findViewById(R.id.fragment_history_lv);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		return parentView;
	}

	public void playXG(String url, int code, String title) {
		try {
			String allurl = URLDecoder.decode(url, "UTF-8");
			Log.v("chuifeng", "allurl---" + allurl);
			String adurl = XGConstant.AdUrl;
			String referurl = "xghome://home";
			String urls[] = allurl.split("\\|");
			if (urls.length == 3) {
				adurl = urls[1];
				referurl = urls[2];
			}

			// The xg scheme becomes ftp, and the GBK bytes of that url go to P2Pdoxstart; the
			// returned tid is kept in MyApplication.tid.
			String newurl = urls[0].replace("xg://", "ftp://");
			int tid = MyApplication.getp2p().P2Pdoxstart(
					newurl.getBytes("GBK"));
			MyApplication.tid = tid;
			Log.v("XGUtil", "playXG tid==" + tid);
			String currentUri = "http://127.0.0.1:8083/"
					+ Uri.parse(newurl).getLastPathSegment();
			Intent vintent = new Intent(mHomeActivity, VideoPlayerActivity.class);

			Bundle mBundle = new Bundle();
			mBundle.putString("uri", currentUri);
			mBundle.putString("refer", referurl);
			mBundle.putString("ad", adurl);
			mBundle.putString("newurl", newurl);
			mBundle.putString("title", title);
			Log.v("XGUtil", currentUri + "..." + referurl + "..." + adurl);

			vintent.putExtras(mBundle);

			// code becomes the request code; any exception from decoding to the start is only
			// printed, and no player opens.
			startActivityForResult(vintent, code);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request code and result, so any return sets these flags, reloads the
		// history and sends Cache.broad_offLine with type 1.
		MyApplication.flag = true;
		mData = XGUtil.loadHistoryList(mHomeActivity);
		mAdapter.notifyDataSetChanged();
		Intent intent = new Intent(Cache.broad_offLine);
		intent.putExtra("type", 1);
		mHomeActivity.sendBroadcast(intent);
		MyApplication.threadRun = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHomeActivity.unregisterReceiver(mBroadCast);
	}

	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder mHolder;
			if (convertView == null) {
				convertView = View.inflate(mHomeActivity,
						R.layout.item_history, null);
				mHolder = new ViewHolder();
				mHolder.layout_delete = (LinearLayout) convertView
						.findViewById(R.id.item_history_delete);
				mHolder.time = (TextView) convertView
						.findViewById(R.id.item_history_playtime);
				mHolder.title = (TextView) convertView
						.findViewById(R.id.item_history_title);
				mHolder.layout_play = (Button) convertView
						.findViewById(R.id.item_history_play);
				convertView.setTag(mHolder);
			} else {

				mHolder = (ViewHolder) convertView.getTag();
				convertView.setTag(mHolder);
			}

			final Map<String, String> mapData = mData.get(position);
			// Url and id go on the holder because a recycled view is rebound to other rows, and
			// the click listeners read them from there.
			mHolder.address = mapData.get("url");
			mHolder.movieId = mapData.get("movieId");
			String dur = mapData.get("duration");
			// duration is millisecond text, e.g. "125000" gives 125 seconds, shown as "第2分5秒处";
			// text that is not an integer throws NumberFormatException.
			int duration = Integer.parseInt(dur) / 1000;
			mHolder.time.setText("播放位置:" + caluteTime(duration));
			mHolder.title.setText(mapData.get("title"));
			mHolder.layout_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new RemindDialog.Builder(mHomeActivity).setTitle("提示")
							.setMessage("确定删除该记录吗?")
							.setNegtive("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
								}
							}).setPositive("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0,
											int arg1) {
							arg0.dismiss();
							// position is the index captured at bind time; the save and refresh
							// that follow rebind every row, so later rows capture their new
							// indices.
							mData.remove(position);
							XGUtil.saveHistoryList(mData, mHomeActivity);
							mAdapter.notifyDataSetChanged();
						}
					}).createDialog().show();
				}
			});

			final ViewHolder holder = mHolder;
			mHolder.layout_play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					XGUtil.stopTask(mHomeActivity);
					final String movieId = holder.movieId;
					XGUtil.playXG(holder.address, HistoryRecordFragment.this,mHomeActivity, Integer.parseInt(movieId));
				}
			});

			return convertView;
		}

		/**
		 * 将秒数格式化为播放位置
		 * 
		 * @param time
		 * @return 小时 分钟 秒
		 */
		private String caluteTime(int time) {
			// Up to 60 seconds shows seconds only, so 60 gives "第60秒处"; up to 3600 shows minutes
			// and seconds, so 3600 gives 60分0秒; below 86400 hours are added, so 3725 gives 1时2分5秒.
			// From 86400 on no branch matches, null is returned, and the caller's concatenation
			// prints "null".
			int hh, mm, ss;
			String s = null;
			if (time <= 60) {
				s = "第" + time + "秒处";
			} else if (time <= 60 * 60) {
				mm = time / 60;
				ss = time % 60;
				s = "第" + mm + "分" + ss + "秒处";
			} else if (time < 60 * 60 * 24) {
				hh = time / 60 / 60;
				mm = time % 3600 / 60;
				ss = time % 60;
				s = "第" + hh + "时" + mm + "分" + ss + "秒处";
			}
			return s;
		}

		class ViewHolder {
			public TextView title;
			public Button layout_play;
			public TextView time;
			public LinearLayout layout_delete;
			public String address;
			public String movieId;
		}
	}

	public class MyBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// The intent's contents are ignored; any Cache.broad_history broadcast reloads the
			// whole list.
			mData = XGUtil.loadHistoryList(mHomeActivity);
			mAdapter.notifyDataSetChanged();
		}
	}
}

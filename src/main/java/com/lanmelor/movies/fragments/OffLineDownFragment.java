/*
 * Shows the app's offline downloads, lets the user start, pause, delete or play each one, and
 * keeps the progress of the single active download current on screen. Rows come from
 * XGUtil.loadList as string maps keyed by "tid", "url", "running", "percent" and similar, and each
 * change is written back with XGUtil.saveList. Which download is running is tracked in static
 * MyApplication fields (isDownTask, downTaskUrl, downTaskPosition, threadRun), shared with the
 * rest of the app. The click handlers, stopTask and the broadcast receiver set those fields, and a
 * background thread reads threadRun to decide whether to post progress messages to mUpdateHandler.
 * A finished download moves from this list to the cache list and the already-down broadcast is
 * sent.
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
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmelor.movies.MainActivity;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.VideoPlayerActivity;
import com.lanmelor.movies.utils.Cache;
import com.lanmelor.movies.utils.FileUtil;
import com.lanmelor.movies.utils.SDUtils;
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.RemindDialog;
import com.xigua.p2p.P2PClass;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OffLineDownFragment extends BaseFragment {

	private String TAG = "OffLineDownFragment";
	
	private static final int MSG_SHOW_UPDATE_DIALOG = 1;
	private static final int MSG_SHOW_TOAST = 2;
	private static final int MSG_UPDATE_AVAIL = 3;
	/**
	 * This is the only code mUpdateHandler acts on; the polling thread sends it on every active
	 * cycle.
	 */
	private static final int MSG_UPDATE_TASK = 4;
    public boolean isInit = false;
	/**
	 * One map per download, with every value stored as a string; "percent" is in tenths of a
	 * percent (0 to 1000). Adapter positions index straight into this list, so it must match what
	 * the ListView shows.
	 */
	public List<Map<String, String>> mData;
	public MyAdapter mAdapter;
	private MyBroadCast mBroadCast;
	private MainActivity mHomeActivity;
	public ListView mListView;
	private TextView notice_tv;
	private int currentPosition;
	private int currentTid=-1;
	private String currentAddress=null;
	public boolean flag = false;

	/**
	 * dsize and fsize hold the downloaded and total bytes from the last progress poll. The pause
	 * and stop paths reuse them for the row's info and percent, so they reflect whichever task was
	 * polled most recently.
	 */
	private long dsize=0;
	private long fsize=0;
	private long tsize=0;
	
	public int position;

	private long totalSize = 0L;
	public List<MyAdapter.ViewHolder> mHolderArrayList;
	
	/**
	 * Volatile so that the write in onDestroy is seen by the polling thread's loop check.
	 */
	private volatile boolean threadRun=true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mHomeActivity = (MainActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mData = XGUtil.loadList(this.mHomeActivity);
		this.mBroadCast = new MyBroadCast();
		IntentFilter intentFilter = new IntentFilter(Cache.broad_offLine);
		// Registered on the activity and unregistered in onDestroy; the two calls must stay
		// paired.
		this.mHomeActivity.registerReceiver(this.mBroadCast, intentFilter);
		totalSize = SDUtils.getSDTotalSize(mHomeActivity);
		startThread();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.fragment_offline, container,
				false);
		initListView(parentView);
		return parentView;
	}

	private void initListView(View view) {
		mListView = (ListView) view.findViewById(R.id.fragment_offline_lv);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		notice_tv = (TextView) view.findViewById(R.id.fragment_offline_tv);
	}

	 /**
	  * Created with the fragment, this Handler is bound to that thread's Looper. The polling
	  * thread posts MSG_UPDATE_TASK here so that view updates run on that thread and not on the
	  * poller.
	  */
	 public Handler mUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TASK:
				Log.v(TAG,"MSG_UPDATE_TASK");
				updateProgressPartly(MyApplication.downTaskPosition);
				break;
			}
		}
	};
	
	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG,"onPause");
	}
	
	/**
	 * Refreshes only the active download's row instead of rebinding the whole list. The adapter
	 * position becomes a child index by subtracting the first visible position: position 7 with
	 * first visible 5 gives child 2. Nothing happens if the row is scrolled off-screen.
	 */
	private void updateProgressPartly(int position) {
		Log.v(TAG,"taskPosition == "+position);
		int firstVisiblePosition=	mListView.getFirstVisiblePosition();
		int lastVisiblePosition=	mListView.getLastVisiblePosition();
		if(position>=firstVisiblePosition&&position<=lastVisiblePosition){
			View view=mListView.getChildAt(position-firstVisiblePosition);
			if(view.getTag() instanceof MyAdapter.ViewHolder){
				MyAdapter.ViewHolder vh=(MyAdapter.ViewHolder)view.getTag();
				int tid=vh.tid;
				dsize =	MyApplication.getp2p().P2Pgetdownsize(tid);
				fsize=	MyApplication.getp2p().P2Pgetfilesize(tid);
				// A task counts as finished only when the downloaded size equals a nonzero file
				// size. Zero on both means the size is not known yet, and that case falls through
				// to the progress branch.
				if(dsize==fsize&&fsize!=0){
					flag = false;
					currentPosition=-1;
					MyApplication.downTaskUrl = null;
					MyApplication.isDownTask=false;
					MyApplication.downTaskPosition=-1;
					MyApplication.threadRun=false;
					// The finished row is stamped complete and appended to the cache list before
					// it is removed here and the list is saved. Without that order, the cache
					// would not receive the final values.
					Map<String,String> currentData=mData.get(position);
					currentData.put("speed_info",  "下载完成");
					currentData.put("running","finished");
					currentData.put("info",FileUtil.getSize(dsize)+"/"+FileUtil.getSize(fsize));
					currentData.put("percent", "1000");
					// A tid of -1 marks the row as no longer tied to a live P2P task.
					currentData.put("tid", "-1");
					ArrayList<Map<String,String>> mCacheData=XGUtil.loadCacheList(mHomeActivity);
					mCacheData.add(currentData);
					XGUtil.saveCacheList(mCacheData, mHomeActivity);
					mData.remove(currentData);
					mAdapter.notifyDataSetChanged();
					XGUtil.saveList(mData, mHomeActivity);
					mHomeActivity.sendBroadcast(new Intent(Cache.broad_alreadyDown));
				}else{
					vh.speed_info.setText(FileUtil.getSize(MyApplication.getp2p().P2Pgetspeed(tid))+"/s");
					// Guards the division below: with fsize forced to 1 and dsize at 0, the bar
					// shows 0.
					if (fsize == 0) {
						fsize=1;
					}
					// Converts to tenths of a percent: 300 of 1200 bytes gives 1000*300/1200 =
					// 250. The product is computed in long, so large byte counts don't overflow
					// int before the division.
					vh.percent.setProgress((int)(1000*dsize/fsize));
					vh.info.setText(FileUtil.getSize(dsize)+"/"+FileUtil.getSize(fsize));
				}
			}
			
		}
		
	}

	// Polls the running download once a second and stops all tasks when Wi-Fi is lost
	private void startThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The first poll waits two seconds after the thread starts.
					Thread.sleep(2000);
					while (threadRun) {
					 if (MyApplication.threadRun) {
						 // This only queues the message; the row update runs later on the
						 // handler's thread.
						 mUpdateHandler.obtainMessage(MSG_UPDATE_TASK).sendToTarget();
						 if(!P2PClass.isWifiConnected(mHomeActivity)){
							 XGUtil.stopAll(mHomeActivity); 
						 }
						 Thread.sleep(1000);
					 }else{
						 continue;
					 }
				   }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public class MyAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			Log.v(TAG, "getItem()--" + arg0);
			// Returns the position itself rather than the row map; code that needs row data reads
			// mData directly.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup container) {
			Log.v(TAG, "getView()---" + position);

			final ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(mHomeActivity).inflate(
						R.layout.item_offline, container, false);
				mHolder.layout_cover = (Button) convertView
						.findViewById(R.id.item_offline_layoutcover);

				mHolder.title = (TextView) convertView
						.findViewById(R.id.item_offline_name);
				mHolder.percent = (ProgressBar) convertView
						.findViewById(R.id.item_offline_progress);

				mHolder.layout_run = (LinearLayout) convertView
						.findViewById(R.id.item_offline_layoutrun);
				mHolder.iv_run = (ImageView) convertView
						.findViewById(R.id.item_offline_ivrun);
				mHolder.tv_run = (TextView) convertView
						.findViewById(R.id.item_offline_tvrun);
				mHolder.layout_delete = (LinearLayout) convertView
						.findViewById(R.id.item_offline_layoutdelete);

				mHolder.speed_info = (TextView) convertView
						.findViewById(R.id.item_offline_speed);
				mHolder.info = (TextView) convertView
						.findViewById(R.id.item_offline_free);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
				convertView.setTag(mHolder);
			}

			Map<String, String> mapData = mData.get(position);
			// tid is stored as a string, so a missing or non-numeric value throws
			// NumberFormatException here.
			int tid = Integer.valueOf(mapData.get("tid"));

			// The holder keeps the row's tid, URL and movie id. updateProgressPartly reads the tid
			// through the view tag, and the click listeners read the rest.
			mHolder.tid = tid;
			mHolder.position = position;
			mHolder.address = mapData.get("url");
			mHolder.movieId = mapData.get("movieId");

			mHolder.title.setText(mapData.get("title"));
			mHolder.info.setText(mapData.get("info"));
			mHolder.speed_info.setText(mapData.get("speed_info"));
			mHolder.percent.setProgress(Integer.valueOf(mapData.get("percent"))
					.intValue());
			// Only "stopped" and "started" change the icon and label. Any other value leaves
			// whatever a recycled view last showed.
			final String runState = mapData.get("running");
			if (runState.equals("stopped")) {
				mHolder.iv_run.setBackgroundResource(R.drawable.icon_play);
				mHolder.tv_run.setText("开始下载");
			} else if (runState.equals("started")) {
				mHolder.iv_run.setBackgroundResource(R.drawable.icon_pause);
				mHolder.tv_run.setText("暂停下载");
			}
			
			// A final copy is needed so that the anonymous listeners below can capture the holder.
			final ViewHolder holder=mHolder;

			// runState is captured at bind time, so the toggle acts on the state the row displays.
			// notifyDataSetChanged then rebinds the row with its new state and a fresh listener.
			mHolder.layout_run.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Pausing clears the shared active-task fields, so the polling thread stops
					// posting updates. The row is then saved as stopped, using the last polled
					// sizes.
					if (runState.equals("started")) {
						try {
							MyApplication.getp2p().P2Pdoxpause(
									holder.address.getBytes("GBK"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						MyApplication.downTaskUrl = null;
						currentPosition = -1;
						MyApplication.isDownTask = false;
						MyApplication.downTaskPosition = -1;
						MyApplication.threadRun=false;
						Map<String, String> data = mData.get(position);
						data.put("running", "stopped");
						data.put("speed_info", "--KB/s");
						data.put("info",FileUtil.getSize(dsize)+"/"+FileUtil.getSize(fsize));
						if (fsize == 0) {
							data.put("percent", "0");
						} else {
							// Same tenths-of-a-percent scale as the progress bar, with fsize
							// checked above to avoid dividing by zero.
							data.put("percent", (int) (1000 * dsize / fsize) + "");
						}
						XGUtil.saveList(mData, mHomeActivity);
						mAdapter.notifyDataSetChanged();
					} else if (runState.equals("stopped")) {
						try {
							if (MyApplication.isDownTask) {
								MyApplication.getp2p().P2Pdoxpause(
										MyApplication.downTaskUrl.getBytes("GBK"));
								Map<String, String> beforeData = mData
										.get(MyApplication.downTaskPosition);
								beforeData.put("running", "stopped");
								beforeData.put("speed_info", "--KB/s");
								beforeData.put("info",FileUtil.getSize(dsize)+"/"+FileUtil.getSize(fsize));
								if (fsize == 0) {
									beforeData.put("percent", "0");
								} else {
									beforeData.put("percent", (int) (1000 * dsize / fsize) + "");
								}
							} 
							Log.v(TAG,"downTaskUrl=="+MyApplication.downTaskUrl+"..."+holder.address);
							MyApplication.getp2p().P2Pdoxdownload(
									holder.address.getBytes("GBK"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Making this row the active task and setting threadRun to true lets the
						// polling thread resume posting updates for it.
						currentPosition = position;
						MyApplication.downTaskUrl = holder.address;
						MyApplication.threadRun = true;
						MyApplication.downTaskPosition = position;
						flag = true;
						MyApplication.isDownTask=true;
						mData.get(position).put("running", "started");
						mAdapter.notifyDataSetChanged();
						XGUtil.saveList(mData, mHomeActivity);
					}
				}
			});

			mHolder.layout_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Deletion happens only after the user confirms in the dialog; the negative
					// button just dismisses it.
					new RemindDialog.Builder(mHomeActivity)
					.setTitle("提示")
					.setMessage("确定删除该记录吗?")
					.setNegtive("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							
						}
					})
					.setPositive("删除", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							try {
								// Deleting the active task pauses it and clears the shared state.
								// Deleting a row above the active one shifts later rows up, so
								// downTaskPosition drops by one: active at 4, delete 2, active
								// becomes 3.
								if (MyApplication.isDownTask
										&& holder.address
										.equals(MyApplication.downTaskUrl)) {
									MyApplication.getp2p().P2Pdoxpause(
											MyApplication.downTaskUrl.getBytes("GBK"));
									flag = false;
									currentPosition = -1;
									MyApplication.downTaskUrl = null;
									MyApplication.downTaskPosition = -1;
									MyApplication.threadRun = false;
									MyApplication.isDownTask = false;

								} else if(MyApplication.isDownTask&&position<MyApplication.downTaskPosition){
									MyApplication.downTaskPosition-- ;
								}
								// The P2P task is deleted by its address, then the row is removed
								// by position.
								MyApplication.getp2p().P2Pdoxdel(
										holder.address.getBytes("GBK"));
								mData.remove(position);
							} catch (Exception e) {
								UIHelper.ToastMessage(mHomeActivity, "删除影片失败");
								Log.v(TAG, "UnsupportedEncodingException");
								e.printStackTrace();
							} finally {
								// Runs even when deletion throws, so the shown list and the saved
								// list stay in step with mData.
								mAdapter.notifyDataSetChanged();
								XGUtil.saveList(mData, mHomeActivity);
							}
						}
					})
					.createDialog()
					.show();
					
				}
			});

			mHolder.layout_cover.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A running download is stopped through stopTask before playback starts. A
					// non-numeric movieId throws from parseInt, which is not caught here.
					if (MyApplication.isInit && MyApplication.isDownTask) {
						stopTask();
					}
					String movieId=holder.movieId;
				XGUtil.playXG(holder.address,OffLineDownFragment.this, mHomeActivity, Integer.parseInt(movieId));

				}
			});

			return convertView;
		}

		/**
		 * Holds the cached child views and row data for one recycled row view, attached to that
		 * view as its tag.
		 */
		public final class ViewHolder {
			public String address;
			public int tid;
			public int position;
			public ImageView iv_cover;
			public Button layout_cover;
			public ImageView iv_run;
			public Button playBtn;
			public Button deleteBtn;
			public TextView info;
			public TextView title;
			public TextView speed_info;
			public ProgressBar percent;
			public boolean running;
			public TextView tv_run;
			public Button runBtn;
			public LinearLayout layout_run;
			public LinearLayout layout_delete;
			public String movieId;
		}

	}
	
	 @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
	
	
	/**
	 * On return from the player, the list is reloaded from storage, polling is re-enabled and the
	 * history broadcast is sent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			MyApplication.flag = true;
			mData = XGUtil.loadList(mHomeActivity);
			Log.v(TAG, "mData size--" + mData.size());
			mAdapter.notifyDataSetChanged();
			MyApplication.threadRun=true;
			mHomeActivity.sendBroadcast(new Intent(Cache.broad_history));
	}

	 public void playXG(String url, int code,String title) {
			try {
				// After decoding, a value split on "|" into exactly three parts supplies the ad
				// URL and referrer. Any other count keeps the defaults and uses only the first
				// part.
				String allurl = URLDecoder.decode(url, "UTF-8");
				Log.v("chuifeng", "allurl---" + allurl);
				String adurl = XGConstant.AdUrl;
				String referurl = "xghome://home";

				String[] urls = allurl.split("\\|");

				if (urls.length == 3) {
					adurl = urls[1];
					referurl = urls[2];
				}

				String newurl = urls[0];
				newurl = newurl.replace("xg://", "ftp://");

				int tid = MyApplication.getp2p().P2Pdoxstart(newurl.getBytes("GBK"));

				// The returned task id is kept on MyApplication for use outside this fragment.
				MyApplication.tid=tid;
				Log.v("XGUtil","playXG tid=="+tid);
				
				// The player is pointed at a loopback HTTP address on port 8083, followed by the
				// last path segment of the URL, so "a.mp4" in the example above.
				String currentUri = "http://127.0.0.1:8083/"
						+ Uri.parse(newurl).getLastPathSegment();

				Intent vintent = new Intent(mHomeActivity, VideoPlayerActivity.class);

				Bundle mBundle = new Bundle();
				mBundle.putString("uri", currentUri);
				mBundle.putString("refer", referurl);
				mBundle.putString("ad", adurl);
				mBundle.putString("newurl", newurl);
				mBundle.putString("title", title);

				Log.v("XGUtil", currentUri + "..." + referurl + "..."
						+ adurl);

				vintent.putExtras(mBundle);

				// The result returns to onActivityResult, which reloads the list and restarts
				// polling.
				startActivityForResult(vintent, code);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
	
	/**
	 * Requires an active task: downTaskUrl must be non-null and downTaskPosition a valid index.
	 * Only the encoding exception is caught, so other failures propagate to the caller.
	 */
	public void stopTask() {
		try {
			MyApplication.getp2p().P2Pdoxpause(
					MyApplication.downTaskUrl.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reloads the rows from storage before editing, which replaces the list the adapter reads.
		mData = XGUtil.loadList(mHomeActivity);
		Map<String, String> beforeData = mData
				.get(MyApplication.downTaskPosition);
		beforeData.put("running", "stopped");
		beforeData.put("speed_info", "--KB/s");
		beforeData.put("info",FileUtil.getSize(dsize)+"/"+FileUtil.getSize(fsize));
		if (fsize == 0) {
			beforeData.put("percent", "0");
		} else {
			// Records the row's last percent using the most recently polled sizes.
			beforeData.put("percent", (int) (1000 * dsize / fsize) + "");
		}
		MyApplication.isDownTask = false;
		MyApplication.downTaskUrl = null;
		MyApplication.threadRun = false;
		MyApplication.downTaskPosition = -1;
		flag = false;
		XGUtil.saveList(mData, mHomeActivity);
		mAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mHomeActivity.unregisterReceiver(this.mBroadCast);
		flag = false;
		// Ends the polling thread started in onCreate.
		threadRun=false;
	}

	public class MyBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent data) {
			// Type 0 stops the active task, and type 1 reloads the list and resumes polling. Any
			// other value, including -1 when the extra is missing, is ignored.
			int type = data.getIntExtra("type", -1);
			Log.v("111", "111");
			if (type == 0) {
				stopTask();
			} else if (type == 1) {
				mData=XGUtil.loadList(mHomeActivity);
				mAdapter.notifyDataSetChanged();
			    MyApplication.threadRun=true;
				Log.v("111", "222");
			}
		}
	}

}

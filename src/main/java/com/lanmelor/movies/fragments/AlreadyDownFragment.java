/*
 * Shows the downloaded-items list: XGUtil.loadCacheList loads rows as maps into mData, and
 * MyAdapter renders them. MyBroadCast is registered in onCreate for Cache.broad_alreadyDown and
 * unregistered in onDestroy; it reloads mData whenever another screen announces a change. Deleting
 * a row passes its address to P2Pdoxdel, removes it from mData, saves the list back with
 * XGUtil.saveCacheList and redraws. When the player returns, onActivityResult sets
 * MyApplication.flag to true and broadcasts refreshes to the history and offline lists.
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
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.RemindDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * 已下载
 */
public class AlreadyDownFragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreate; onCreate needs it to register the receiver and
     * load the list.
     */
    private MainActivity mHomeActivity;

    private ListView mListView;
    public MyAdapter mAdapter;
    /**
     * Rows keyed by url, movieId, info and title. MyBroadCast replaces the whole list, so getCount
     * and getView read this field on each call instead of keeping a copy.
     */
    private List<Map<String, String>> mData;
    public MyBroadCast mBroadCast;

    private static String TAG = "AlreadyDownFragment";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHomeActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBroadCast = new MyBroadCast();
        IntentFilter intentFilter = new IntentFilter(Cache.broad_alreadyDown);
        // Registering here and unregistering in onDestroy ties the receiver to the fragment's
        // lifetime rather than to its view.
        mHomeActivity.registerReceiver(mBroadCast, intentFilter);
        //加载已下载列表
        mData = XGUtil.loadCacheList(mHomeActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_history, container, false);

        XGUtil.loadHistoryList(mHomeActivity);
        mListView = (ListView) parentView.findViewById(R.id.fragment_history_lv);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        return parentView;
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The holder travels with the recycled row view, and address and movieId are rewritten
            // on every bind. The click listeners below therefore read whichever row the view
            // currently shows.
            final ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mHomeActivity, R.layout.item_history, null);
                holder = new ViewHolder();
                holder.layout_delete = (LinearLayout) convertView.findViewById(R.id.item_history_delete);
                holder.time = (TextView) convertView.findViewById(R.id.item_history_playtime);
                holder.title = (TextView) convertView.findViewById(R.id.item_history_title);
                holder.layout_play = (Button) convertView.findViewById(R.id.item_history_play);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

                convertView.setTag(holder);
            }
            Map<String, String> mapData = mData.get(position);
            holder.address = mapData.get("url");
            holder.movieId = mapData.get("movieId");//用于跳转获取movieId
            holder.time.setText(mapData.get("info"));
            holder.title.setText(mapData.get("title"));
            // A new listener is set on each bind, so its captured position matches the row just
            // bound.
            holder.layout_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RemindDialog.Builder(mHomeActivity).setTitle("提示").setMessage("确定删除该记录吗?").setNegtive("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositive("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // P2Pdoxdel takes the address as GBK bytes. If that encoding is
                                // unavailable, the exception comes before the removal, so mData
                                // stays untouched and a toast is shown.
                                MyApplication.getp2p().P2Pdoxdel(holder.address.getBytes("GBK"));
                                // The row is removed at the position captured when it was bound.
                                // The whole list is then persisted, so later loadCacheList calls
                                // no longer return it.
                                mData.remove(position);
                                XGUtil.saveCacheList(mData, mHomeActivity);
                                mAdapter.notifyDataSetChanged();
                            } catch (UnsupportedEncodingException e) {
                                UIHelper.ToastMessage(mHomeActivity, "操作失败，发生异常，请退出重新进入");
                                e.printStackTrace();
                            }
                        }
                    }).createDialog().show();
                }
            });
            holder.layout_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String movieId = holder.movieId;
                    // movieId must be a decimal integer string; parseInt throws
                    // NumberFormatException for a missing or non-numeric value.
                    XGUtil.playXG(holder.address, AlreadyDownFragment.this, mHomeActivity, Integer.parseInt(movieId));
                }
            });
            return convertView;
        }

        private String caluteTime(int time) {
            String s = null;
            if (time <= 60) {
                s = "第" + time + "秒处";
            } else if (time <= 3600) {
                int mm = time / 60;
                int ss = time % 60;
                s = "第" + mm + "分" + ss + "秒处";
            } else if (time < 24 * 3600) {
                int hh = time / 3600;
                int mm = (time % 3600) / 60;
                int ss = time % 60;
                s = "第" + hh + "时" + mm + "分" + ss + "秒处";
            }
            return s;
        }

        class ViewHolder {
            public TextView title;
            public TextView time;
            public Button layout_play;
            public LinearLayout layout_delete;
            public String movieId;
            public String address;
        }
    }

    public class MyBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "MyBroadCast");
            // Reloads from storage and swaps the list reference; getCount and getView pick it up
            // on the next redraw.
            mData = XGUtil.loadCacheList(mHomeActivity);
            mAdapter.notifyDataSetChanged();
        }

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
            String newurl = urls[0].replace("xg://", "ftp://");

            // The task id returned for the GBK-encoded URL is kept globally in MyApplication.tid.
            int tid = MyApplication.getp2p().P2Pdoxstart(newurl.getBytes("GBK"));
            MyApplication.tid = tid;
            Log.v("XGUtil", "playXG tid==" + tid);

            // The player reads from port 8083 on the loopback address, using only the file name at
            // the end of newurl.
            String currentUri = "http://127.0.0.1:8083/" + Uri.parse(newurl).getLastPathSegment();

            Intent vintent = new Intent(mHomeActivity, VideoPlayerActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("uri", currentUri);
            mBundle.putString("refer", referurl);
            mBundle.putString("ad", adurl);
            mBundle.putString("newurl", newurl);
            mBundle.putString("title", title);
            Log.v("XGUtil", currentUri + "..." + referurl + "..." + adurl);
            vintent.putExtras(mBundle);
            // Any exception, including decoding, P2P or launch failures, is only printed, and no
            // player starts.
            startActivityForResult(vintent, code);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHomeActivity.unregisterReceiver(mBroadCast);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setting MyApplication.flag lets DownFragment's polling thread read free space again. The
        // two broadcasts make the history and offline lists reload, and the offline one carries
        // the type extra 1.
        MyApplication.flag = true;
        mHomeActivity.sendBroadcast(new Intent(Cache.broad_history));
        Intent intent = new Intent(Cache.broad_offLine);
        intent.putExtra("type", 1);
        mHomeActivity.sendBroadcast(intent);
    }
}

/*
 * Download screen with three tabs (unfinished, finished and history), backed by a MyViewPager of
 * OffLineDownFragment, AlreadyDownFragment and HistoryRecordFragment. Tab clicks and page swipes
 * both go through MENU_STATE and changeMenuState, which keep the selected tab, the page and the
 * indicator bar in step. A thread started in onCreate polls P2PGetFree every two seconds while
 * MyApplication.flag is true and posts changed values to mHandler. The handler may warn about low
 * space and then updates the free-space text and bar through setAvail. onPause clears the flag,
 * onDestroy ends the loop, and updateList broadcasts a reload to all three child lists.
 */
package com.lanmelor.movies.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.lanmelor.movies.MainActivity;
import com.lanmelor.movies.MyApplication;
import com.lanmelor.movies.R;
import com.lanmelor.movies.utils.Cache;
import com.lanmelor.movies.utils.DensityUtil;
import com.lanmelor.movies.utils.FileUtil;
import com.lanmelor.movies.utils.SDUtils;
import com.lanmelor.movies.views.MyViewPager;
import com.lanmelor.movies.views.RemindDialog;

import java.util.List;
import java.util.Map;

/**
 * 下载详情
 */
public class DownFragment extends BaseFragment {
    private MainActivity mHomeActivity;
    private TextView tv_nocomplete, tv_complete, tv_record;
    private View view_bar;
    private MyViewPager mViewPager;
    private int mScreenWidth;
    /**
     * Index of the selected tab and page, 0 to 2, matching the adapter positions.
     */
    private int MENU_STATE = 0;
    private int STATE_NEW = 0;
    private int STATE_NET = 1;
    private int STATE_DOWN = 2;
    /**
     * Set by MyPagerAdapter.getItem when each page is created, so they stay null until then.
     */
    public OffLineDownFragment odf;
    public HistoryRecordFragment hrf;
    public AlreadyDownFragment adf;
    private TextView spaceavail;
    private ProgressBar mProgressBar;
    private ListView mListView;
    private List<Map<String, String>> mData;
    private LinearLayout layout_add;

    private static final String TAG = "DownFragment";

    public long totalSize = 0;
    /**
     * Volatile so the polling thread sees onDestroy's write and leaves its loop.
     */
    public volatile boolean threadRun = true;

    /**
     * Created on the thread that constructs the fragment, so handleMessage runs on that thread's
     * looper and may touch views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            long free = (long) msg.obj;
            long limitFree = 512 * 1024;
            Log.v(TAG, "free==" + free + "...." + limitFree);
            // free/1024 is compared with 524288, so the warning shows when free is below
            // 536,870,912 units as P2PGetFree reports them. For example, 400,000,000 gives
            // 390,625, which triggers the warning.
            if (free / 1024 < limitFree) {
                new RemindDialog.Builder(mHomeActivity).setTitle("警告").setMessage("你的手机存储空间不足500MB,会影响影片的观看，请先清除内存空间,退出后重新进入").
                        setPositive("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).createDialog().show();
            }
            setAvail(totalSize, free);
        }
    };
    /**
     * Last value posted; starting at 0 means the first nonzero reading always gets sent.
     */
    public long oldFree = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHomeActivity = (MainActivity) getActivity();
        mScreenWidth = DensityUtil.getScreenWidth(mHomeActivity);

        totalSize = SDUtils.getSDTotalSize(mHomeActivity);
        new Thread() {

            @Override
            public void run() {
                while (threadRun) {
                    if (MyApplication.flag) {
                        try {
                            // Sleeping before the read means the first value arrives about two
                            // seconds after the flag is set.
                            this.sleep(2000);
                            Message msg = Message.obtain();
                            long free = MyApplication.getp2p().P2PGetFree();
                            // Only changes are posted, so the dialog and the display update on a
                            // new value, not on every tick.
                            if (oldFree != free) {
                                msg.obj = free;
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                                oldFree = free;
                            }


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_down, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mViewPager = (MyViewPager) view.findViewById(R.id.fragment_down_viewpager);
        tv_nocomplete = (TextView) view.findViewById(R.id.fragment_down_nocomplete);
        tv_complete = (TextView) view.findViewById(R.id.fragment_down_complete);
        tv_record = (TextView) view.findViewById(R.id.fragment_down_record);
        view_bar = view.findViewById(R.id.fragment_down_bar);
        spaceavail = (TextView) view.findViewById(R.id.space_available);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_free);
        // The indicator bar is one third of the screen wide and 2dp tall, one slot per tab.
        LinearLayout.LayoutParams bar_params = new LinearLayout.LayoutParams(mScreenWidth / 3, DensityUtil.dip2px(mHomeActivity, 2));
        view_bar.setLayoutParams(bar_params);

        tv_nocomplete.setOnClickListener(this);
        tv_complete.setOnClickListener(this);
        tv_record.setOnClickListener(this);
        initPager();
    }

    private void initPager() {
        mViewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        mViewPager.setCanScroll(true);
        // A limit of 3 keeps all three pages attached while switching tabs.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setOnPageChangeListener(new MyViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The bar moves one third of the pager's movement: on a 1080 px screen, position 1
                // with offset 540 px puts it at 360 + 180 = 540 px.
                int d = (mScreenWidth * position) / 3;
                ViewHelper.setTranslationX(view_bar, positionOffsetPixels / 3 + d);
            }

            @Override
            public void onPageSelected(int position) {
                MENU_STATE = position;
                changeMenuState();
                ViewHelper.setTranslationX(view_bar, (mScreenWidth * position) / 3);
            }
        });
        // Applies the initial state 0 so the first tab is marked selected.
        changeMenuState();
    }

    private void changeMenuState() {
        switch (MENU_STATE) {
            case 0:
                tv_nocomplete.setSelected(true);
                tv_complete.setSelected(false);
                tv_record.setSelected(false);
                break;
            case 1:
                tv_nocomplete.setSelected(false);
                tv_complete.setSelected(true);
                tv_record.setSelected(false);
                break;
            case 2:
                tv_nocomplete.setSelected(false);
                tv_complete.setSelected(false);
                tv_record.setSelected(true);
                break;
            default:
                break;
        }
        // Jumps without animation; when called from onPageSelected, the pager is already on this
        // page.
        mViewPager.setCurrentItem(MENU_STATE, false);

    }

    class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment
            // for that position, so the odf, adf and hrf fields are set only on those calls.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    odf = new OffLineDownFragment();
                    fragment = odf;
                    break;
                case 1:
                    adf = new AlreadyDownFragment();
                    fragment = adf;
                    break;
                case 2:
                    hrf = new HistoryRecordFragment();
                    fragment = hrf;
                    break;
                default:
                    odf = new OffLineDownFragment();
                    fragment = odf;
                    break;
            }
            return fragment;
        }
    }

    public void setAvail(long all, long free) {
        String availstr = FileUtil.getSize(free);

        spaceavail.setText(availstr);

        // Progress is the used share in thousandths: all 32,000 and free 8,000 give 24,000 × 1000
        // / 32,000 = 750. all must be nonzero, because the long division by zero throws.
        mProgressBar.setProgress(Math.round((all - free) * 1000 / all));

    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing the flag stops the polling thread from reading free space until something sets
        // it again, as AlreadyDownFragment.onActivityResult does.
        MyApplication.flag = false;

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the polling loop; the thread exits after its current pass.
        threadRun = false;

    }


    /**
     * Sends the same refresh broadcasts as AlreadyDownFragment.onActivityResult, plus
     * broad_alreadyDown so the finished list reloads too.
     */
    public void updateList() {
        mHomeActivity.sendBroadcast(new Intent(Cache.broad_alreadyDown));
        mHomeActivity.sendBroadcast(new Intent(Cache.broad_history));
        Intent intent = new Intent(Cache.broad_offLine);
        intent.putExtra("type", 1);
        mHomeActivity.sendBroadcast(intent);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.fragment_down_nocomplete://"未完成"
                // The guard skips redundant work when the tapped tab is already current.
                if (MENU_STATE != 0) {
                    MENU_STATE = 0;
                    changeMenuState();
                }
                break;
            case R.id.fragment_down_complete://"已完成"
                if (MENU_STATE != 1) {
                    MENU_STATE = 1;
                    changeMenuState();
                }
                break;
            case R.id.fragment_down_record://"历史记录"
                if (MENU_STATE != 2) {
                    MENU_STATE = 2;
                    changeMenuState();
                }
                break;
        }
    }
}

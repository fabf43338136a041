package com.lanmelor.movies;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nineoldandroids.view.ViewHelper;
import com.lanmelor.movies.entitys.MovieInfoEntity;
import com.lanmelor.movies.entitys.MovieList;
import com.lanmelor.movies.entitys.OtherMovieInfo;
import com.lanmelor.movies.entitys.OtherMovieResult;
import com.lanmelor.movies.lazylist.ImageLoader;
import com.lanmelor.movies.utils.AnimUtil;
import com.lanmelor.movies.utils.DensityUtil;
import com.lanmelor.movies.utils.FileUtil;
import com.lanmelor.movies.utils.MyRequestCallBack;
import com.lanmelor.movies.utils.UIHelper;
import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.MyDrawerLayout;
import com.lanmelor.movies.views.OtherMoviePopup;
import com.lanmelor.movies.widget.VideoView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseActivity implements VideoView.VideoPlayerInterface {

    private  static String TAG = "VideoPlayerActivity";

    private static MyApplication mApplication;
    /**
     * Shared by the ad page client and `mHandler`: `onPageStarted` schedules a 5 s task on it, and
     * both `onPageFinished` and message 2 cancel it. Being static, one timer serves every instance
     * of the activity.
     */
    private static Timer mTimer;
    /**
     * Filled only on an ACTION_VIEW launch; in this class it is only logged.
     */
    private static String mVideoPath;

    /**
     * Set true when the user ends a tap, gesture or seek-bar drag; `hideLoop` clears it and
     * schedules the bars to hide 4 s later. It is static and volatile, so every instance and
     * thread sees the same flag.
     */
    public static volatile boolean isVisible = false;

    public VideoView mVideoView;
    private WebView mWebView;

    private TextView tv_fileName, tv_order;

    private LinearLayout containLayout;
    private Button btn_cache;
    private Button btn_juji;
    private Button btn_other;
    private GridView drawer_gv;
    private ListView mListView;
    private TextView drawer_title;
    private LinearLayout other_back;
    private LinearLayout drawer_cancel;
    private FrameLayout drawer_ll;
    private LinearLayout anim_drawerLayout;
    private ImageView anim_drawerIv;
    private LinearLayout otherLayout;
    private TextView other_title;
    private MyAdapter mAdapter;
    private MyListAdapter mListAdapter;
    private MyDrawerLayout mDrawerLayout;

    private ImageView progressBar_iv, volumeImg, brightImg;
    private TextView progressBar_tv, startTime, endTime;
    private LinearLayout layout_progressBar, layout_xuanji, layout_back;
    private RelativeLayout layout_top;
    private LinearLayout layout_bottom;
    private ImageButton ib_start;

    private TextView mBufferingProgress;
    private View mBufferingIndicator;
    private TextView mBufferingMsg;

    /**
     * Written by the polling thread in `onCreate` and shown on the main thread by message 1 of
     * `mUpdateHandler`.
     */
    private String bufmsg = "正在缓冲...";
    private String bufProgress = "0%";
    private AudioManager am;
    private WindowManager.LayoutParams lp;
    private SeekBar movieBar, volumeBar, brightBar;
    private Window window;
    /**
     * `volumeProgress` and `brightProgress` are the committed percentages, 0 to 100. The two
     * current values hold the live value during a drag and are copied back at ACTION_UP.
     */
    private int maxVolume, currentVolume, volumeProgress, brightProgress,
            currentVolumeProgress, currentBrightProgress;
    /**
     * Window brightness as a fraction from 0 to 1, read from the system setting (0 to 255) divided
     * by 255.
     */
    private float brightScreen;
    private boolean durationSet = false;
    /**
     * Raw screen coordinates of the touch that started the current gesture and of its latest move,
     * in pixels.
     */
    private int downX = 0;
    private int downY = 0;
    private int moveX = 0;
    private int moveY = 0;
    /**
     * True while a touch still counts as a tap; a vertical swipe clears it, so `showTab` toggles
     * the bars only after a tap.
     */
    private boolean isShowTab = false;
    private boolean isShowBuffer = false;// 是否显示缓冲信息
    /**
     * 0 means the swipe changes volume (touch began on the right half), 1 means brightness (left
     * half).
     */
    private int seekType = 0;
    private long mDuration;
    private long mPosition;

    /**
     * The loops and threads keep running while their flag is true; `onDestroy` clears all three so
     * each stops at its next check.
     */
    public volatile boolean stopMessageThread = true;
    public volatile boolean visibleThread = true;
    public volatile boolean updateThread = true;
    /**
     * Passed once to the video view in `findViewId`.
     */
    private volatile boolean isUpdate = true;

    /**
     * Last path segment of `playUri`: the shown name, the history title and the `k` key of the ad
     * page.
     */
    public String filename;
    private int screenHeight;
    private int screenWidth;
    private List<MovieInfoEntity> tvList = Collections.emptyList();
    /**
     * Episodes from the drama request and films from the related request; the two adapters read
     * these lists directly by position.
     */
    private ArrayList<MovieList> movieList = new ArrayList<MovieList>();
    private ArrayList<OtherMovieInfo> otherMovieList = new ArrayList<OtherMovieInfo>();
    /**
     * Receives the body of each flagPopupDrama response; it must be set through `setPoupup` before
     * such a response arrives.
     */
    private PopupInterface pif;
    private LinearLayout collectLayout;
    private ImageView collectIv;
    /**
     * Which drawer panel is selected: 0 none, 1 episodes, 2 cache, 3 related. `showBtnStatus`
     * mirrors it on the three buttons, and closing the drawer resets it to 0.
     */
    private int btn_status = 0;
    private String playUri;
    private String mRefer;
    private String newUrl;
    private String mAdUrl;
    private int movieId;
    private LinearLayout shareLayout;
    /**
     * Time of the last back press that showed the exit toast; 0 at start, so the first press
     * always only warns.
     */
    private long exitTime;
    /**
     * Local favourite state; it starts false on every launch and is flipped before the server
     * answers.
     */
    private boolean isCollect = false;
    private Thread messageThread;
    Timer timer;
    private ScreenStatusReceiver ssr;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    private ImageLoader loader;
    /**
     * Set after a list loads successfully, so reopening the drawer reuses the list instead of
     * requesting it again.
     */
    private boolean otherDataLoad = false;
    private boolean jujiDataLoad = false;
    /**
     * Message 2 comes from the ad timer 5 s after a page started. If the page is still below 100%
     * progress, the ad is blanked and hidden, the video and bars are shown, playback starts and
     * the timer is dropped. A page at 100% is left in place.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            switch (msg.what) {
                case 2:
                    if (mWebView.getProgress() < 100) {
                        mWebView.loadUrl("javascript:document.body.innerHTML=\"\"");
                        mWebView.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                        layout_bottom.setVisibility(View.VISIBLE);
                        layout_top.setVisibility(View.VISIBLE);
                        mVideoView.start();
                        mTimer.cancel();
                        mTimer.purge();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the launch extras, binds the views through `findViewId`, starts the two UI loops and
     * the buffering poller, and registers the screen receiver. `findViewId` must come after the
     * extras, because it parses `playUri` and loads the ad from `mAdUrl`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loader = new ImageLoader(this);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        // Not counted, so the one release in onDestroy ends every acquire of a resume.
        wakeLock.setReferenceCounted(false);
        // Screen sizes are kept for the gesture split, which compares against half the width, and
        // for the drawer widths.
        screenHeight = DensityUtil.getScreenHeight(this);
        mApplication = (MyApplication) getApplication();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.activity_player);
        screenWidth = DensityUtil.getScreenWidth(this);

        final Intent intent = getIntent();
        final String intentAction = intent.getAction();
        // An ACTION_VIEW launch carries its address in the intent data; that branch sets only the
        // static `mVideoPath`.
        if (!TextUtils.isEmpty(intentAction)
                && intentAction.equals(Intent.ACTION_VIEW)) {
            mVideoPath = intent.getDataString();
            mVideoPath.replaceAll("xg" + "://", "ftp" + "://");
            Log.v("URL",mVideoPath);
        }

        // The extras are required. A launch without them, or without "uri", fails when playUri is
        // parsed in findViewId.
        Bundle b= getIntent().getExtras();
        playUri =  b.getString("uri");
        mRefer = b.getString("refer");
        mAdUrl = b.getString("ad");
        newUrl = b.getString("newurl");
        movieId = b.getInt("movieId");
        Log.v("555", "newurl--" + playUri + "..."+newUrl);
        // Must run after the extras are read, because it uses `playUri`, `mAdUrl` and `filename`.
        findViewId();
        // 播放进度每秒刷新, 控制栏显示几秒后自动隐藏
        mMessageHandler.post(progressLoop);
        mMessageHandler.post(hideLoop);

        // Sleeps 1 s, then loops until `onDestroy` clears `updateThread`. While the player reports
        // buffering, it reads the download speed and percent of the task, formats them and posts
        // message 1, so the texts change only on the main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    while (updateThread) {
                        if(isShowBuffer){
                            String speed =  FileUtil.getSize(MyApplication.getp2p().P2Pgetspeed(-1));
                            int pt = MyApplication.getp2p().P2Pgetpercent();
                            Log.v(TAG, "getPercent==" + pt + "...getSpeed==" + speed);
                            bufmsg = speed + "/s";
                            bufProgress = String.valueOf(pt)+" % ";
                            // A 0 percent or the "-- KB" speed placeholder falls back to the
                            // default buffering text and 0%.
                            if (pt == 0 || speed.equals("-- KB")) {
                                bufmsg = "正在缓冲";
                                bufProgress = "0%";
                            }
                            mUpdateHandler.obtainMessage(1).sendToTarget();
                            Thread.sleep(1000);
                        }

                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //动态注册锁屏广播
        ssr = new ScreenStatusReceiver();
        // Pauses playback when the screen turns off and resumes it when the user unlocks; the
        // receiver is unregistered in `onDestroy`.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(ssr, intentFilter);
    }

    /**
     * Binds the views, wires the click listeners, seeds the volume and brightness bars from the
     * system, sets up both drawer lists, and loads the video and the ad page. It is called once
     * from `onCreate`.
     */
    private void findViewId() {
        mBufferingProgress = (TextView) findViewById(R.id.activity_player_tvProgress);
        tv_fileName = (TextView) findViewById(R.id.mediacontroller_file_name);

        layout_progressBar = (LinearLayout) findViewById(R.id.progressbar_ll);
        progressBar_iv = (ImageView) findViewById(R.id.progressbar_iv);
        progressBar_tv = (TextView) findViewById(R.id.progressbar_tv);
        movieBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        volumeBar = (SeekBar) findViewById(R.id.volume_seekbar);
        brightBar = (SeekBar) findViewById(R.id.brightness_seekbar);

        volumeImg = (ImageView) findViewById(R.id.sound_img);
        brightImg = (ImageView) findViewById(R.id.brightness_img);

        startTime = (TextView) findViewById(R.id.mediacontroller_time_current);
        endTime = (TextView) findViewById(R.id.mediacontroller_time_total);
        layout_back = (LinearLayout) findViewById(R.id.layout_ib_back);
        layout_top = (RelativeLayout) findViewById(R.id.activity_player_toplayout);
        layout_bottom = (LinearLayout) findViewById(R.id.activity_player_bottomlayout);
        ib_start = (ImageButton) findViewById(R.id.mediacontroller_play_pause);

        collectLayout = (LinearLayout) findViewById(R.id.activity_player_collect);
        collectIv = (ImageView) findViewById(R.id.activity_player_collectiv);
        shareLayout = (LinearLayout) findViewById(R.id.activity_player_share);
        collectIv.setSelected(isCollect);
        containLayout = (LinearLayout) findViewById(R.id.activity_player_containlayout);
        btn_cache = (Button) findViewById(R.id.activity_player_huancun);
        btn_juji = (Button) findViewById(R.id.activity_player_juji);
        btn_other = (Button) findViewById(R.id.activity_player_xiangguan);
        mListView = (ListView) findViewById(R.id.activity_player_lv);
        other_title = (TextView) findViewById(R.id.activity_player_othertitle);
        other_back = (LinearLayout) findViewById(R.id.activity_player_othercancel);
        otherLayout = (LinearLayout) findViewById(R.id.activity_player_otherlayout);

        btn_cache.setOnClickListener(this);
        btn_juji.setOnClickListener(this);
        btn_other.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        other_back.setOnClickListener(this);

        initListView();

        // Unmutes the music stream and routes the hardware volume keys to it, so the keys and
        // `volumeBar` act on the same stream.
        am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer percentage of the stream index: for example 7 of a maximum of 15 gives 7*100/15
        // = 46.
        volumeProgress = (currentVolume * 100 / maxVolume);
        if(currentVolume == 0){
            volumeImg.setBackgroundResource(R.drawable.soundoff);
        }else {
            volumeImg.setBackgroundResource(R.drawable.soundon);
        }
        // The volume listener is attached further down, so this `setProgress` moves the bar
        // without touching the stream.
        volumeBar.setProgress(volumeProgress);


        // If the setting is missing, `brightScreen` keeps its previous value, which is 0 on the
        // first call.
        try {
            // 获取原系统亮度
            brightScreen = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            Log.v(TAG, "brightScreen == " + brightScreen);

        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        window = getWindow();
        // `lp` is the window's attribute object, kept for the brightness listener, which writes
        // `screenBrightness` into it and calls `setAttributes` on every change.
        lp = window.getAttributes();
        lp.screenBrightness = brightScreen;
        brightProgress = (int) (brightScreen * 100);
        // For example 128/255 ≈ 0.50 gives a progress of 50. The brightness listener is not
        // attached yet, so this only positions the bar.
        brightBar.setProgress(brightProgress);
        layout_back.setOnClickListener(this);
        ib_start.setOnClickListener(this);

        volumeImg.setOnClickListener(this);
        brightImg.setOnClickListener(this);

        mDrawerLayout = (MyDrawerLayout) findViewById(R.id.activity_player_drawerlayout);
        anim_drawerLayout = (LinearLayout) findViewById(R.id.activity_player_animlayout);
        anim_drawerIv = (ImageView) findViewById(R.id.activity_player_animimg);
        drawer_title = (TextView) findViewById(R.id.activity_player_title);
        drawer_cancel = (LinearLayout) findViewById(R.id.activity_player_cancel);
        drawer_cancel.setOnClickListener(this);
        tv_order = (TextView) findViewById(R.id.activity_player_order);
        drawer_ll = (FrameLayout) findViewById(R.id.activity_player_layout);
        drawer_gv = (GridView) findViewById(R.id.activity_player_gv);
        // The episode grid takes half the screen width, matching the drawer and the list built in
        // `initListView`.
        LinearLayout.LayoutParams lv_params = new LinearLayout.LayoutParams(
                DensityUtil.getScreenWidth(this) / 2,
                LinearLayout.LayoutParams.FILL_PARENT);
        drawer_gv.setLayoutParams(lv_params);
        mAdapter = new MyAdapter();
        drawer_gv.setAdapter(mAdapter);

        // Picking an episode first stores the history and download record of the current film and
        // stops its task through `XGUtil`. `playXG` then relaunches this activity with the episode
        // and finishes this one.
        drawer_gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long arg3) {
                updateHistory(filename, mVideoView.getCurrentPosition());
                saveRecord();
                XGUtil.stopTask(VideoPlayerActivity.this);
                String url = movieList.get(position).url;
                playXG(url, 0,movieId);

            }
        });

        // Each slide step moves the button column left by `halfWidth` times the slide fraction.
        // For example, with a width of 1080 px and a slide of 0.5 the shift is -270 px, so the
        // buttons travel with the drawer.
        final int halfWidth = screenWidth/2;
        mDrawerLayout.setDrawerListener(new DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                Log.v("555", "onDrawerSlide-" + arg1);
                ViewHelper.setTranslationX(containLayout, -halfWidth*arg1);
            }

            @Override
            public void onDrawerOpened(View arg0) {

            }

            @Override
            public void onDrawerClosed(View arg0) {
                // Closing the drawer by any means clears the selection, so the next button press
                // opens it again.
                btn_status = 0;
                showBtnStatus();

            }
        });

        mBufferingIndicator = findViewById(R.id.buffering_indicator);
        mBufferingMsg = (TextView)findViewById(R.id.buffering_msg);
        mVideoView = (VideoView) findViewById(R.id.video_view);

        // The seek bar and time texts are also handed to the video view along with the buffering
        // indicator.
        mVideoView.setIsUpdate(isUpdate);
        mVideoView.setMediaBufferingIndicator(mBufferingIndicator, movieBar,
                startTime, endTime);

        // playUri is the local address built by playXG. Its last path segment doubles as the file
        // name shown, the history title and the ad page key.
        mVideoView.setVideoURI(Uri.parse(playUri));
        filename = Uri.parse(playUri).getLastPathSegment();
        tv_fileName.setText(filename);
        mVideoView.setPlayerInterface(this);
        mVideoView.setFileName(filename);
        // 从历史记录的位置开始播放
        mVideoView.seekTo(loadHistory(filename));
        mVideoView.requestFocus();

        // A tap toggles the bars. A mostly vertical drag changes volume on the right half or
        // brightness on the left half, through the matching seek bar so its listener does the
        // work.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isShowTab = true;
                        // Copies the committed values, so a tap with no move writes them back
                        // unchanged at ACTION_UP.
                        currentVolumeProgress = volumeProgress;
                        currentBrightProgress = brightProgress;
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:

                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();

                        int disX = moveX - downX;
                        int disY = moveY - downY;
                        // A drag counts as a swipe once it is more than 20 px vertical and less
                        // than 50 px horizontal; any other movement stays a tap.
                        if (Math.abs(disY) > 20 && Math.abs(disX) < 50) {
                            isShowTab = false;
                            // The overlay icon and `seekType` are chosen only once per gesture,
                            // when the overlay first appears; ACTION_UP hides it again.
                            if (layout_progressBar.getVisibility() != View.VISIBLE) {
                                layout_progressBar.setVisibility(View.VISIBLE);
                                if (downX > screenWidth / 2) {
                                    seekType = 0;
                                    if(currentVolume == 0){
                                        progressBar_iv.setBackgroundResource(R.drawable.soundoff);
                                    }else{
                                        progressBar_iv.setBackgroundResource(R.drawable.soundon);
                                    }

                                } else {
                                    seekType = 1;
                                    progressBar_iv.setBackgroundResource(R.drawable.brightness_icon);
                                }
                            }

                            if (seekType == 0) {
                                // Moving up raises the value, one percent per 5 px beyond the 20
                                // px dead zone. For example, starting at 50 and moving up by 80
                                // gives (-80-20)/5 = -20, so 70; moving down by 120 gives
                                // (120-20)/5 = 20, so 30. The result is clamped to 0 to 100.
                                currentVolumeProgress = volumeProgress - ((disY - 20) / 5);
                                if (currentVolumeProgress > 100) {
                                    currentVolumeProgress = 100;
                                } else if (currentVolumeProgress < 0) {
                                    currentVolumeProgress = 0;
                                }
                                // Fires the volume bar listener, which sets the stream and updates
                                // the overlay text and icons.
                                volumeBar.setProgress(currentVolumeProgress);
                            } else if (seekType == 1) {
                                currentBrightProgress = brightProgress
                                        - ((disY - 20) / 5);
                                if (currentBrightProgress > 100) {
                                    currentBrightProgress = 100;
                                } else if (currentBrightProgress < 0) {
                                    currentBrightProgress = 0;
                                }
                                brightBar.setProgress(currentBrightProgress);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Commits the gesture values, restarts the hide countdown, and re-reads
                        // the stream volume and the system brightness setting.
                        isVisible = true;
                        volumeProgress = currentVolumeProgress;
                        brightProgress = currentBrightProgress;
                        currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        try {
                            // 获取原系统亮度
                            brightScreen = Settings.System.getInt(getContentResolver(),
                                    Settings.System.SCREEN_BRIGHTNESS) / 255.0f;

                        } catch (SettingNotFoundException e) {
                            e.printStackTrace();
                        }
                        layout_progressBar.setVisibility(View.INVISIBLE);
                        // Toggles the bars only if the touch stayed a tap.
                        showTab();
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the video view from receiving the touches itself.
                return true;
            }
        });

        // Must run after `mVideoView` is bound, since it hides the video behind the ad page.
        refreshWeb();
        // The bar runs from 0 to 1000, the scale used by `setPlayProgress`. Releasing seeks
        // proportionally: for example 7,200,000 ms * 250 / 1000 = 1,800,000 ms, the 30 minute
        // mark.
        movieBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isVisible = true;
                Log.v(TAG, "onStopTrackingTouch");
                mDuration = mVideoView.getDuration();
                mVideoView.seekTo((mDuration * seekBar.getProgress()) / 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the bars are shown and `isVisible` is cleared, so `hideLoop`
                // schedules no new hide.
                isVisible = false;
                layout_top.setVisibility(View.VISIBLE);
                layout_bottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        // Releasing commits the bar value as the gesture baseline, so the next swipe starts from
        // it.
        volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                isVisible = true;
                currentVolumeProgress = arg0.getProgress();
                volumeProgress = currentVolumeProgress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                isVisible = false;
                layout_top.setVisibility(View.VISIBLE);
                layout_bottom.setVisibility(View.VISIBLE);
            }

            // Maps the percentage to a stream index with no system UI. For example, with a maximum
            // of 15, 46% gives 15*46/100 = 6. Progress 0 shows the mute label and icons.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean arg2) {

                Log.v(TAG, "onProgressChanged == " + progress);
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        (maxVolume * progress) / 100, 0);

                if(progress == 0){
                    progressBar_tv.setText("静音");
                    progressBar_iv.setBackgroundResource(R.drawable.soundoff);
                    volumeImg.setBackgroundResource(R.drawable.soundoff);
                }else{
                    progressBar_tv.setText(progress + "%");
                    progressBar_iv.setBackgroundResource(R.drawable.soundon);
                    volumeImg.setBackgroundResource(R.drawable.soundon);
                }

            }
        });

        brightBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isVisible = true;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        isVisible = false;
                        layout_top.setVisibility(View.VISIBLE);
                        layout_bottom.setVisibility(View.VISIBLE);
                    }

                    // The percentage becomes the window brightness fraction, for example 30 to
                    // 0.3. This changes only this window, not the system setting.
                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress,
                                                  boolean arg2) {
                        float bright = progress / 100.0f;
                        // 设置窗口亮度
                        lp.screenBrightness = bright;
                        // 改变后的亮度设置
                        window.setAttributes(lp);
                        progressBar_tv.setText(progress + "%");
                    }
                });
    }

    /**
     * The related films list takes half the screen width; tapping a row opens an `OtherMoviePopup`
     * for that film's id on the right side.
     */
    private void initListView() {
        LinearLayout.LayoutParams lv_params = new LinearLayout.LayoutParams(
                DensityUtil.getScreenWidth(this) / 2,
                LinearLayout.LayoutParams.FILL_PARENT);
        mListView.setLayoutParams(lv_params);
        mListAdapter = new MyListAdapter();
        mListView.setAdapter(mListAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                String id = otherMovieList.get(pos).id;
                OtherMoviePopup omp = new OtherMoviePopup(
                        VideoPlayerActivity.this, id);
                omp.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0,
                        0);

            }
        });
    }

    /**
     * Callback for the popup's drama request; in this class only `onSuccess` is called, from
     * `onSuccessResult`.
     */
    public interface PopupInterface {
        public void onSuccess(String s);

        public void onFailer(String s);
    }

    public void setPoupup(PopupInterface pif) {
        this.pif = pif;
    }

    /**
     * Dispatches HTTP responses by the flag given to `MyRequestCallBack`. flagOther fills the
     * related list: on success it shows the list, stops the loading animation and sets
     * `otherDataLoad`; on failure it shows an error toast and leaves the flag false, so the next
     * open requests again.
     */
    @Override
    public void onSuccessResult(String result, int flag) {
        super.onSuccessResult(result, flag);
        Log.v("555", "onSuccessResult Str--" + result);

        switch (flag) {
            case XGConstant.flagOther:
                OtherMovieResult omr = OtherMovieResult.parseToT(result, OtherMovieResult.class);
                if (omr != null && omr.data != null) {
                    otherMovieList = omr.data;
                    other_title.setText(omr.type);
                    mListAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);
                    anim_drawerLayout.setVisibility(View.INVISIBLE);
                    AnimUtil.loadImgStop(anim_drawerIv);
                    otherDataLoad = true;
                } else {
                    // 错误
                    UIHelper.ToastMessage(this,"出错啦");
                }

                break;
            // flagDrama expects an object with `count`, `name` and a `data` array of title and url
            // pairs. `movieList` is replaced before parsing. On a JSONException the grid stays
            // hidden and `jujiDataLoad` stays false, so the next open requests again.
            case XGConstant.flagDrama:
                movieList = new ArrayList<>();
                try {
                    JSONObject jo = new JSONObject(result);
                    // The value is not kept, but a missing `count` key throws and takes the error
                    // path.
                    jo.getInt("count");
                    String name = jo.getString("name");
                    JSONArray ja = jo.getJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        MovieList ml = new MovieList();
                        JSONObject jso = ja.getJSONObject(i);
                        ml.title = jso.getString("title");
                        ml.url = jso.getString("url");
                        movieList.add(ml);
                    }

                    drawer_title.setText(name);
                    mAdapter.notifyDataSetChanged();
                    drawer_gv.setVisibility(View.VISIBLE);
                    anim_drawerLayout.setVisibility(View.INVISIBLE);
                    AnimUtil.loadImgStop(anim_drawerIv);
                    jujiDataLoad = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case XGConstant.flagPopupDrama:
                pif.onSuccess(result);

                break;

            default:
                break;
        }

    }

    /**
     * Shows the two bars and the button column only when both bars are hidden; otherwise hides all
     * three.
     */
    private void showTab() {
        if (isShowTab) {
            if (layout_bottom.getVisibility() != View.VISIBLE
                    && layout_top.getVisibility() != View.VISIBLE) {
                layout_bottom.setVisibility(View.VISIBLE);
                layout_top.setVisibility(View.VISIBLE);
                containLayout.setVisibility(View.VISIBLE);
            } else {
                layout_bottom.setVisibility(View.GONE);
                layout_top.setVisibility(View.GONE);
                containLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * `true` adds the fullscreen and no-limits window flags, and `false` clears the same two.
     */
    private void full(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * Opens the analytics session, with crash capture, for the visible period; `onStop` closes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, XGConstant.flurryKey);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Position at the last pause in milliseconds, -1 before any pause; `onRestart` seeks back to
     * it.
     */
    private long savePosition = -1;
    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
            ib_start.setImageResource(R.drawable.mediacontroller_play_button);
        }
        // Read even when already paused, so a position paused by hand is kept as well.
        savePosition = mVideoView.getCurrentPosition();
    }

    public void playXG(String url, int code, int id) {

        try {
            String allurl = URLDecoder.decode(url, "UTF-8");
            Log.v("chuifeng", "allurl---" + allurl);
            String adurl = XGConstant.AdUrl;
            String referurl = "xghome://home";

            String[] urls = allurl.split("\\|");
            if (urls.length == 3) {
                adurl = urls[1];
                referurl = urls[2];
            }

            String newurl = urls[0].replace("xg://", "ftp://");
            String currentUri = "http://127.0.0.1:8083/" + Uri.parse(newurl).getLastPathSegment();

            // The same local address, ignoring case, means the film is already playing: only a
            // toast appears and nothing restarts.
            if (currentUri.equalsIgnoreCase(playUri)) {
                UIHelper.ToastMessage(VideoPlayerActivity.this,"当前影片正在播放");
            } else {
                // Starts a peer-to-peer task with the address encoded as GBK bytes and publishes
                // its id in `MyApplication.tid`, which `saveRecord` reads. A new instance of this
                // activity then gets the extras, and this one finishes.
                int tid = MyApplication.getp2p().P2Pdoxstart(newurl.getBytes("GBK"));
                MyApplication.tid = tid;
                Intent vintent = new Intent(VideoPlayerActivity.this, VideoPlayerActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("uri", currentUri);
                mBundle.putString("refer", referurl);
                mBundle.putString("ad", adurl);
                mBundle.putString("newurl", newurl);
                mBundle.putInt("movieId", id);
                vintent.putExtras(mBundle);
                vintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(vintent);
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scales position and buffer to the 0 to 1000 bar. For example, 90,000 ms of 3,600,000 ms
     * gives 25, and 40% buffered gives 400. The long product avoids int overflow on long films,
     * and a duration of 0 or less leaves the primary progress as it was.
     */
    private void setPlayProgress() {
        int position = mVideoView.getCurrentPosition();
        int duration = mVideoView.getDuration();
        if (duration > 0) {
            long pos = 1000L * position / duration;
            movieBar.setProgress((int) pos);
        }
        int percent = mVideoView.getBufferPercentage();
        movieBar.setSecondaryProgress(percent * 10);

        mDuration = duration;
        mPosition = position;
        startTime.setText(generateTime(mPosition));
        endTime.setText(generateTime(mDuration));
    }

    /**
     * Milliseconds to HH:MM:SS with no wrap on hours: 3,725,000 ms is 3725 s, which gives
     * 01:02:05. Locale.US keeps the digits ASCII.
     */
    private static String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * 控件点击事件监听器
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back saves the history and download record, returns `newUrl` as the result and finishes,
        // as a double back press does. Each drawer button acts only when its panel is not already
        // selected.
        switch (v.getId()) {

            case R.id.activity_player_share:
                UIHelper.ToastMessage(this, "开发中...");
                break;
            case R.id.activity_player_collect:
                showCollectStatus();
                break;
            case R.id.layout_ib_back:
                updateHistory(filename, mVideoView.getCurrentPosition());
                saveRecord();
                Intent intent = new Intent();
                intent.putExtra("url", newUrl);
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.mediacontroller_play_pause:
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    ib_start.setImageResource(R.drawable.mediacontroller_play_button);
                } else {
                    mVideoView.start();
                    ib_start.setImageResource(R.drawable.mediacontroller_pause_button);
                }
                break;
            // Setting the bar to 0 fires the volume listener, which mutes the stream and shows the
            // mute icons.
            case R.id.sound_img:
                volumeBar.setProgress(0);
                break;
            case R.id.activity_player_cancel:
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                break;
            case R.id.activity_player_othercancel:
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
                break;
            // Opens the episodes panel. On the first open it shows the loading animation and
            // requests the drama list for `movieId`, which arrives in `onSuccessResult` under
            // flagDrama.
            case R.id.activity_player_juji:
                if (btn_status != 1) {
                    btn_status = 1;
                    showBtnStatus();
                    tv_order.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.GONE);
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                    if (!jujiDataLoad) {
                        drawer_gv.setVisibility(View.INVISIBLE);
                        anim_drawerLayout.setVisibility(View.VISIBLE);
                        AnimUtil.loadImgStart(anim_drawerIv);
                        Log.v("111", "url--" + XGConstant.movieDrama + movieId);
                        MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET,
                                XGConstant.movieDrama + movieId, null,
                                new MyRequestCallBack(this, XGConstant.flagDrama));
                    }
                }
                break;
            // Opens the cache panel with the order text visible; this panel sends no request.
            case R.id.activity_player_huancun:
                if (btn_status != 2) {
                    btn_status = 2;
                    showBtnStatus();
                    tv_order.setVisibility(View.VISIBLE);
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
                break;
            // Opens the related panel and, until a list has loaded, requests it for `movieId`; the
            // answer arrives under flagOther.
            case R.id.activity_player_xiangguan:
                if (btn_status != 3) {
                    btn_status = 3;
                    showBtnStatus();
                    tv_order.setVisibility(View.GONE);
                    otherLayout.setVisibility(View.VISIBLE);
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                    if (!otherDataLoad) {
                        anim_drawerLayout.setVisibility(View.VISIBLE);
                        AnimUtil.loadImgStart(anim_drawerIv);
                        MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET,
                                XGConstant.otherUrl + movieId, null,
                                new MyRequestCallBack(this, XGConstant.flagOther));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flips `isCollect` and the icon at once, then sends the remove request (type 2) or the add
     * request (type 1) for `filename`; the answer does not change the state back.
     */
    private void showCollectStatus() {
        if(isCollect){
            isCollect = false;
            String baseUrl = XGConstant.getFavor(this, filename, 2);
            MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET,
                    baseUrl, null, new MyRequestCallBack(this,XGConstant.flagCancelFavor));
        }else{
            isCollect = true;
            String baseUrl = XGConstant.getFavor(this, filename, 1);
            MyApplication.getHttpUtilsInstance().send(HttpRequest.HttpMethod.GET,
                    baseUrl, null, new MyRequestCallBack(this,XGConstant.flagFavor));
        }
        collectIv.setSelected(isCollect);

    }

    /**
     * Selects at most one of the three buttons, matching `btn_status`; any value outside 0 to 3
     * leaves them as they are.
     */
    private void showBtnStatus() {
        switch (btn_status) {
            case 0:
                btn_juji.setSelected(false);
                btn_cache.setSelected(false);
                btn_other.setSelected(false);
                break;
            case 1:
                btn_juji.setSelected(true);
                btn_cache.setSelected(false);
                btn_other.setSelected(false);
                break;
            case 2:
                btn_juji.setSelected(false);
                btn_cache.setSelected(true);
                btn_other.setSelected(false);
                break;
            case 3:
                btn_juji.setSelected(false);
                btn_cache.setSelected(false);
                btn_other.setSelected(true);
                break;
            default:
                break;

        }
    }

    /**
     * Looks up the download entry whose url equals `newUrl` and writes its running state and its
     * downloaded/total size text into that map.
     */
    private void saveMovieInfo() {
        List<Map<String, String>> mData = XGUtil.loadList(this);

        for (Map<String, String> m : mData) {
            if (m.get("url").equals(newUrl)) {
                int tid = Integer.valueOf(m.get(1));
                long dsize = MyApplication.getp2p().P2Pgetdownsize(tid);
                long fsize = MyApplication.getp2p().P2Pgetfilesize(tid);
                m.put("running", "started");
                m.put("info", FileUtil.getSize(dsize) + "/" + FileUtil.getSize(fsize));
                Log.v(TAG, FileUtil.getSize(dsize) + "/" + FileUtil.getSize(fsize));
                break;
            }
        }

    }
    /**
     * Covers the video with the ad page for `filename`, for example `mAdUrl` + "?k=ep02.mp4". It
     * loads without cache, with JavaScript and DOM storage on and file access off. The page client
     * decides when the video is shown.
     */
    @SuppressLint("NewApi")
    public void refreshWeb() {

        mWebView = (WebView) findViewById(R.id.adview);

        mWebView.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.INVISIBLE);
        WebSettings setting = mWebView.getSettings();
        mWebView.setWebViewClient(new webViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setDomStorageEnabled(true);

        // A transparent page background lets the player show through any empty part of the ad.
        mWebView.setBackgroundColor(0);
        mWebView.getBackground().setAlpha(0);
        setting.setDatabaseEnabled(true);
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        setting.setAllowFileAccess(false);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.loadUrl(mAdUrl + "?k=" + filename);
    }

    /**
     * Keeps the screen on while in the foreground; the lock is released only in `onDestroy`.
     */
    @Override
    protected void onResume() {
        super.onResume();

        wakeLock.acquire();

    }

    /**
     * Coming back from a stop shows the video again and seeks to the position saved in `onPause`.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(mVideoView!=null) {
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.seekTo(savePosition);
        }

    }


    /**
     * Clearing the three flags ends the UI loops and the background threads at their next check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopMessageThread = false;
        visibleThread = false;
        updateThread = false;
        wakeLock.release();
        unregisterReceiver(ssr);
    }

    /*
     * 当先广告和正片有间隔时, 等待正片开始播放
     */
    public void waitToStart() {
        // Polls every 100 ms off the main thread until the player reports a positive duration,
        // i.e. the film is prepared, then starts it; onDestroy's updateThread ends the wait.
        new Thread(new Runnable() {
            // `updateThread` also ends the wait when the activity is destroyed before the film is
            // ready.
            public void run() {
                try {
                    while (mVideoView.getDuration() <= 0 && updateThread) {
                        Thread.sleep(100);
                    }
                    mVideoView.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Records the play position in milliseconds for every history entry whose url equals `newUrl`,
     * with no early exit. If none matches, it adds an entry titled `name`. The whole list is then
     * saved.
     */
    public void updateHistory(String name, int dur) {
        boolean haveSameName = false;
        List<Map<String, String>> mData = XGUtil.loadHistoryList(this);
        mVideoView.getDuration();

        for (Map<String, String> m : mData) {
            if (m.get("url").equals(newUrl)) {
                haveSameName = true;
                m.put("duration", dur + "");
                m.put("movieId", movieId + "");
            }
        }

        if (!haveSameName) {
            Map<String, String> mapData = new HashMap<String, String>();
            mapData.put("url", newUrl);
            mapData.put("duration", dur + "");
            mapData.put("title", name);
            mapData.put("movieId", movieId + "");
            mData.add(mapData);
        }

        XGUtil.saveHistoryList(mData, this);
    }

    /**
     * Looks entries up by title, not by url, and the last match wins; it returns 0 when nothing
     * matches, so playback starts from the beginning.
     */
    private int loadHistory(String name) {
        int ret = 0;
        List<Map<String, String>> mData = XGUtil.loadHistoryList(this);
        for (Map<String, String> m : mData) {
            if (m.get("title").equals(name)) {
                ret = Integer.parseInt(m.get("duration"));
            }
        }
        return ret;
    }

    /**
     * Stores the task of `MyApplication.tid` in the download list and does nothing while `tid` is
     * -1. Either branch publishes the entry's index and url in the `MyApplication` fields and
     * clears `threadRun`.
     */
    public void saveRecord() {
        if (MyApplication.tid == -1)
            return;

        List<Map<String, String>> mData = XGUtil.loadList(this);

        boolean haveSameUrl = false;

        for (int i = 0; i < mData.size(); ++i) {
            Map<String, String> m = mData.get(i);
            Log.v("myApp", "newUrl==" + newUrl);
            if (m.get("url").equals(newUrl)) {
                haveSameUrl = true;
                long dsize = MyApplication.getp2p().P2Pgetdownsize(MyApplication.tid);
                long fsize = MyApplication.getp2p().P2Pgetfilesize(MyApplication.tid);
                // For an existing entry, only an unknown total size (0) resets its percent;
                // otherwise the stored percent is left as it was.
                if (fsize == 0) {
                    m.put("percent", "0");

                }
                m.put("info", FileUtil.getSize(dsize) + "/" + FileUtil.getSize(fsize));
                m.put("running", "started");
                m.put("tid", String.valueOf(MyApplication.tid));
                m.put("speed_info", "--KB");
                m.put("movieId", movieId+"");
                MyApplication.isDownTask = true;
                MyApplication.downTaskPosition = i;
                MyApplication.downTaskUrl = newUrl;
                MyApplication.threadRun = false;
                break;
            }
        }

        if (!haveSameUrl) {
            Map<String, String> map = new HashMap<String, String>();
            long dsize = MyApplication.getp2p().P2Pgetdownsize(MyApplication.tid);
            long fsize = MyApplication.getp2p().P2Pgetfilesize(MyApplication.tid);
            map.put("info", FileUtil.getSize(dsize) + "/" + FileUtil.getSize(fsize));
            // A new entry with an unknown total size returns before `saveList`, so nothing is
            // stored until the size is known.
            if (fsize == 0) {
                map.put("percent", "0");
                return;
            }
            // Per-mille, not percent: 300,000,000 of 1,200,000,000 bytes gives 250.
            map.put("percent", (int) (1000 * dsize / fsize) + "");
            map.put("url", newUrl);
            map.put("title", Uri.parse(newUrl).getLastPathSegment());
            map.put("speed_info", "--KB");
            map.put("running", "started");
            map.put("tid", String.valueOf(MyApplication.tid));
            map.put("movieId", movieId+"");
            mData.add(map);

            MyApplication.isDownTask = true;
            // The new entry is the last one, so its index is size - 1.
            MyApplication.downTaskPosition = mData.size() - 1;
            MyApplication.downTaskUrl = newUrl;
            MyApplication.threadRun = false;

        }

        XGUtil.saveList(mData, this);
    }

    /**
     * Back must be pressed twice within 1500 ms: the first press warns and stamps the time, and
     * the second saves and finishes with `newUrl` as the result. Back is always consumed; other
     * keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 1500) {
                Toast.makeText(getApplicationContext(), "在按一次退出",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                updateHistory(filename, mVideoView.getCurrentPosition());
                saveRecord();
                Intent intent = new Intent();
                intent.putExtra("url", newUrl);
                setResult(RESULT_OK, intent);
                finish();
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Called by the video view; it switches the buffering poller in `onCreate` on and off.
     */
    @Override
    public void showBufferMsg(boolean isShow) {
        isShowBuffer = isShow;

    }


    /**
     * Applies the texts prepared by the poller on the main thread.
     */
    Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    mBufferingMsg.setText(bufmsg);
                    mBufferingProgress.setText(bufProgress);
                }
                break;
            }
        }
    };

    /**
     * Message 1 hides both bars; the handler also runs `progressLoop` and `hideLoop`.
     */
    Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    layout_top.setVisibility(View.GONE);
                    layout_bottom.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Runs setPlayProgress once a second on the main thread until onDestroy clears
     * stopMessageThread.
     */
    private final Runnable progressLoop = new Runnable() {
        @Override
        public void run() {
            if (stopMessageThread) {
                setPlayProgress();
                mMessageHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Hides the bars (message 1) a few seconds after isVisible was set, until onDestroy clears
     * visibleThread.
     */
    private final Runnable hideLoop = new Runnable() {
        @Override
        public void run() {
            if (visibleThread) {
                if (isVisible) {
                    isVisible = false;
                    // Dropping the pending hide restarts the 4 s countdown: a tap at 0 s and
                    // another at 3 s hide the bars at about 7 s, plus up to the 0.5 s poll.
                    mMessageHandler.removeMessages(1);
                    mMessageHandler.sendEmptyMessageDelayed(1, 4000);
                }
                mMessageHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Declares the player operations: start and pause, duration, position and buffer queries, a
     * seek by long position, and the pause and seek capability checks.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(long pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

    }


    /**
     * Watches the ad page: a 5 s timer starts with each page, loading finished cancels it, and
     * links and errors switch to the video.
     */
    class webViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A redirect starts a page again; the timer of the page before it is dropped.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();

            TimerTask tt = new TimerTask() {

                public void run() {
                    Message msg = new Message();
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
            };
            // One-shot: 5 s after the page started, message 2 reaches `mHandler`, which switches
            // to the video only if the page is still loading.
            mTimer.schedule(tt, 5000);// 5秒
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mTimer.cancel();
            mTimer.purge();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("quitad://")) {
                mWebView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                waitToStart();
            } else if (url.contains("xgjout=1")) {
                url.contains(".apk");
            }
            return true;
        }
        /**
         * A load error blanks the page and starts the video at once, without waiting for
         * preparation.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
            Log.e("onReceivedError", "webview error "+errorCode);
            view.loadUrl("javascript:document.body.innerHTML=\"\"");
            mWebView.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mVideoView.start();
        }
    }
    /**
     * Rows of `otherMovieList` using a view holder stored in the view tag. Cover images load at 80
     * by 100 dp, with `XGConstant.urlHeader` prefixed to each image path.
     */
    public class MyListAdapter extends BaseAdapter {

        private ViewHolder vh;
        int width = DensityUtil.dip2px(VideoPlayerActivity.this, 80);
        int height = DensityUtil.dip2px(VideoPlayerActivity.this, 100);

        @Override
        public int getCount() {
            return otherMovieList.size();
        }

        /**
         * Returns the position itself; callers read `otherMovieList` directly.
         */
        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup arg2) {

            // New rows are inflated once and keep their holder in the tag; recycled rows reuse it.
            if (view == null) {
                vh = new ViewHolder();
                view = View.inflate(VideoPlayerActivity.this,
                        R.layout.item_other_lv, null);

                vh.iv_cover = (ImageView) view
                        .findViewById(R.id.item_other_cover);
                vh.douban_tv = (TextView) view
                        .findViewById(R.id.item_other_doubantv);
                vh.type_describle = (TextView) view
                        .findViewById(R.id.item_other_typetv);
                vh.content = (TextView) view
                        .findViewById(R.id.item_other_describle);
                vh.title = (TextView) view.findViewById(R.id.item_other_name);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            OtherMovieInfo omi = otherMovieList.get(pos);
            vh.douban_tv.setText(omi.doubanScore);
            vh.type_describle.setText(omi.typeDescrible);
            vh.content.setText(omi.descriple);
            vh.title.setText(omi.title);
            loader.DisplayImage(
                    XGConstant.urlHeader + omi.img, vh.iv_cover,
                    width, height);

            return view;
        }

        class ViewHolder {
            public String url;
            public TextView content;
            public TextView title;
            public TextView douban_tv;
            public TextView type_describle;
            public ImageView iv_cover;
        }
    }

    /**
     * Episode cells of `movieList`; the cell showing the currently playing episode is drawn in
     * blue.
     */
    class MyAdapter extends BaseAdapter {

        int itemWidth;

        ViewHolder mHolder;

        /**
         * Fits five cells and six 10 dp gaps into half the screen: a width of 1080 px with 30 px
         * gaps (density 3) gives (540-180)/5 = 72 px.
         */
        public MyAdapter() {
            super();
            int width = DensityUtil.getScreenWidth(VideoPlayerActivity.this);
            int spacing = DensityUtil.dip2px(VideoPlayerActivity.this, 10);
            itemWidth = (width / 2 - spacing * 6) / 5;
        }

        @Override
        public int getCount() {
            return movieList.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled cells are reused as they are, and their children are looked up again on
            // each call.
            if (view == null) {
                view = View.inflate(VideoPlayerActivity.this,
                        R.layout.item_drawer_gv, null);
            }
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.item_popup_ll);
            AbsListView.LayoutParams ll_params = new AbsListView.LayoutParams(
                    itemWidth, LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(ll_params);
            TextView tv = (TextView) view.findViewById(R.id.item_popup_tv);
            MovieList ml = movieList.get(i);
            // Highlights the episode that is currently playing (its xg:// link is newUrl as ftp://).
            if (ml.url.replace("xg://", "ftp://").equalsIgnoreCase(newUrl)) {
                tv.setTextColor(Color.parseColor("#0099ff"));
            } else {
                tv.setTextColor(Color.parseColor("#ffffff"));
            }
            tv.setText(movieList.get(i).title);

            return view;
        }

        class ViewHolder {
            public TextView name;
        }
    }

    /**
     * Handles only unlock, which resumes a paused film, and screen off, which pauses a playing
     * one. Screen on is registered but falls through both branches.
     */
    public class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Intent.ACTION_SCREEN_OFF:屏幕从亮到暗时发送的广播
            //Intent.ACTION_SCREEN_ON:屏幕从暗到亮时发送的广播
            //Intent.ACTION_USER_PRESENT:屏幕由锁定状态变到解锁状态
            Log.v("111", "action=="+intent.getAction());
            if (intent != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
                if(mVideoView != null && !mVideoView.isPlaying()){
                    mVideoView.start();
                    ib_start.setImageResource(R.drawable.mediacontroller_pause_button);
                }
            }else if(intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                if(mVideoView != null && mVideoView.isPlaying()){
                    mVideoView.pause();
                    ib_start.setImageResource(R.drawable.mediacontroller_play_button);
                }
            }
        }
    }
}

/*
 * Plays films through XGUtil.playXG and the VideoPlayerActivity it starts, with Robolectric's
 * media player told each film's length and preparation delay. Tests check the ad page shown first,
 * playback resuming from history, the media controls, and the drawers of episodes and related
 * films. They also cover favourites sent to the site, the wake lock, the back key and touch
 * gestures. Main-looper time is advanced with idle() and frame(); waitFor() is used where a result
 * depends on the engine or the site, and the ad timeout is measured with real sleeps.
 */
package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.OtherMoviePopup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {
	/**
	 * Films are served from this host; the player plays the same paths on http port 8083.
	 */
	private static final String FTP = "ftp://127.0.0.1:18089/";

	/** The host serves the film; the app plays its xg:// link and the system starts the player. */
	private VideoPlayerActivity play(MainActivity main, String file, int id, int prepareMs) {
		media(file, prepareMs);
		XGUtil.playXG("xg://127.0.0.1:18089/" + file, main.hf, main, id);
		return launchNext(main, VideoPlayerActivity.class);
	}

	private static void media(String file, int prepareMs) {
		// Every film lasts 3725000 ms, which the controller shows as 01:02:05; prepareMs delays
		// the player's preparation.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8083/" + file),
				new ShadowMediaPlayer.MediaInfo(3725000, prepareMs));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static WebViewClient ad(VideoPlayerActivity p) {
		return shadowOf((WebView) p.findViewById(R.id.adview)).getWebViewClient();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms, running each task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles a second and draws a frame as the display would: the drawer's slide runs in frames. */
	private static void frame(Activity a) {
		idle(1000);
		View decor = a.getWindow().getDecorView();
		// Drawing the whole window onto a bitmap of its size gives the drawer its frame.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		idle(0);
	}

	private static void tap(AdapterView<?> list, int pos) {
		// Builds the row with the adapter instead of reading a child of the list.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private static void touch(View v, int action, int y) {
		// The event is at x 250 with the given y, so a move to a smaller y is an upward drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 250, y, 0));
	}

	@Test
	public void xgLinkShowsTheAdThenPlaysFromHistoryWithControlsAndBackSavesThePosition() throws Exception {
		MainActivity main = launch(MainActivity.class);
		Map<String, String> seen = new HashMap<String, String>();
		seen.put("url", FTP + "film7-2.mp4");
		seen.put("title", "film7-2.mp4");
		seen.put("duration", "65000");
		seen.put("movieId", "7");
		XGUtil.saveHistoryList(List.of(seen), main);
		// History holds film7-2 at 65000 ms, so the film should resume at 65 s; preparation takes
		// 2000 ms.
		VideoPlayerActivity p = play(main, "film7-2.mp4", 7, 2000);
		WebView adView = (WebView) p.findViewById(R.id.adview);
		assertEquals("http://127.0.0.1:18089/ad.html?k=film7-2.mp4", shadowOf(adView).getLastLoadedUrl());
		assertTrue(adView.isShown());
		assertEquals("film7-2.mp4", text(p, R.id.mediacontroller_file_name));
		assertTrue("buffering while the player prepares", p.findViewById(R.id.buffering_indicator).isShown());
		waitFor("the engine's speed", () -> text(p, R.id.buffering_msg).endsWith("KB/s"));

		assertTrue(ad(p).shouldOverrideUrlLoading(adView, "quitad://x"));
		assertFalse(adView.isShown());
		idle(2000);
		waitFor("the film plays", () -> p.mVideoView.isPlaying());
		assertFalse(p.findViewById(R.id.buffering_indicator).isShown());
		assertEquals(65, p.mVideoView.getCurrentPosition() / 1000);
		idle(1000);
		SeekBar bar = (SeekBar) p.findViewById(R.id.mediacontroller_seekbar);
		// One second on, the position is 66 s of 3725 s: 1000 * 66 / 3725 = 17 on the bar's
		// 0..1000 scale.
		assertEquals(1000 * 66 / 3725, bar.getProgress());
		assertEquals("01:02:05", text(p, R.id.mediacontroller_time_total));
		// The current time reads 05 or 06 seconds depending on when the controller last refreshed.
		assertTrue(text(p, R.id.mediacontroller_time_current).matches("00:01:0[56]"));

		ImageView playPause = (ImageView) p.findViewById(R.id.mediacontroller_play_pause);
		playPause.performClick();
		assertFalse(p.mVideoView.isPlaying());
		assertEquals(R.drawable.mediacontroller_play_button, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertTrue(p.mVideoView.isPlaying());
		assertEquals(R.drawable.mediacontroller_pause_button, shadowOf(playPause.getDrawable()).getCreatedFromResId());

		// Seeking to 500 of 1000 gives 1862500 ms; one second later that is 1863 s, shown as
		// 00:31:03.
		bar.setProgress(500);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(1000);
		int at = p.mVideoView.getCurrentPosition();
		assertEquals(1863, at / 1000);
		assertEquals(500, bar.getProgress());
		assertEquals("00:31:03", text(p, R.id.mediacontroller_time_current));

		// The back button finishes with RESULT_OK and the URL, and the one history row is updated
		// in place with the new position rather than added again.
		p.findViewById(R.id.layout_ib_back).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(FTP + "film7-2.mp4", shadowOf(p).getResultIntent().getStringExtra("url"));
		List<Map<String, String>> history = XGUtil.loadHistoryList(main);
		assertEquals(1, history.size());
		assertEquals(String.valueOf(at), history.get(0).get("duration"));
	}

	@Test
	public void drawersListEpisodesAndRelatedFilmsPlayThemAndFavouriteReachesTheSite() throws Exception {
		MainActivity main = launch(MainActivity.class);
		VideoPlayerActivity p = play(main, "film7-1.mp4", 7, 0);
		// The episode drawer lists film 7's two episodes from the site with the playing one
		// highlighted; tapping the other finishes this player and starts a new one for it.
		p.findViewById(R.id.activity_player_juji).performClick();
		assertTrue(p.findViewById(R.id.activity_player_juji).isSelected());
		AdapterView<?> grid = (AdapterView<?>) p.findViewById(R.id.activity_player_gv);
		waitFor("the episodes", () -> grid.getAdapter().getCount() == 2);
		assertEquals("西游新记", text(p, R.id.activity_player_title));
		TextView first = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.item_popup_tv);
		TextView second = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_popup_tv);
		assertEquals("第1集", first.getText().toString());
		assertEquals("the playing one is highlighted", Color.parseColor("#0099ff"), first.getCurrentTextColor());
		assertEquals(Color.WHITE, second.getCurrentTextColor());
		DrawerLayout drawer = (DrawerLayout) p.findViewById(R.id.activity_player_drawerlayout);
		// The drawer only settles open after a frame is drawn.
		frame(p);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		assertEquals(160, p.findViewById(R.id.activity_player_layout).getLeft());
		p.findViewById(R.id.activity_player_huancun).performClick();
		assertTrue(p.findViewById(R.id.activity_player_huancun).isSelected());
		assertTrue(p.findViewById(R.id.activity_player_order).isShown());
		tap(grid, 1);
		assertTrue(p.isFinishing());
		media("film7-2.mp4", 0);
		VideoPlayerActivity p2 = launchNext(p, VideoPlayerActivity.class);
		assertEquals("film7-2.mp4", text(p2, R.id.mediacontroller_file_name));

		ImageView star = (ImageView) p2.findViewById(R.id.activity_player_collectiv);
		// Each favourite click sends one request to the site: type 1 adds and type 2 removes.
		p2.findViewById(R.id.activity_player_collect).performClick();
		assertTrue(star.isSelected());
		waitFor("the favourite", () -> site.favours.size() == 1);
		assertEquals("film7-2.mp4", site.favours.get(0).get("name"));
		assertEquals("1", site.favours.get(0).get("type"));
		p2.findViewById(R.id.activity_player_collect).performClick();
		assertFalse(star.isSelected());
		waitFor("the removal", () -> site.favours.size() == 2);
		assertEquals("2", site.favours.get(1).get("type"));

		p2.findViewById(R.id.activity_player_xiangguan).performClick();
		AdapterView<?> list = (AdapterView<?>) p2.findViewById(R.id.activity_player_lv);
		waitFor("the related films", () -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("功夫小子", ((TextView) row.findViewById(R.id.item_other_name)).getText().toString());
		ImageView cover = (ImageView) row.findViewById(R.id.item_other_cover);
		waitFor("the cover", () -> cover.getDrawable() != null);

		// A related film opens an OtherMoviePopup of its episodes; playing one starts the player
		// for film 8 and finishes this one.
		tap(list, 0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup instanceof OtherMoviePopup && popup.isShowing());
		AdapterView<?> episodes = (AdapterView<?>) popup.getContentView().findViewById(R.id.item_popup_othergv);
		waitFor("film 8's episodes", () -> episodes.getAdapter().getCount() == 1);
		assertEquals("功夫小子", ((TextView) popup.getContentView().findViewById(R.id.item_popup_othertitle)).getText());
		tap(episodes, 0);
		Intent next = shadowOf(p2).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8083/film8.mp4", next.getStringExtra("uri"));
		assertEquals(8, next.getIntExtra("movieId", 0));
		assertTrue(p2.isFinishing());
	}

	@Test
	public void adPageGivesWayOnLoadErrorAndAfterFiveSeconds() throws Exception {
		MainActivity main = launch(MainActivity.class);
		VideoPlayerActivity failed = play(main, "film7-1.mp4", 7, 0);
		WebView adView = (WebView) failed.findViewById(R.id.adview);
		// A load error hides the ad at once and starts the film.
		ad(failed).onReceivedError(adView, WebViewClient.ERROR_HOST_LOOKUP, "down", "http://127.0.0.1:18089/ad.html");
		assertFalse(adView.isShown());
		assertTrue(failed.mVideoView.isShown());
		waitFor("the film plays", () -> failed.mVideoView.isPlaying());

		// an ad page that redirects, then finishes loading, stays
		VideoPlayerActivity redirected = play(main, "film9.mp4", 9, 0);
		WebView redirectedAd = (WebView) redirected.findViewById(R.id.adview);
		String adUrl = shadowOf(redirectedAd).getLastLoadedUrl();
		// Two starts, the second a redirect, followed by a finish: this ad page must still be
		// shown at the end, after slow's timeout has passed.
		ad(redirected).onPageStarted(redirectedAd, adUrl, null);
		ad(redirected).onPageStarted(redirectedAd, adUrl + "&r=1", null);
		ad(redirected).onPageFinished(redirectedAd, adUrl + "&r=1");

		VideoPlayerActivity slow = play(main, "film3.mp4", 3, 0);
		WebView slowAd = (WebView) slow.findViewById(R.id.adview);
		ad(slow).onPageStarted(slowAd, shadowOf(slowAd).getLastLoadedUrl(), null);
		// The five seconds are measured with real sleeps: at 4.5 s the ad still shows, and by 5.3
		// s exactly one timeout message of kind 2 waits on the player's handler.
		Thread.sleep(4500);
		idle(0);
		assertTrue("still the ad page", slowAd.isShown());
		Thread.sleep(800);
		Field handler = VideoPlayerActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		assertEquals("one timeout message", 1, queued((Handler) handler.get(slow), 2));
		waitFor("the film plays", () -> slow.mVideoView.isPlaying());
		assertFalse(slowAd.isShown());
		assertTrue(slow.findViewById(R.id.activity_player_bottomlayout).isShown());
		assertTrue("the redirected ad page", redirectedAd.isShown());
	}

	/** How many of the handler's messages of this kind wait in the main queue. */
	private static int queued(Handler h, int what) throws Exception {
		// Walks the queue's private linked list from mMessages through each next, holding the
		// queue's lock as MessageQueue does, and counts the messages for h with the given what.
		MessageQueue queue = Looper.getMainLooper().getQueue();
		Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
		head.setAccessible(true);
		next.setAccessible(true);
		int n = 0;
		synchronized (queue) {
			for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
				n += m.getTarget() == h && m.what == what ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void theScreenIsKeptOnOnlyUntilThePlayerCloses() throws Exception {
		MainActivity main = launch(MainActivity.class);
		media("film9.mp4", 0);
		XGUtil.playXG("xg://127.0.0.1:18089/film9.mp4", main.hf, main, 9);
		ActivityController<VideoPlayerActivity> c = Robolectric
				.buildActivity(VideoPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// The wake lock taken when the player is set up survives a pause and resume, and is
		// released once the activity is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		c.pause().resume(); // the screen locked and unlocked
		c.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backKeyTwiceWithinOneAndAHalfSecondsSavesHistoryAndTheDownload() throws Exception {
		MainActivity main = launch(MainActivity.class);
		VideoPlayerActivity p = play(main, "film7-1.mp4", 7, 0);
		// The ad is dismissed without a view; only the link matters here.
		ad(p).shouldOverrideUrlLoading(null, "quitad://x");
		waitFor("the film plays", () -> p.mVideoView.isPlaying());
		waitFor("the engine knows the size", () -> MyApplication.getp2p().P2Pgetfilesize(MyApplication.tid) > 0);
		idle(3000);
		int at = p.mVideoView.getCurrentPosition();
		assertTrue(at >= 3000);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only toasts; a second press within 1.5 s finishes.
		assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("在按一次退出", ShadowToast.getTextOfLatestToast());
		// 1600 ms is past the 1.5 s window, so the next press counts as a first press again and
		// the one after it finishes.
		Thread.sleep(1600);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse("too late: the first press again", p.isFinishing());
		p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(p.isFinishing());
		assertEquals(FTP + "film7-1.mp4", shadowOf(p).getResultIntent().getStringExtra("url"));

		// History keeps the position reached, and the partly fetched film is saved as a running
		// download at index 0.
		Map<String, String> h = XGUtil.loadHistoryList(main).get(0);
		assertEquals("film7-1.mp4", h.get("title"));
		assertEquals(String.valueOf(at), h.get("duration"));
		assertEquals("7", h.get("movieId"));
		List<Map<String, String>> downs = XGUtil.loadList(main);
		assertEquals(1, downs.size());
		assertEquals(FTP + "film7-1.mp4", downs.get(0).get("url"));
		assertEquals("film7-1.mp4", downs.get(0).get("title"));
		assertEquals("started", downs.get(0).get("running"));
		assertEquals(FTP + "film7-1.mp4", MyApplication.downTaskUrl);
		assertEquals(0, MyApplication.downTaskPosition);
	}

	@Test
	public void playingEpisodeOnlyToastsAndFailedRelatedAnswerLoadsAgain() throws Exception {
		MainActivity main = launch(MainActivity.class);
		VideoPlayerActivity p = play(main, "film7-1.mp4", 7, 0);
		p.findViewById(R.id.activity_player_juji).performClick();
		AdapterView<?> grid = (AdapterView<?>) p.findViewById(R.id.activity_player_gv);
		waitFor("the episodes", () -> grid.getAdapter().getCount() == 2);
		// Tapping the episode already playing only toasts and starts nothing.
		tap(grid, 0);
		assertEquals("当前影片正在播放", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(p).getNextStartedActivity());
		assertFalse(p.isFinishing());

		// Film 99 is unknown to the site, so the related-films request fails with a toast, the
		// second of the test. Closing the drawer and reopening the tab sends the request again.
		VideoPlayerActivity unknown = play(main, "film9.mp4", 99, 0);
		unknown.findViewById(R.id.activity_player_xiangguan).performClick();
		waitFor("an error toast", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("出错啦", ShadowToast.getTextOfLatestToast());
		frame(unknown);
		unknown.findViewById(R.id.activity_player_othercancel).performClick();
		frame(unknown);
		assertFalse(unknown.findViewById(R.id.activity_player_xiangguan).isSelected());
		unknown.findViewById(R.id.activity_player_xiangguan).performClick();
		waitFor("a second request and toast", () -> ShadowToast.shownToastCount() == 3);
	}

	@Test
	public void dragOnTheRightChangesVolumeTapTogglesBarsWhichHideThemselves() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Volume 6 shows as 40 on the bar; after an upward drag of 120 px the bar reads 68 and the
		// stream is set to 10. Both pairs fit a maximum of 15: 6 / 15 = 40%, and 68% of 15 = 10.2.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		MainActivity main = launch(MainActivity.class);
		VideoPlayerActivity p = play(main, "film7-1.mp4", 7, 0);
		SeekBar volume = (SeekBar) p.findViewById(R.id.volume_seekbar);
		View top = p.findViewById(R.id.activity_player_toplayout);
		assertEquals(40, volume.getProgress());

		touch(p.mVideoView, MotionEvent.ACTION_DOWN, 300);
		touch(p.mVideoView, MotionEvent.ACTION_MOVE, 180);
		assertEquals(68, volume.getProgress());
		assertEquals("68%", text(p, R.id.progressbar_tv));
		touch(p.mVideoView, MotionEvent.ACTION_UP, 180);
		assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A drag leaves the bars as they were; after 5 s they hide, and a tap without movement
		// shows both bars again.
		assertTrue("a drag is no tap", top.isShown());
		idle(5000);
		assertFalse("the bars hide by themselves", top.isShown());
		touch(p.mVideoView, MotionEvent.ACTION_DOWN, 300);
		touch(p.mVideoView, MotionEvent.ACTION_UP, 300);
		assertTrue(top.isShown());
		assertTrue(p.findViewById(R.id.activity_player_bottomlayout).isShown());

		ImageView speaker = (ImageView) p.findViewById(R.id.sound_img);
		// The speaker button mutes the stream to 0 and swaps its icon.
		speaker.performClick();
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("静音", text(p, R.id.progressbar_tv));
		assertEquals(R.drawable.soundoff, shadowOf(speaker.getBackground()).getCreatedFromResId());
	}
}

/*
 * Drives the push-notification path end to end under Robolectric. openNotification sends the push
 * service's opened broadcast with a JSON extra holding a url, runs the main looper so a receiver
 * can react, and launches the PushMessageActivity that the broadcast started. The two tests then
 * work the activity's WebView: first through its JavaScript bridge (episode picker, back), then
 * through its WebViewClient link routing (player, in-app, browser), and finally check the
 * broadcasts sent once all activities close.
 */
package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import cn.jpush.android.api.JPushInterface;

import com.lanmelor.movies.utils.Cache;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushMessageTest extends AppTestBase {
	/**
	 * With this page loaded, the play link for film3.mp4 is expected to start the player with
	 * movieId 3.
	 */
	private static final String PAGE = "http://127.0.0.1:18089/vod-read-id-3.html";

	/** The push service's broadcast for an opened notification, then the page it starts. */
	private PushMessageActivity openNotification() {
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
		opened.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"" + PAGE + "\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(opened);
		// Without idling the main looper the receiver has not run yet, so no started activity
		// would be recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PushMessageActivity.class.getName(), start.getComponent().getClassName());
		return launch(PushMessageActivity.class, start);
	}

	@Test
	public void anOpenedNotificationLoadsItsPageWithTheBridge() {
		PushMessageActivity push = openNotification();
		WebView wv = (WebView) push.findViewById(R.id.activity_push_wv);
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());

		External bridge = (External) shadowOf(wv).getJavascriptInterface("_cordovaNative");
		// The JSON lists a single episode; the test expects the picker popup to show with its
		// cancel button hidden.
		bridge.getMovieUrl("{\"count\":1,\"name\":\"青山故事\",\"data\":[{\"title\":\"第1集\",\"url\":\"xg://127.0.0.1:18089/film3.mp4\"}]}");
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(picker.isShowing());
		assertEquals(View.GONE, picker.getContentView().findViewById(R.id.item_popup_cancel).getVisibility());

		bridge.getBackEvent();
		assertTrue(push.isFinishing());
	}

	@Test
	public void aPlayLinkPlaysTheFilmOfThePageAndLeavingRefreshesTheCacheLists() {
		PushMessageActivity push = openNotification();
		WebView wv = (WebView) push.findViewById(R.id.activity_push_wv);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "xg://127.0.0.1:18089/film3.mp4");
		Intent play = shadowOf(push).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(3, play.getIntExtra("movieId", 0));
		assertEquals("http://127.0.0.1:8083/film3.mp4", play.getStringExtra("uri"));
		assertTrue(MyApplication.tid > 0);

		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "services://share");
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());

		// an off-site link goes to the browser; the page reads no files
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.org/x");
		Intent browser = shadowOf(push).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/x", browser.getDataString());
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
		assertFalse(wv.getSettings().getAllowFileAccess() || wv.getSettings().getAllowFileAccessFromFileURLs());
		// A link on the film site itself does load inside the WebView, unlike the off-site link
		// above.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:18089/vod-read-id-8.html");
		assertEquals("http://127.0.0.1:18089/vod-read-id-8.html", shadowOf(wv).getLastLoadedUrl());

		push.finish();
		// The cache-list broadcasts are expected only once the activities close, so they are read
		// after closeActivities.
		closeActivities();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		boolean history = false, offLine = false;
		for (Intent i : sent) {
			history |= Cache.broad_history.equals(i.getAction());
			// Only an offline broadcast whose "type" extra is 1 counts; a missing extra reads as
			// -1 and fails the check.
			offLine |= Cache.broad_offLine.equals(i.getAction()) && i.getIntExtra("type", -1) == 1;
		}
		assertTrue(history && offLine);
	}
}

/*
 * Drives the home and rank tabs' page pagers through their WebView clients and the JavaScript
 * bridge, then checks the pages kept, the player and browser intents started and the download list
 * saved. The static helpers read the pager's pages by reflection and follow links the way a
 * WebView hands them to its client. Each helper that triggers work idles the main looper
 * afterwards, so whatever the app posts has run before the asserts read the pager. Each test
 * launches its own MainActivity. The bridge is called either from a separate thread, where its
 * effects wait for the looper, or directly from the test thread.
 */
package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmelor.movies.utils.XGConstant;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.MyViewPager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends AppTestBase {
	/**
	 * FILM7 is a film page under HOME; its vod-read-id number, 7, is the movieId that the player
	 * intents below carry.
	 */
	static final String HOME = XGConstant.urlHeader, RANK = XGConstant.rankUrlHeader, FILM7 = HOME + "vod-read-id-7.html";
	static final String EP1 = "xg://127.0.0.1:18089/film7-1.mp4", EP2 = "xg://127.0.0.1:18089/film7-2.mp4";

	/** The urls of the pager's pages by position; every view in the pager must be one of them. */
	static List<String> pages(MyViewPager p) throws Exception {
		// ViewPager keeps its pages in the private mItems list; each entry's position and object
		// fields give the page's index and its WebView.
		Field pagerItems = ViewPager.class.getDeclaredField("mItems");
		pagerItems.setAccessible(true);
		List<?> items = (List<?>) pagerItems.get(p);
		// The array is sized by the item count and filled by position, so a position outside
		// 0..size-1 throws instead of being skipped.
		String[] urls = new String[items.size()];
		for (Object item : items) {
			Field pos = item.getClass().getDeclaredField("position"), page = item.getClass().getDeclaredField("object");
			pos.setAccessible(true);
			page.setAccessible(true);
			urls[pos.getInt(item)] = shadowOf((WebView) page.get(item)).getLastLoadedUrl();
		}
		// Matching the child count means no view sits in the pager besides the listed pages.
		assertEquals("views in the pager", urls.length, p.getChildCount());
		return Arrays.asList(urls);
	}

	static WebView page(MyViewPager p, String url) throws Exception {
		// Pages are matched by the last URL each WebView loaded, so a page that has since loaded
		// another URL is found under the new one.
		for (int i = 0; i < p.getChildCount(); i++) {
			WebView wv = (WebView) p.getChildAt(i);
			if (url.equals(shadowOf(wv).getLastLoadedUrl())) {
				return wv;
			}
		}
		// The message lists the pages by position, so a failed lookup shows what the pager holds.
		throw new AssertionError("no page " + url + " in " + pages(p));
	}

	/** A link followed on a page, as the WebView hands it to its client; gives the page then shown. */
	static String click(MyViewPager p, WebView from, String url) throws Exception {
		// The client must claim the link; a false return would mean the WebView loads it itself
		// and none of the app's handling runs.
		assertTrue(shadowOf(from).getWebViewClient().shouldOverrideUrlLoading(from, url));
		// Idling runs what the client posted, such as a new page or a page switch, before the
		// current page is read.
		shadowOf(Looper.getMainLooper()).idle();
		return pages(p).get(p.getCurrentItem());
	}

	static External bridge(WebView wv) {
		// The bridge is looked up by the name under which it is added to each page's WebView.
		return (External) shadowOf(wv).getJavascriptInterface("_cordovaNative");
	}

	/** Calls the bridge as a WebView does, on a thread of its own; what it posts waits for the main looper. */
	static void onBridgeThread(Runnable call) throws Exception {
		// A one-slot array lets the lambda hand its exception back to the test thread.
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		// Joining waits for the call itself but not for anything it posted; the tests idle the
		// main looper separately to run that.
		t.join();
		if (thrown[0] != null) {
			throw new AssertionError("the bridge call threw", thrown[0]);
		}
	}

	static String episodes(String... urls) {
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < urls.length; i++) {
			// Titles are numbered from 1, so episodes(EP1, EP2) gives
			// {"count":2,"name":"film7","data":[...]} with two entries holding EP1 and EP2.
			data.append(i > 0 ? "," : "").append("{\"title\":\"第" + (i + 1) + "集\",\"url\":\"" + urls[i] + "\"}");
		}
		return "{\"count\":" + urls.length + ",\"name\":\"film7\",\"data\":[" + data + "]}";
	}

	static PopupWindow picker() {
		// The popup is shown by posted work, so the looper is idled before the latest popup is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		return pw;
	}

	static void tap(GridView gv, int i) {
		// Position and id are both passed as i; idling afterwards lets the click's posted effects
		// show.
		gv.performItemClick(gv.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(GridView gv, int i) {
		return ((TextView) gv.getChildAt(i).findViewById(R.id.item_popup_tv)).getText().toString();
	}

	@Test
	public void homeTabLinkOpensFilmPageAndPlayLinkStartsThePlayer() throws Exception {
		MainActivity main = launch(MainActivity.class);
		MyViewPager p = main.hf.mViewPager;
		assertEquals(Arrays.asList(HOME), pages(p));

		assertEquals(FILM7, click(p, page(p, HOME), FILM7));
		assertEquals(1, p.getCurrentItem());
		WebView film = page(p, FILM7);
		assertEquals(FILM7, click(p, film, "services://share"));
		assertEquals(2, pages(p).size());

		// The clients are called directly, as a loading page would call them; progress 50 must
		// read 50%.
		shadowOf(film).getWebViewClient().onPageStarted(film, FILM7, null);
		shadowOf(film).getWebChromeClient().onProgressChanged(film, 50);
		TextView progress = (TextView) main.hf.getView().findViewById(R.id.fragment_home_tvprogress);
		assertEquals("50%", progress.getText().toString());

		click(p, film, EP1);
		// The player intent carries the id taken from vod-read-id-7 and the link moved from xg on
		// port 18089 to http on port 8083.
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(7, play.getIntExtra("movieId", 0));
		assertEquals("http://127.0.0.1:8083/film7-1.mp4", play.getStringExtra("uri"));
		// The engine task for the episode, read through the task id the app stored, must reach
		// 65536 bytes downloaded.
		waitFor("the P2P task fetching the episode",
				() -> MyApplication.getp2p().P2Pgetdownsize(MyApplication.tid) == 65536);
	}

	@Test
	public void pageBridgePicksEpisodesSearchesGoesBackRefreshesAndShowsTheCache() throws Exception {
		MainActivity main = launch(MainActivity.class);
		MyViewPager p = main.hf.mViewPager;
		click(p, page(p, HOME), FILM7);
		WebView film = page(p, FILM7);
		External js = bridge(film);

		// Called from its own thread, as a page's script would call it; picker() then idles so the
		// popup the call posts is shown.
		onBridgeThread(() -> js.getMovieUrl(episodes(EP1, EP2)));
		PopupWindow pw = picker();
		GridView gv = (GridView) pw.getContentView().findViewById(R.id.item_popup_gv);
		assertEquals("第1集", title(gv, 0));
		assertEquals("第2集", title(gv, 1));
		// Tapping the first episode adds one row to the saved download list, titled by the file
		// name in the URL and tagged with film 7.
		tap(gv, 0);
		assertEquals("已加入缓存列表", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> rows = XGUtil.loadList(main);
		assertEquals(1, rows.size());
		assertEquals("film7-1.mp4", rows.get(0).get("title"));
		assertEquals("7", rows.get(0).get("movieId"));

		// searchResult is called on the test thread; once the looper idles, the search page is
		// appended at index 2 and made current.
		js.searchResult("x");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(HOME, FILM7, XGConstant.BaseUrl + "x"), pages(p));
		assertEquals(2, p.getCurrentItem());
		External search = bridge(page(p, XGConstant.BaseUrl + "x"));
		// From the bridge thread the back event only posts; the page index changes once the looper
		// runs it.
		onBridgeThread(() -> search.getBackEvent());
		assertEquals("the pager waits for the UI thread", 2, p.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, p.getCurrentItem());

		// a load error shows the bundled page; its reload button calls refreshPage
		shadowOf(film).getWebViewClient().onReceivedError(film, -2, "host lookup", FILM7);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; the page then shows the bundled error.html, which
		// must exist in the assets as an HTML page.
		assertEquals("file:///android_asset/error.html", shadowOf(film).getLastLoadedUrl());
		assertTrue(new String(main.getAssets().open("error.html").readAllBytes(), "UTF-8").contains("<html"));
		// refreshPage reloads the page's own URL in place of the error page.
		js.refreshPage();
		assertEquals(FILM7, shadowOf(film).getLastLoadedUrl());

		// The picker from the start of the test stays open until its cancel button closes it;
		// afterwards the main pager is on item 2, the item the cache row selects in
		// MainActivityTest.
		pw.getContentView().findViewById(R.id.item_popup_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pw.isShowing());
		assertEquals(2, main.mViewPager.getCurrentItem());
	}

	@Test
	public void rankTabLinkOpensFilmPagePlaysAndTheBridgeGoesBack() throws Exception {
		MainActivity main = launch(MainActivity.class);
		// The rank tab is opened by its row; its pager starts on RANK alone.
		main.findViewById(R.id.activity_mainhome_ll_net).performClick();
		MyViewPager p = main.rf.mViewPager;
		assertEquals(Arrays.asList(RANK), pages(p));

		assertEquals(FILM7, click(p, page(p, RANK), FILM7));
		WebView film = page(p, FILM7);
		click(p, film, EP2);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(7, play.getIntExtra("movieId", 0));
		assertEquals("http://127.0.0.1:8083/film7-2.mp4", play.getStringExtra("uri"));
		// Called on the test thread, which is the main thread here, the back event moves the pager
		// at once with no idle, unlike the bridge-thread call in the test above.
		bridge(film).getBackEvent();
		assertEquals(0, p.getCurrentItem());
	}

	@Test
	public void pageListKeepsPageZeroAtTheCapMovesARevisitedPageToTheEndAndDropsForwardPages() throws Exception {
		MainActivity main = launch(MainActivity.class);
		// Runs on both tabs' pagers. After root and a..e are opened one after another, the pager
		// holds five pages, so a, the oldest page after page 0, is dropped while the root stays.
		for (MyViewPager p : Arrays.asList(main.hf.mViewPager, main.rf.mViewPager)) {
			String root = pages(p).get(0), a = HOME + "a", b = HOME + "b", c = HOME + "c", d = HOME + "d", e = HOME + "e";
			String shown = root;
			for (String url : Arrays.asList(a, b, c, d, e)) {
				shown = click(p, page(p, shown), url);
				assertEquals(url, shown);
			}
			assertEquals(Arrays.asList(root, b, c, d, e), pages(p));
			// Revisiting b from e moves b from index 1 to the end: root, c, d, e, b.
			assertEquals(b, click(p, page(p, e), b));
			assertEquals(Arrays.asList(root, c, d, e, b), pages(p));
			// Following the root URL returns to index 0 instead of appending a copy.
			assertEquals(root, click(p, page(p, b), root));
			assertEquals(0, p.getCurrentItem());
			// Opening a from page 0 drops every page after it, leaving root and a.
			assertEquals(a, click(p, page(p, root), a));
			assertEquals(Arrays.asList(root, a), pages(p));
		}
	}

	@Test
	public void filmIdComesFromTheVodReadIdUrlAndStaysWithItsPageWhenPageOneIsDropped() throws Exception {
		MainActivity main = launch(MainActivity.class);
		int[] rows = { R.id.activity_mainhome_ll_new, R.id.activity_mainhome_ll_net };
		// In each tab, films 121 to 125 are opened in turn. Six pages exceed the five kept, so 121
		// is dropped, giving root, 122, 123, 124, 125. Three backs from 125 then land on 122, and
		// its episode link carries 122.
		for (int tab = 0; tab < 2; tab++) {
			// Both tabs are fed HOME film URLs; the row click picks which pager receives them.
			main.findViewById(rows[tab]).performClick();
			MyViewPager p = tab == 0 ? main.hf.mViewPager : main.rf.mViewPager;
			String shown = pages(p).get(0);
			for (int id = 121; id <= 125; id++) {
				shown = click(p, page(p, shown), HOME + "vod-read-id-" + id + ".html");
			}
			for (int back = 0; back < 3; back++) {
				bridge(page(p, shown)).getBackEvent();
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(HOME + "vod-read-id-122.html", pages(p).get(p.getCurrentItem()));
			click(p, page(p, HOME + "vod-read-id-122.html"), EP1);
			assertEquals(122, shadowOf(main).getNextStartedActivity().getIntExtra("movieId", 0));

			// a page opened from page 0 after the film pages were dropped has no film id
			bridge(page(p, HOME + "vod-read-id-122.html")).getBackEvent();
			shadowOf(Looper.getMainLooper()).idle();
			click(p, page(p, pages(p).get(0)), HOME + "a");
			click(p, page(p, HOME + "a"), EP1);
			// The default of -1 tells an extra set to 0 apart from a missing one: a page opened
			// from page 0 carries movieId 0.
			assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("movieId", -1));
		}
	}

	@Test
	public void offSiteLinksOpenInTheBrowserAndPagesReadNoFiles() throws Exception {
		MainActivity main = launch(MainActivity.class);
		for (MyViewPager p : Arrays.asList(main.hf.mViewPager, main.rf.mViewPager)) {
			List<String> before = pages(p);
			WebView root = page(p, before.get(0));
			click(p, root, "http://example.org/x");
			Intent browser = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://example.org/x", browser.getDataString());
			assertEquals(before, pages(p));
			assertFalse(root.getSettings().getAllowFileAccess());
			assertFalse(root.getSettings().getAllowFileAccessFromFileURLs());
		}
	}

	@Test
	public void aNewViewOfTheRetainedHomeTabKeepsItsPages() throws Exception {
		// recreate() builds a new activity; the home tab's new view must still show HOME and
		// FILM7, and the kept film page's bridge must move the new pager back.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MyViewPager p = c.get().hf.mViewPager;
		click(p, page(p, HOME), FILM7);
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity main = c.get();
		p = main.hf.mViewPager;
		assertEquals(Arrays.asList(HOME, FILM7), pages(p));
		p.setCurrentItem(1);
		bridge(page(p, FILM7)).getBackEvent();
		assertEquals(0, p.getCurrentItem());
		c.pause().stop().destroy();
	}

	@Test
	public void pickerRefusesAnEmptyUrlAndAnEpisodeAlreadyDownloaded() throws Exception {
		MainActivity main = launch(MainActivity.class);
		MyViewPager p = main.hf.mViewPager;
		click(p, page(p, HOME), FILM7);
		// The second episode has an empty URL: tapping it only toasts, leaving no task id and no
		// saved row.
		bridge(page(p, FILM7)).getMovieUrl(episodes(EP1, ""));
		GridView gv = (GridView) picker().getContentView().findViewById(R.id.item_popup_gv);
		tap(gv, 1);
		assertEquals("url地址错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MyApplication.tid);
		assertEquals(0, XGUtil.loadList(main).size());

		tap(gv, 0);
		int tid = MyApplication.tid;
		// Complete means the engine reports a nonzero file size and has downloaded all of it.
		waitFor("episode 1 complete", () -> MyApplication.getp2p().P2Pgetfilesize(tid) > 0
				&& MyApplication.getp2p().P2Pgetdownsize(tid) == MyApplication.getp2p().P2Pgetfilesize(tid));
		// Tapping the finished episode again only toasts, and the saved list keeps its one row.
		tap(gv, 0);
		assertEquals("当前影片已经下载完成,请在缓存-已完成 中查看", ShadowToast.getTextOfLatestToast());
		assertEquals(1, XGUtil.loadList(main).size());
	}
}

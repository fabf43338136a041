/*
 * Drives the cache tab, a DownFragment whose three sub-tabs are odf for unfinished downloads, adf
 * for finished ones and hrf for play history, the last two shown in a fragment_history_lv list.
 * Tests seed the saved lists through XGUtil before the tab opens, then click row buttons. They
 * check the row text, the lists saved back, the P2P engine's task state and the player intent
 * started. The main field is set either by a test launching MainActivity itself or lazily by
 * cacheTab(), so one activity serves each test.
 */
package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmelor.movies.fragments.DownFragment;
import com.lanmelor.movies.fragments.OffLineDownFragment;
import com.lanmelor.movies.utils.Cache;
import com.lanmelor.movies.utils.DensityUtil;
import com.lanmelor.movies.utils.FileUtil;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.MyViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CacheTabTest extends AppTestBase {
	/**
	 * Rows point at this host with the ftp scheme; the player is expected to get the same path on
	 * http port 8083.
	 */
	private static final String SITE = "ftp://127.0.0.1:18089/";
	private MainActivity main;

	/**
	 * Opens the cache tab by its row and returns the DownFragment found among the activity's
	 * fragments, idling first so the fragment has been added.
	 */
	private DownFragment cacheTab() {
		if (main == null) {
			main = launch(MainActivity.class);
		}
		main.findViewById(R.id.activity_mainhome_ll_down).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof DownFragment) {
				return (DownFragment) f;
			}
		}
		throw new AssertionError("no cache page");
	}

	/** A row of the lists as the app saves it (a download stopped, as a previous session left it). */
	private static Map<String, String> row(String file, String key, String value) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("url", SITE + file);
		m.put("title", file);
		m.put("movieId", "8");
		m.put("tid", "1");
		m.put("percent", "0");
		m.put("info", "-- KB/-- KB");
		m.put("speed_info", "--KB");
		m.put("running", "stopped");
		m.put(key, value);
		return m;
	}

	@SafeVarargs
	private static List<Map<String, String>> list(Map<String, String>... rows) {
		// The rows are copied into an ArrayList, which is resizable, unlike the list Arrays.asList
		// returns.
		return new ArrayList<Map<String, String>>(Arrays.asList(rows));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View at(ListView lv, int i) {
		// Idling first lets pending list updates reach the ListView before its child is read.
		shadowOf(Looper.getMainLooper()).idle();
		return lv.getChildAt(i);
	}

	private static void click(ListView lv, int i, int id) {
		at(lv, i).findViewById(id).performClick();
	}

	private static void confirm(boolean sure) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Checks that the dialog is the deletion prompt before answering it, then that either
		// answer closes it.
		assertEquals("确定删除该记录吗?", text(d.getWindow().getDecorView(), R.id.reminddialog_message_tv));
		d.findViewById(sure ? R.id.dialog_btn_sure : R.id.dialog_btn_cancel).performClick();
		assertFalse(d.isShowing());
	}

	private void assertPlays(String file) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		// The player gets the row's ftp URL mapped to http port 8083 as uri, and the ftp URL
		// itself as newurl.
		assertEquals("http://127.0.0.1:8083/" + file, i.getStringExtra("uri"));
		assertEquals(SITE + file, i.getStringExtra("newurl"));
		assertEquals(8, i.getIntExtra("movieId", 0));
	}

	private ListView listOf(Fragment f) {
		// The finished and history sub-tabs both use this list id.
		return (ListView) f.getView().findViewById(R.id.fragment_history_lv);
	}

	@Test
	public void storageStateSwitchesSubTabsAndShowsTheEnginesFreeSpace() throws Exception {
		final DownFragment df = cacheTab();
		MyViewPager pager = (MyViewPager) main.findViewById(R.id.fragment_down_viewpager);
		View[] tabs = { main.findViewById(R.id.fragment_down_nocomplete), main.findViewById(R.id.fragment_down_complete),
				main.findViewById(R.id.fragment_down_record) };
		// Tab clicks and pager moves both select the matching tab and slide the indicator bar by
		// one third of the screen width per tab.
		assertTrue(tabs[0].isSelected());
		tabs[1].performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs[1].isSelected());
		assertFalse(tabs[0].isSelected());
		assertNotEquals(((TextView) tabs[0]).getCurrentTextColor(), ((TextView) tabs[1]).getCurrentTextColor());
		float third = DensityUtil.getScreenWidth(main) / 3f;
		assertEquals(third, main.findViewById(R.id.fragment_down_bar).getTranslationX(), 1);
		pager.setCurrentItem(2); // where a swipe settles
		assertTrue(tabs[2].isSelected());
		assertFalse(tabs[1].isSelected());
		assertEquals(2 * third, main.findViewById(R.id.fragment_down_bar).getTranslationX(), 1);

		final TextView space = (TextView) main.findViewById(R.id.space_available);
		final ProgressBar bar = (ProgressBar) main.findViewById(R.id.progress_free);
		// The bar shows used space in tenths of a percent, (total - free) * 1000 / total, so 100
		// GB total with 25 GB free gives 750.
		waitFor("the free space", () -> df.oldFree > 0 && space.getText().toString().equals(FileUtil.getSize(df.oldFree))
				&& bar.getProgress() == (int) ((df.totalSize - df.oldFree) * 1000 / df.totalSize));
		// A tolerance of 1e9 bytes allows for free space changing between the two reads.
		assertEquals(MyApplication.getp2p().P2PGetFree(), df.oldFree, 1e9);
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 1000);
	}

	@Test
	public void lowFreeSpaceWarns() throws Exception {
		DownFragment df = cacheTab();
		Field f = DownFragment.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(df);
		// Sends the free-space message, with what 1 and the size in bytes as obj, straight to the
		// fragment's private handler. 499 MB is 499 << 20 bytes, and it raises a warning naming
		// 500MB.
		h.obtainMessage(1, 499L << 20).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals("警告", text(warning.getWindow().getDecorView(), R.id.reminddialog_title));
		assertTrue(text(warning.getWindow().getDecorView(), R.id.reminddialog_message_tv).contains("500MB"));
		warning.findViewById(R.id.dialog_btn_sure).performClick();
		assertFalse(warning.isShowing());
		h.obtainMessage(1, 600L << 20).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog is still the closed warning, so the 600 MB message opened no new one.
		assertSame(warning, ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadsAddedFromAPageRunOneAtATimeAndMoveToFinishedWhenDone() throws Exception {
		main = launch(MainActivity.class);
		// Two episodes are added through a page bridge set to film 8; adding the second pauses the
		// first, so row 1 runs and row 0 waits.
		External page = new External(main, 0); // the bridge of film 8's page, as the episode popup adds tasks
		page.setId(8);
		page.addDownMovie("xg://127.0.0.1:18089/film8.mp4");
		page.addDownMovie("xg://127.0.0.1:18089/film7-2.mp4"); // pauses film8
		DownFragment df = cacheTab();
		final ListView lv = df.odf.mListView;
		assertEquals(2, lv.getCount());
		assertEquals("开始下载", text(at(lv, 0), R.id.item_offline_tvrun));
		assertEquals("暂停下载", text(at(lv, 1), R.id.item_offline_tvrun));
		// Once the poll has run, row 1 shows a speed and the size downloaded out of its 2.00MB
		// total.
		waitFor("speed and sizes", () -> text(at(lv, 1), R.id.item_offline_speed).matches("[0-9.]+[KM]B/s")
				&& text(at(lv, 1), R.id.item_offline_free).matches("[0-9.]+[KM]B/2.00MB"));

		// Starting row 0 stops row 1, seen in its label, in its reset speed text and in an engine
		// speed of 0 for its saved task id.
		click(lv, 0, R.id.item_offline_layoutrun);
		assertEquals("开始下载", text(at(lv, 1), R.id.item_offline_tvrun));
		assertEquals("--KB/s", text(at(lv, 1), R.id.item_offline_speed));
		assertEquals("暂停下载", text(at(lv, 0), R.id.item_offline_tvrun));
		assertEquals(0, MyApplication.getp2p().P2Pgetspeed(Integer.parseInt(XGUtil.loadList(main).get(1).get("tid"))));

		// When film8 completes it leaves the unfinished list and the saved list and moves to the
		// finished list, which shows its full 1.00MB size.
		waitFor("film8 to finish", () -> lv.getCount() == 1);
		assertEquals("film7-2.mp4", text(at(lv, 0), R.id.item_offline_name));
		assertEquals("film8.mp4", text(at(listOf(df.adf), 0), R.id.item_history_title));
		assertEquals("1.00MB/1.00MB", text(at(listOf(df.adf), 0), R.id.item_history_playtime));
		assertEquals(1, XGUtil.loadList(main).size());
	}

	@Test
	public void deleteStopsTheRunningTaskAndShiftsTheRunningIndex() throws Exception {
		// Row 0 uses task 2 and row 1 uses task 1; row 1 is started and then row 0 is deleted, so
		// the running index drops from 1 to 0.
		XGUtil.saveList(list(row("film8.mp4", "tid", "2"), row("film7-2.mp4", "tid", "1")), RuntimeEnvironment.getApplication());
		final ListView lv = cacheTab().odf.mListView;
		click(lv, 1, R.id.item_offline_layoutrun);
		click(lv, 0, R.id.item_offline_layoutdelete);
		confirm(true);
		assertEquals(0, MyApplication.downTaskPosition);
		// The poll must now update row 0, the running film's new place.
		waitFor("film7-2 polled in its new place", () -> text(at(lv, 0), R.id.item_offline_free).endsWith("/2.00MB"));

		// Deleting the running row clears the running flag and URL and removes its task from the
		// engine, which then reports a file size of 0.
		click(lv, 0, R.id.item_offline_layoutdelete);
		confirm(true);
		assertEquals(0, lv.getCount());
		assertTrue(XGUtil.loadList(main).isEmpty());
		assertFalse(MyApplication.isDownTask);
		assertNull(MyApplication.downTaskUrl);
		assertEquals(0, MyApplication.getp2p().P2Pgetfilesize(1));
	}

	@Test
	public void playAndWifiLossStopTheRunningDownload() throws Exception {
		XGUtil.saveList(list(row("film7-2.mp4", "tid", "1"), row("film8.mp4", "tid", "2")), RuntimeEnvironment.getApplication());
		final ListView lv = cacheTab().odf.mListView;
		View first = at(lv, 0);
		first.findViewById(R.id.item_offline_layoutrun).performClick();
		// Playing a row just started saves it stopped at 0 percent and starts the player for its
		// file.
		first.findViewById(R.id.item_offline_layoutcover).performClick(); // before any poll
		assertPlays("film7-2.mp4");
		assertFalse(MyApplication.isDownTask);
		Map<String, String> saved = XGUtil.loadList(main).get(0);
		assertEquals("stopped", saved.get("running"));
		assertEquals("0", saved.get("percent"));

		click(lv, 1, R.id.item_offline_layoutrun);
		// With wifi off, every row ends stopped, both in the list and in the saved rows, and both
		// engine tasks report speed 0.
		setWifi(false);
		waitFor("all stopped", () -> !MyApplication.isDownTask && text(at(lv, 1), R.id.item_offline_tvrun).equals("开始下载"));
		for (Map<String, String> m : XGUtil.loadList(main)) {
			assertEquals("stopped", m.get("running"));
		}
		assertEquals(0, MyApplication.getp2p().P2Pgetspeed(1) + MyApplication.getp2p().P2Pgetspeed(2));
	}

	@Test
	public void finishedListPlaysAndDeletesFromTheEngine() throws Exception {
		// The URL is passed to the engine as GBK bytes; the returned task id names the download
		// checked and deleted below.
		final byte[] url = (SITE + "film7-1.mp4").getBytes("GBK");
		final int tid = MyApplication.getp2p().P2Pdoxstart(url); // downloaded earlier in this process
		waitFor("the earlier download", () -> MyApplication.getp2p().P2Pgetdownsize(tid) == 65536);
		// The saved info matches the 65536 bytes downloaded: 65536 / 1024 = 64.00KB.
		XGUtil.saveCacheList(list(row("film7-1.mp4", "info", "64.00KB/64.00KB")), RuntimeEnvironment.getApplication());
		DownFragment df = cacheTab();
		main.findViewById(R.id.fragment_down_complete).performClick();
		ListView lv = listOf(df.adf);
		assertEquals("64.00KB/64.00KB", text(at(lv, 0), R.id.item_history_playtime));
		click(lv, 0, R.id.item_history_play);
		assertPlays("film7-1.mp4");

		click(lv, 0, R.id.item_history_delete);
		confirm(true);
		assertEquals(0, lv.getCount());
		assertTrue(XGUtil.loadCacheList(main).isEmpty());
		// Deleting a finished row also removes its task from the engine.
		assertEquals(0, MyApplication.getp2p().P2Pgetfilesize(tid));
	}

	@Test
	public void subTabsBelongToTheCachePageAndKeepWorkingWhenTheirViewsAreMadeAgain() throws Exception {
		DownFragment df = cacheTab();
		// hrf must be a child of the cache page. Detaching and re-attaching odf and hrf must start
		// no new thread running OffLineDownFragment code, which a thread snapshot and a 100 ms
		// wait check.
		assertSame(df, df.hrf.getParentFragment());
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (Fragment f : Arrays.asList(df.odf, df.hrf)) {
			f.getFragmentManager().beginTransaction().detach(f).commitNow();
			f.getFragmentManager().beginTransaction().attach(f).commitNow();
		}
		Thread.sleep(100);
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Only threads absent from the snapshot are inspected; startsWith also matches the
			// fragment's nested and anonymous classes.
			for (StackTraceElement e : before.contains(t.getKey()) ? new StackTraceElement[0] : t.getValue()) {
				assertFalse("a second poller", e.getClassName().startsWith(OffLineDownFragment.class.getName()));
			}
		}
		XGUtil.saveHistoryList(list(row("film9.mp4", "duration", "125000")), main);
		// With its view made again, the history list still reloads on the Cache.broad_history
		// broadcast.
		main.sendBroadcast(new Intent(Cache.broad_history));
		assertEquals("film9.mp4", text(at(listOf(df.hrf), 0), R.id.item_history_title));
	}

	@Test
	public void historyShowsThePlayPositionPlaysAndDeletes() throws Exception {
		// Play positions are saved in milliseconds: 125000 shows as 2 minutes 5 seconds, and
		// 3725000 as 1 hour 2 minutes 5 seconds.
		XGUtil.saveHistoryList(list(row("film9.mp4", "duration", "125000"), row("film3.mp4", "duration", "3725000")),
				RuntimeEnvironment.getApplication());
		DownFragment df = cacheTab();
		main.findViewById(R.id.fragment_down_record).performClick();
		ListView lv = listOf(df.hrf);
		assertEquals("film9.mp4", text(at(lv, 0), R.id.item_history_title));
		assertEquals("播放位置:第2分5秒处", text(at(lv, 0), R.id.item_history_playtime));
		assertEquals("播放位置:第1时2分5秒处", text(at(lv, 1), R.id.item_history_playtime));
		click(lv, 0, R.id.item_history_play);
		assertPlays("film9.mp4");

		click(lv, 0, R.id.item_history_delete);
		// Cancelling keeps both rows; confirming removes film9 from the list and from the saved
		// history.
		confirm(false);
		assertEquals(2, lv.getCount());
		click(lv, 0, R.id.item_history_delete);
		confirm(true);
		assertEquals("film3.mp4", text(at(lv, 0), R.id.item_history_title));
		assertEquals(1, XGUtil.loadHistoryList(main).size());
	}
}

package com.lanmelor.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmelor.movies.fragments.SetFragment;
import com.lanmelor.movies.utils.XGUtil;
import com.lanmelor.movies.views.RemindDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	/**
	 * The settings tab is opened by clicking its bottom-bar entry, the same way a user would, so
	 * SetFragment is attached before its rows are clicked.
	 */
	private MainActivity settingsTab() {
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.activity_mainhome_ll_set).performClick();
		return main;
	}

	/**
	 * Throws ClassCastException if the view with this id is not a TextView, and
	 * NullPointerException if the dialog has none.
	 */
	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsRowsCheckTheVersionSendFeedbackAndShowAbout() throws Exception {
		final MainActivity main = settingsTab();

		main.findViewById(R.id.fragment_set_collect).performClick();
		assertEquals("开发中...", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.fragment_set_version).performClick();
		final Dialog checking = ShadowDialog.getLatestDialog();
		assertEquals("检测中...", text(checking, R.id.progressbar_tv));
		// The site's answer arrives asynchronously, so the test waits until the newest dialog is a
		// RemindDialog rather than the progress dialog.
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof RemindDialog);
		Dialog update = ShadowDialog.getLatestDialog();
		assertFalse(checking.isShowing());
		assertTrue(text(update, R.id.reminddialog_title).contains("2.0"));
		assertTrue(text(update, R.id.reminddialog_message_tv).contains("离线缓存"));
		// Confirming the update dialog opens the download URL as an ACTION_VIEW intent instead of
		// downloading in-app.
		update.findViewById(R.id.dialog_btn_sure).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1:18089/download/movies.apk", open.getDataString());

		main.findViewById(R.id.fragment_set_question).performClick();
		QuestionActivity question = launchNext(main, QuestionActivity.class);
		((EditText) question.findViewById(R.id.activity_question_content)).setText("播放卡顿");
		((EditText) question.findViewById(R.id.activity_question_email)).setText("a@b.cn");
		((EditText) question.findViewById(R.id.activity_question_qq)).setText("12345");
		question.findViewById(R.id.activity_question_submit).performClick();
		waitFor("the feedback answer", question::isFinishing);
		// site.feedback records each posted form; index 0 is the only submission in this test.
		Map<String, String> sent = site.feedback.get(0);
		assertEquals("播放卡顿", sent.get("content"));
		assertEquals("a@b.cn", sent.get("email"));
		assertEquals("12345", sent.get("qq"));

		main.findViewById(R.id.fragment_set_about).performClick();
		AboutMeActivity about = launchNext(main, AboutMeActivity.class);
		assertTrue(((TextView) about.findViewById(R.id.activity_about_versioncode)).getText().toString().contains("1.0"));
		about.findViewById(R.id.activity_about_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void versionAnswersOnlyToastWhenCurrentAndAFailureClosesTheCheck() {
		MainActivity main = settingsTab();
		// Index 3 assumes SetFragment is the fourth fragment added, matching the fourth tab; a
		// change in fragment order breaks the cast.
		SetFragment set = (SetFragment) main.getSupportFragmentManager().getFragments().get(3);

		main.findViewById(R.id.fragment_set_version).performClick();
		Dialog checking = ShadowDialog.getLatestDialog();
		// The answer's versionCode 1 is taken as the current version: the progress dialog closes,
		// a toast says the app is up to date, and no new dialog opens.
		set.onSuccessResult("{\"code\":0,\"data\":{\"versionName\":\"1.0\",\"versionCode\":1}}", 1);
		assertFalse(checking.isShowing());
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		assertEquals(checking, ShadowDialog.getLatestDialog());

		main.findViewById(R.id.fragment_set_version).performClick();
		checking = ShadowDialog.getLatestDialog();
		// A failed check only has to close the progress dialog; no toast text is asserted.
		set.onFaileResult("timeout", 1);
		assertFalse(checking.isShowing());
	}

	@Test
	public void emptyFeedbackIsRefusedWithoutARequest() throws Exception {
		QuestionActivity question = launch(QuestionActivity.class);
		question.findViewById(R.id.activity_question_submit).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// The pause plus idle gives any wrongly sent request time to reach the site and post back,
		// so an empty site.feedback and an unfinished activity prove none was made.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(question.isFinishing());
		assertTrue(site.feedback.isEmpty());
	}

	@Test
	public void reinitialiseEmptiesTheCacheListsAndTheEngine() throws Exception {
		MainActivity main = settingsTab();
		new External(main, 0).addDownMovie("xg://127.0.0.1:18089/film7-1.mp4");
		final int tid = MyApplication.tid;
		// The test waits for the download engine to report 65536 bytes for this task before
		// touching the lists.
		waitFor("the download", () -> MyApplication.getp2p().P2Pgetdownsize(tid) == 65536);
		List<Map<String, String>> done = XGUtil.loadCacheList(main);
		// Adds the first download-list entry to the finished list, so the download and cache lists
		// are both non-empty before reinitialising.
		done.add(XGUtil.loadList(main).get(0));
		XGUtil.saveCacheList(done, main);
		Map<String, String> seen = new HashMap<String, String>();
		seen.put("url", "ftp://127.0.0.1:18089/film7-1.mp4");
		seen.put("title", "film7-1.mp4");
		seen.put("duration", "125000");
		seen.put("movieId", "7");
		// done is reused: clearing it makes the history list hold only the one entry built above.
		done.clear();
		done.add(seen);
		XGUtil.saveHistoryList(done, main);

		main.findViewById(R.id.fragment_set_init).performClick();
		// Reinitialising asks for confirmation; the reset runs on the dialog's confirm button,
		// then the looper is idled to finish it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(XGUtil.loadList(main).isEmpty());
		assertTrue(XGUtil.loadCacheList(main).isEmpty());
		assertTrue(XGUtil.loadHistoryList(main).isEmpty());
		// Beyond the saved lists, the engine's file for the task, MyApplication.downTaskPosition
		// and MyApplication.downTaskUrl must all be reset.
		assertEquals(0, MyApplication.getp2p().P2Pgetfilesize(tid));
		assertEquals(-1, MyApplication.downTaskPosition);
		assertNull(MyApplication.downTaskUrl);
		main.findViewById(R.id.activity_mainhome_ll_down).performClick();
		// The offline tab's list must also show no rows after the reset.
		assertEquals(0, ((android.widget.ListView) main.findViewById(R.id.fragment_offline_lv)).getAdapter().getCount());
	}
}

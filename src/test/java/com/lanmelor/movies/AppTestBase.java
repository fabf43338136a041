/*
 * Base for Robolectric tests of the app. Before each test it starts a FilmSite for
 * XGConstant.site, empties its favours and feedback records, sets the p2p.dir system property to a
 * fresh temporary folder and turns Wi-Fi on. It also puts the static fields of MyApplication and
 * VideoPlayerActivity back to their start values, because statics outlive a test in the same JVM.
 * Activities opened through launch are recorded so they can be torn down after the test.
 */
package com.lanmelor.movies;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanmelor.movies.utils.XGConstant;

import filmsite.FilmSite;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part for the tests: the film-site stand-in, a fresh P2P folder, Wi-Fi, the app's
 * static state as a new process has it, and the activities closed after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Reassigned before every test by freshProcess.
	 */
	protected static FilmSite site;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void freshProcess() throws Exception {
		site = FilmSite.start(XGConstant.site);
		site.favours.clear();
		site.feedback.clear();
		System.setProperty("p2p.dir", tmp.newFolder("p2p").getPath());
		MyApplication.p = null;
		MyApplication.isDownTask = false;
		MyApplication.downTaskUrl = null;
		MyApplication.downTaskPosition = -1;
		MyApplication.threadRun = false;
		MyApplication.tid = 0;
		MyApplication.isLoad = false;
		MyApplication.flag = false;
		VideoPlayerActivity.isVisible = false;
		setWifi(true);
	}

	@After
	public void closeActivities() {
		for (ActivityController<?> c : opened) {
			try {
				// Runs the normal teardown order. A controller that cannot go through it is
				// skipped, so the rest still close.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		// Runs the messages posted during teardown before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, null);
	}

	protected <T extends Activity> T launch(Class<T> type, android.content.Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		// Idling runs the work the activity posted while starting, so the caller gets a settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Starts the activity the app asked for last, as the system would. */
	protected <T extends Activity> T launchNext(Activity from, Class<T> type) {
		android.content.Intent next = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started or when a different class was started. Otherwise the
		// intent the app built is reused, so its extras reach the new activity.
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			fail("expected a start of " + type.getSimpleName() + " but got " + next);
		}
		return launch(type, next);
	}

	protected void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments: Wi-Fi type, subtype 0, always available, and connected as requested.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Runs the main looper until the condition holds (background work posts to it), up to 15 s. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// The deadline uses wall-clock time, so background threads get real time to finish. Each
		// 20 ms round idles the main looper so their posted callbacks run before the check.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}

/*
 * Shared setup for every Robolectric test of the app. One backend serves the whole JVM and is
 * reset between tests. waitFor polls a condition while draining the main looper, and AsyncTask's
 * pool keeps working meanwhile. Tests call startMall or waitFor, and the @After step waits until
 * that pool is empty so that no callback runs inside the next test.
 */
package com.zensato.themall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import backend.MallBackend;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against the backend stand-in on the port of R.string.server_url, serving the
 * backend.data file (stubs/server/mall.json by default) with its state reset, and waits for the app's background tasks through the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MallTestBase {
	/**
	 * Static, so the first test starts the backend and every later test only resets the same
	 * instance.
	 */
	static MallBackend backend;

	@Before
	public void startBackend() throws Exception {
		if (backend == null)
			backend = MallBackend.start(Uri.parse(TheMallApplication.serverUrl).getPort(),
					new File(System.getProperty("backend.data", "stubs/server/mall.json")));
		else
			backend.reset();
	}

	/** Lets the test's tasks end on its own looper, so that none of them posts into the next test. */
	@After
	public void finishBackgroundTasks() throws Exception {
		ImageLoader.getInstance().stop();
		// The cast requires AsyncTask's shared pool to be a ThreadPoolExecutor. The pool counts as
		// done only when no thread is active and its queue is empty, because a queued task has not
		// started yet.
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
			}
		});
		// A task that ended after the last poll may already have posted its result, and this final
		// idle runs that result now instead of in the next test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Waits at most 15 seconds of wall time. The looper is idled before each check, so results
		// posted by background work run first and can make the condition true.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Fails once the deadline has passed. Otherwise it sleeps 10 ms so background threads
			// can make progress before the next poll.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Opens the main screen and waits until its database is synced and shown. */
	static TheMallActivity startMall() throws Exception {
		final TheMallActivity main = Robolectric.buildActivity(TheMallActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.container.getVisibility() == View.VISIBLE;
			}
		});
		return main;
	}
}

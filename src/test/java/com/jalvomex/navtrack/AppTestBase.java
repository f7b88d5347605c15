package com.jalvomex.navtrack;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.jalvomex.navtrack.sqlite.BaseDAO;

/**
 * Runs each test on a fresh app: the database helper that the app keeps for the whole process is
 * dropped, and the backend replacement answers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Context context;

	@Before
	public void freshApp() throws Exception {
		Field instance = BaseDAO.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		TestServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Lets the main looper and the app's background tasks run until the condition holds. The
	 * app's DAOs share one database helper that each call closes, so the looper runs, and the
	 * condition is read, only while no AsyncTask is running or waiting.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && condition.call()) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}

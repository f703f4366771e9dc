/*
 * Base class for the Robolectric tests. Before each test it points the login server preference at
 * a closed local port, and after each test it waits for queued logins and runs their main-thread
 * results. The static helpers launch the app through its launch intent, open settings by clicking
 * the button and leave by pressing back, poll a condition while idling the main looper, and read
 * the newest log message for a tag.
 */
package com.app.rfl_smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void pointLoginAtThisMachine() {
		// port 1: nothing listens there
		prefs().edit().putString("pref_key_server", "127.0.0.1:1").commit();
	}

	/** Logins run one after another on AsyncTask's serial executor: wait for them, then deliver their results. */
	@After
	public void awaitLogins() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// A task on the serial executor runs only after every task queued before it, so the latch
		// opening means earlier logins are done; after 10 s await gives up without failing.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		// Runs what the finished logins posted to the main thread, such as toasts, before the test
		// checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> startMain() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, so onCreate has set
		// MainActivity's static fields by the time this returns.
		return (ActivityController<MainActivity>) Robolectric.buildActivity(launcher, launch).setup();
	}

	static ActivityController<SettingsActivity> openSettings(MainActivity main) {
		main.findViewById(R.id.settings).performClick();
		// The click only records the intent; this takes it and builds the settings screen from it.
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, next).setup();
	}

	static void leave(ActivityController<SettingsActivity> settings) {
		settings.get().onBackPressed();
		settings.pause().stop().destroy();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms for up to 10 s, idling the main looper between checks so that
		// background work can post results; on timeout it throws AssertionError.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String lastLog(String tag) {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
		// Null when nothing was logged under the tag.
		return items.isEmpty() ? null : items.get(items.size() - 1).msg;
	}
}

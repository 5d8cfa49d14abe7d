/*
 * Base for Robolectric tests that plays the system's part: before each test it starts
 * StandInServer and points sync_service_url at it, then its helpers take the service and activity
 * starts the app records and run them through Robolectric controllers. waitUntil is the shared
 * loop the others rely on, so a test drives a flow by triggering a request and then consuming it
 * with runNextService or startNextActivity.
 */
package net.welnetix.AutosAbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import net.welnetix.AutosAbad.components.ContentSyncService;
import net.welnetix.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app under Robolectric against the stand-in server, and plays the part of Android in
 * starting the services and activities that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected StandInServer server;
	protected Application app;

	@Before public void startStandInServer() throws Exception {
		server = StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		// commit rather than apply, so the URL is stored before the test body reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("sync_service_url", server.getSyncServiceUrl()).commit();
	}

	/** Idles the main looper until the condition holds, while background work goes on. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Ten-second limit; the main looper is idled before each check so posted work is
		// delivered, and the 10 ms sleep lets background threads progress. A condition of () ->
		// true just idles once.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the main menu's counter threads are done and their texts are set. */
	public static void waitForCounters() throws Exception {
		// Done means no live thread named LoadNumNotificationsThread remains; the extra idle then
		// runs the text updates those threads posted.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().equals("LoadNumNotificationsThread")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills the provider from the stand-in server through a sync on demand. */
	public void syncNow() throws Exception {
		// The request flag marks the sync as asked for on demand, as the menu's refresh button
		// does, rather than scheduled.
		app.startService(new Intent(app, ContentSyncService.class).putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true));
		runNextService(ContentSyncService.class);
	}

	public int count(Uri uri, String selection, String... args) {
		Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** Takes the next service start the app asked for, runs it and waits until it stops itself. */
	public <T extends Service> T runNextService(Class<T> type) throws Exception {
		// getNextStartedService consumes the recorded start, so each call handles exactly one
		// request; the assertion fails if that request was for another service.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		final ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// The app's own intent is replayed through create and startCommand, and the wait ends only
		// when the service calls stopSelf, so a service that never stops fails by timeout.
		waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
		return controller.get();
	}

	/** Takes the next activity start the app asked for and brings the activity up. */
	public <T extends Activity> ActivityController<T> startNextActivity(Activity from, Class<T> type) {
		// Consumes the next start recorded by that activity and replays its intent through setup,
		// which creates, starts and resumes it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}
}

/*
 * Drives the app's push and update handling through broadcasts and started services under
 * Robolectric. push() sends a broadcast with the push SDK's message action, carrying one extra,
 * then drains the main looper so any service the receiver starts is already recorded. Each test
 * then peeks at or runs the next started service and checks the result in provider row counts, a
 * toast, a live menu's counter or the next scheduled alarm.
 */
package net.welnetix.AutosAbad.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.xtify.sdk.api.XtifyBroadcastReceiver;

import java.io.File;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.ui.MainMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PushAndUpdateTest extends AppTestCase {

	private void push(String key, String id) {
		Intent message = new Intent(XtifyBroadcastReceiver.ACTION_MESSAGE);
		// Setting the package limits delivery to this app's own receivers.
		message.setPackage(app.getPackageName());
		message.putExtra(key, id);
		app.sendBroadcast(message);
		// Idling the main looper delivers the broadcast now; without it, the started-service queue
		// would still be empty when the test checks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test public void pushNewNotificationStartsTheScheduledSync() throws Exception {
		push("data.newNotification", "501");
		Intent started = shadowOf(app).peekNextStartedService();
		// A sync started by a push must not carry EXTRA_ACTIVITY_REQUEST.
		assertFalse(started.hasExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST));
		runNextService(ContentSyncService.class);
		// A null selection counts every row, so the sync must have stored six notifications.
		assertEquals(6, count(NotificationsContract.Notifications.CONTENT_URI, null));
	}

	@Test public void pushWithNeitherKeyStartsNoService() {
		push("data.other", "501");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test public void pushDeleteRemovesTheRowAndTheOpenMenuRecounts() throws Exception {
		syncNow();
		// Marks the first run as done before the menu is built, so the menu opens as it does on a
		// later run.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("main_menu_first_run", false).commit();
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();

		push("data.deleteNotification", "101");
		// Peeking leaves the intent queued for runNextService. The id arrives as a long extra: the
		// pushed string "101" becomes 101L.
		assertEquals(101L, shadowOf(app).peekNextStartedService().getLongExtra("com.welnetix.puublix.extra.notification_id", 0));
		runNextService(DeleteNotificationService.class);
		// The toast may appear only after the service's work completes, so the test polls for it
		// instead of asserting at once.
		waitUntil(() -> app.getString(R.string.notify_deleted_notifications).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count(NotificationsContract.Notifications.CONTENT_URI, "_id = 101"));
		// The notification's location rows must go with it.
		assertEquals(0, count(NotificationsContract.Locations.CONTENT_URI, "id_notification = 101"));
		waitForCounters();
		// The menu stays open and is not resumed, yet it must recount. Category 1 held 101 and
		// 102, so its counter drops from 2 to 1.
		assertEquals("1", ((android.widget.TextView) menu.get().findViewById(R.id.num_not_2)).getText().toString());
	}

	@Test public void updateProcessingClearsImagesAndSchedulesASyncInAMinute() throws Exception {
		// External storage must read as mounted, or the images directory below cannot be created
		// under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final File images = new File(Environment.getExternalStorageDirectory(), ".Puublix/http");
		// The directory has to exist first; otherwise the later check that it is gone would pass
		// trivially.
		assertTrue(images.mkdirs());
		// The time is taken before the service starts, so it gives a lower bound for the alarm
		// window.
		long before = System.currentTimeMillis();
		app.startService(new Intent(app, UpdateProcessorService.class));
		runNextService(UpdateProcessorService.class);
		// Waits for the parent directory to be removed, not only its http child.
		waitUntil(() -> !images.getParentFile().exists());
		long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
		// With before = T, the alarm must fall in [T + 60000, T + 120000): at least one minute
		// after the start and under two.
		assertTrue(next >= before + 60000 && next < before + 120000);
	}
}

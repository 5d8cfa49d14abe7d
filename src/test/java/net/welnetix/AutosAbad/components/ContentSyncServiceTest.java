/*
 * Drives ContentSyncService the ways the app starts it, by the refresh button, a direct on-demand
 * start or a scheduled start, against the server from AppTestCase or small local HTTP servers, and
 * checks what it leaves: provider rows, the stored last_version_code, toasts, broadcasts,
 * status-bar alerts and the next alarm. Preferences are written with commit before each sync so
 * the service reads them, and every sync runs to its stopSelf through runNextService before
 * anything is asserted.
 */
package net.welnetix.AutosAbad.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.ui.DetailNotificationActivity;
import net.welnetix.AutosAbad.ui.MainMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts with sync_service_url pointing at the server started by AppTestCase unless it
 * overwrites the preference.
 */
public class ContentSyncServiceTest extends AppTestCase {

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** A menu past its first run, so a refresh spins the icon instead of showing the dialog. */
	private ActivityController<MainMenuActivity> openMenu() {
		// Committed before setup so the menu already sees it while being created.
		preferences().edit().putBoolean("main_menu_first_run", false).commit();
		return Robolectric.buildActivity(MainMenuActivity.class).setup();
	}

	/**
	 * Clicks refresh, uses peek, which leaves the start recorded, to check the on-demand flag,
	 * then lets runNextService consume and run it; the final idle delivers the toast posted by the
	 * result.
	 */
	private void refresh(ActivityController<MainMenuActivity> menu) throws Exception {
		menu.get().findViewById(R.id.btnRefresh).performClick();
		Intent started = shadowOf(app).peekNextStartedService();
		assertTrue(started.getBooleanExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, false));
		runNextService(ContentSyncService.class);
		waitUntil(() -> true);
	}

	@Test public void refreshSavesNewNotificationsThenFindsNoUpdates() throws Exception {
		ActivityController<MainMenuActivity> menu = openMenu();
		refresh(menu);
		// Seven items on the server, one of them already expired.
		assertEquals(6, count(NotificationsContract.Notifications.CONTENT_URI, null));
		assertEquals(3, count(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", "101")
				+ count(NotificationsContract.Images.CONTENT_URI, "id_notification = ?", "102"));
		// Stored as a string: the highest version code seen, which the next sync starts from.
		assertEquals("7", preferences().getString("last_version_code", null));
		// The plural toast text counts only the six items kept.
		assertEquals("Hay 6 anuncios nuevos", ShadowToast.getTextOfLatestToast());

		// The second refresh asks only for versions above 7; nothing newer exists, so the result
		// is no_updates.
		refresh(menu);
		assertEquals(app.getString(R.string.no_updates), ShadowToast.getTextOfLatestToast());
	}

	@Test public void stoppedServerGivesInfoNotAvailable() throws Exception {
		ActivityController<MainMenuActivity> menu = openMenu();
		// A port with nobody listening; the connection failure is reported as info_not_available.
		preferences().edit().putString("sync_service_url", closedPortUrl()).commit();
		refresh(menu);
		assertEquals(app.getString(R.string.info_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test public void offlineRefreshStartsNothing() {
		ActivityController<MainMenuActivity> menu = openMenu();
		// With no active network the click shows the network error and no service start is
		// recorded at all.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu.get().findViewById(R.id.btnRefresh).performClick();
		assertEquals(app.getString(R.string.error_network_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Only versions above the stored one are asked for, and known rows are updated, not added. */
	@Test public void syncAsksFromLastVersionAndUpdatesKnownRows() throws Exception {
		// lastBroadcast(1) is the one before the last; the last is the sync result, which
		// statusCodesMapToSyncResults reads with lastBroadcast(0).
		preferences().edit().putString("last_version_code", "3").commit();
		syncNow();
		assertEquals(3, count(NotificationsContract.Notifications.CONTENT_URI, null));
		assertEquals("com.welnetix.puublix.action.remote_add_notification", lastBroadcast(1).getAction());

		// Resetting to 0 asks for everything: three rows already exist and three more arrive,
		// still two locations for 101, and the add broadcast reflects the new rows.
		preferences().edit().putString("last_version_code", "0").commit();
		syncNow();
		assertEquals(6, count(NotificationsContract.Notifications.CONTENT_URI, null));
		assertEquals(2, count(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", "101"));
		assertEquals("com.welnetix.puublix.action.remote_add_notification", lastBroadcast(1).getAction());

		// A third full sync brings only known rows, so counts stay at 6 and 2 and the broadcast
		// before the result is an update.
		preferences().edit().putString("last_version_code", "0").commit();
		syncNow();
		assertEquals(6, count(NotificationsContract.Notifications.CONTENT_URI, null));
		assertEquals(2, count(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", "101"));
		assertEquals("com.welnetix.puublix.action.remote_update_notification", lastBroadcast(1).getAction());
	}

	/**
	 * fromEnd 0 is the last broadcast sent, 1 the one before it; fewer broadcasts than that make
	 * get throw.
	 */
	private Intent lastBroadcast(int fromEnd) {
		java.util.List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1 - fromEnd);
	}

	/** 410 is read like 200, 204 and 404 mean nothing new, and any other answer no information. */
	@Test public void statusCodesMapToSyncResults() throws Exception {
		// Parallel arrays: codes[i] is answered by a fresh server and expected[i] is the result
		// the service must broadcast. Example: 410 with the one-item body gives NEW_NOTIFICATIONS,
		// while 500 gives INFO_NOT_AVAILABLE.
		int[] codes = {410, 204, 404, 423, 500};
		ContentSyncService.SyncResult[] expected = {ContentSyncService.SyncResult.NEW_NOTIFICATIONS,
				ContentSyncService.SyncResult.NO_UPDATES, ContentSyncService.SyncResult.NO_UPDATES,
				ContentSyncService.SyncResult.INFO_NOT_AVAILABLE, ContentSyncService.SyncResult.INFO_NOT_AVAILABLE};
		for (int i = 0; i < codes.length; i++) {
			final int code = codes[i];
			// Port 0 lets the system pick a free port, read back below to build the URL.
			HttpServer answer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			answer.createContext("/", exchange -> {
				byte[] body = ("{\"notifications\":[{\"id\":9,\"title\":\"t\",\"version_code\":1,\"start_date\":1,"
						+ "\"end_date\":4102444800}]}").getBytes("UTF-8");
				// For 204 a length of -1 means no body is sent; every other code sends the JSON
				// with its exact length.
				exchange.sendResponseHeaders(code, code == 204 ? -1 : body.length);
				exchange.getResponseBody().write(code == 204 ? new byte[0] : body);
				exchange.close();
			});
			answer.start();
			preferences().edit().putString("sync_service_url", "http://127.0.0.1:" + answer.getAddress().getPort() + "/").commit();
			syncNow();
			// Stopped right after its sync, so each iteration's server answers only its own
			// request.
			answer.stop(0);
			// The message carries the status code, so a failure shows which one broke.
			assertEquals("HTTP " + code, expected[i], lastBroadcast(0)
					.getSerializableExtra("com.welnetix.puublix.extra.sync_service_result"));
		}
	}

	@Test public void expiredRowsAreDeletedEvenWhenTheServerFails() throws Exception {
		// Two bare rows inserted directly: _id 1 ended a second ago, _id 2 ends 100 seconds from
		// now.
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("end_date", System.currentTimeMillis() - 1000);
		app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, values);
		values.put("_id", 2);
		values.put("end_date", System.currentTimeMillis() + 100000);
		app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, values);
		// With the server unreachable only the expiry clean-up can change the table, so exactly
		// _id 2 must remain.
		preferences().edit().putString("sync_service_url", closedPortUrl()).commit();
		syncNow();
		assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, "_id = 2"));
		assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, null));
	}

	/** A scheduled sync alerts in the status bar and sets the next sync on the AlarmManager. */
	@Test public void scheduledSyncAlertsAndSchedulesTheNextOne() throws Exception {
		// Sound off while vibration stays on, so the two alert defaults are checked independently.
		preferences().edit().putBoolean("issue_sound", false).commit();
		// No on-demand flag, so this is the scheduled kind of sync.
		app.startService(new Intent(app, ContentSyncService.class));
		runNextService(ContentSyncService.class);

		// Alert id 100; number is the count of new items, six from a full sync.
		android.app.Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals(6, alert.number);
		assertEquals(0, alert.defaults & android.app.Notification.DEFAULT_SOUND);
		assertTrue((alert.defaults & android.app.Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(MainMenuActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
		// Only a lower bound is checked: the next alarm must be more than 23 hours from now.
		long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
		assertTrue(next > System.currentTimeMillis() + 23 * 3600 * 1000L);
	}

	/**
	 * Last version 6 leaves exactly one new item, so the alert opens that item's detail with
	 * from_status_bar set rather than the menu.
	 */
	@Test public void oneNewNotificationOpensItsDetailAndAlertsOnlyWhenEnabled() throws Exception {
		preferences().edit().putString("last_version_code", "6").commit();
		app.startService(new Intent(app, ContentSyncService.class));
		runNextService(ContentSyncService.class);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent target = shadowOf(shadowOf(manager).getNotification(100).contentIntent).getSavedIntent();
		assertEquals(DetailNotificationActivity.class.getName(), target.getComponent().getClassName());
		assertTrue(target.getBooleanExtra("com.welnetix.puublix.extra.from_status_bar", false));

		// Clears the first alert so the size check below sees only what the second sync posts.
		manager.cancelAll();
		// Reset to 6 because the first sync advanced it; with issue_notification false no alert
		// may be posted even though an item is new.
		preferences().edit().putString("last_version_code", "6").putBoolean("issue_notification", false).commit();
		app.startService(new Intent(app, ContentSyncService.class));
		runNextService(ContentSyncService.class);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test public void offlineScheduledSyncWaitsForTheNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored later in the test.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Intent intent = new Intent(app, ContentSyncService.class);
		// Built by hand instead of with runNextService, since that helper waits for stopSelf,
		// which must not happen while offline.
		ContentSyncService service = Robolectric.buildService(ContentSyncService.class, intent).create().startCommand(0, 1).get();
		// Idles once; the service must still be running, waiting for a network.
		waitUntil(() -> true);
		assertFalse(shadowOf(service).isStoppedBySelf());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The connectivity broadcast wakes the waiting service, which then syncs, stores all six
		// rows and stops itself.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(6, count(NotificationsContract.Notifications.CONTENT_URI, null));
	}

	private static String closedPortUrl() throws Exception {
		// Binds a free port and releases it on return, so the URL points at a port with nothing
		// listening when the service connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/api/Notification/";
		}
	}
}

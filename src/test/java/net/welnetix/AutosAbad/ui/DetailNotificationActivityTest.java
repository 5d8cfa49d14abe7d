/*
 * Exercises the notification detail screen over rows loaded by syncNow before each test. open()
 * reads one row from the notifications provider, turns it into a Notification and starts the
 * activity with that object and a from-status-bar flag, as the list does. Tests check the shown
 * fields and read marking, back navigation, Facebook and Twitter sharing whose sessions persist in
 * default shared preferences, and the directions dialog that hands a geo intent to a map app.
 * signIn acts as the browser: it takes the URL loaded in the activity's WebView, reads one
 * redirect by hand and resolves the callback back to this activity.
 */
package net.welnetix.AutosAbad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.customcontrols.FacebookButton;
import net.welnetix.AutosAbad.model.FacebookWallPost;
import net.welnetix.AutosAbad.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailNotificationActivityTest extends AppTestCase {
	/**
	 * The default shared preferences, where both the Facebook and the Twitter sessions are
	 * checked.
	 */
	private SharedPreferences preferences;

	@Before public void fill() throws Exception {
		// Every test starts from the synced rows, such as 101, 102, 201 and 501.
		syncNow();
		preferences = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Opens a notification as the list does, with the row read from the provider. */
	private ActivityController<DetailNotificationActivity> open(String id, boolean fromStatusBar) {
		Cursor cursor = app.getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, null, "_id = ?", new String[] {id}, null);
		cursor.moveToFirst();
		Intent intent = new Intent(app, DetailNotificationActivity.class);
		intent.putExtra("com.welnetix.puublix.extra.notification", Notification.fromCursor(cursor));
		intent.putExtra("com.welnetix.puublix.extra.from_status_bar", fromStatusBar);
		// The cursor is closed only after fromCursor has read the row.
		cursor.close();
		// setup() runs create, start and resume, so views can be queried at once.
		return Robolectric.buildActivity(DetailNotificationActivity.class, intent).setup();
	}

	private static String text(DetailNotificationActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test public void detailShowsTheNotificationAndMarksItRead() {
		DetailNotificationActivity activity = open("101", false).get();
		assertEquals("Nuevo sedán híbrido", text(activity, R.id.txtTitle));
		// The expected date formats epoch 1765000000000 ms as dd/MM/yyyy in the default time zone,
		// which is how the screen must show it.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1765000000000L)), text(activity, R.id.txtDate));
		assertTrue(text(activity, R.id.txtDescription).startsWith("Llega el nuevo sedán"));
		// Opening a notification clears its is_new flag: six rows were unread, and now five are.
		assertEquals(0, count(NotificationsContract.Notifications.CONTENT_URI, "_id = 101 AND is_new = 1"));
		assertEquals(5, count(NotificationsContract.Notifications.CONTENT_URI, "is_new = 1"));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// Opened from the list, back only finishes the screen and starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test public void backFromTheStatusBarOpensTheMenu() {
		DetailNotificationActivity activity = open("501", true).get();
		activity.findViewById(R.id.back_arrow).performClick();
		// Opened from the status bar, the back arrow must open the main menu instead.
		assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void facebookLogsInSavesTheSessionAndPublishes() {
		DetailNotificationActivity activity = open("101", false).get();
		activity.findViewById(R.id.btnFacebook).performClick();
		assertEquals(app.getString(R.string.facebook_confirm_publish), ShadowToast.getTextOfLatestToast());
		String token = preferences.getString("access_token", null);
		assertTrue(token.startsWith("YOUR_FACEBOOK_APP_ID-"));
		// Login stores the token and an expiry time later than now.
		assertTrue(preferences.getLong("access_expires", 0) > System.currentTimeMillis());

		// A new screen restores the saved session and publishes at once, with the same token.
		FacebookButton button = (FacebookButton) open("102", false).get().findViewById(R.id.btnFacebook);
		assertTrue(button.isSessionValid());
		button.performClick();
		// An unchanged token shows that no second login took place.
		assertEquals(token, preferences.getString("access_token", null));
		assertEquals(app.getString(R.string.facebook_confirm_publish), ShadowToast.getTextOfLatestToast());
	}

	@Test public void facebookErrorsToast() {
		// The saved session expired one second ago.
		preferences.edit().putString("access_token", "old").putLong("access_expires", System.currentTimeMillis() - 1000).commit();
		FacebookButton button = (FacebookButton) open("101", false).get().findViewById(R.id.btnFacebook);
		assertEquals(false, button.isSessionValid());
		// Publishing with the invalid session must end in the error toast.
		button.publishOnWall(new FacebookWallPost("t", null, "d", null, null));
		assertEquals(app.getString(R.string.facebook_error), ShadowToast.getTextOfLatestToast());
	}

	/** The user's browser: follows the sign-in page to the callback that the app declares. */
	private Intent signIn(DetailNotificationActivity activity) throws Exception {
		// The sign-in page is the first child of the content root.
		WebView page = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
		callback.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving with the BROWSABLE category proves the app's manifest routes the callback to
		// this activity.
		ComponentName handler = callback.resolveActivity(app.getPackageManager());
		assertEquals(DetailNotificationActivity.class.getName(), handler.getClassName());
		return callback;
	}

	@Test public void twitterSignsInSavesTheTokensAndTweets() throws Exception {
		ActivityController<DetailNotificationActivity> controller = open("101", false);
		controller.get().findViewById(R.id.btnTwitter).performClick();
		// newIntent delivers the callback through onNewIntent, as a browser returning to the
		// running screen would.
		controller.newIntent(signIn(controller.get()));

		assertEquals("Tweet Successful!", ShadowToast.getTextOfLatestToast());
		// The tweet is the title followed by the publisher URL.
		assertTrue(server.getStatuses().contains("Nuevo sedán híbrido http://www.publisher.example/"));
		assertNotNull(preferences.getString("accessToken", null));
		assertNotNull(preferences.getString("accessTokenSecret", null));
		// The screen finishes after a successful tweet.
		assertTrue(controller.get().isFinishing());

		// The saved tokens tweet at once from another screen.
		DetailNotificationActivity next = open("102", false).get();
		next.findViewById(R.id.btnTwitter).performClick();
		assertTrue(server.getStatuses().contains("SUV compacto 2027 http://www.publisher.example/"));
	}

	@Test public void twitterCallbacksWithoutVerifierOrFromElsewhereRestoreTheScreen() throws Exception {
		ActivityController<DetailNotificationActivity> controller = open("101", false);
		controller.get().findViewById(R.id.btnTwitter).performClick();
		Uri callback = signIn(controller.get()).getData();
		// This callback keeps the oauth_token but has no oauth_verifier, which must produce the
		// cancel toast while the screen keeps its content.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x-oauth-twitter:///?oauth_token=" + callback.getQueryParameter("oauth_token"))));
		assertEquals("El usuario cancelo peticion o nego permisos", ShadowToast.getTextOfLatestToast());
		assertEquals("Nuevo sedán híbrido", text(controller.get(), R.id.txtTitle));

		controller.get().findViewById(R.id.btnTwitter).performClick();
		// A callback from another host is rejected even though it carries a verifier.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://elsewhere.example/?oauth_verifier=1")));
		assertEquals("Intent recibido en onNew incorrecto", ShadowToast.getTextOfLatestToast());
		assertEquals("Nuevo sedán híbrido", text(controller.get(), R.id.txtTitle));
		// Neither callback may leave saved tokens.
		assertEquals(null, preferences.getString("accessToken", null));
	}

	@Test public void howToGetListsTheLocationsAndOpensTheMap() {
		// With activity checking on, starting an intent that no activity resolves fails, so the
		// first click takes the no-map path.
		shadowOf(app).checkActivities(true);
		DetailNotificationActivity activity = open("101", false).get();
		activity.findViewById(R.id.btnHowToGet).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		// Notification 101 has two locations; row 1 is the second.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Avenida del Puerto 20", ((TextView) row.findViewById(R.id.txtAddress)).getText().toString());
		assertEquals("Valencia, España", ((TextView) row.findViewById(R.id.txtRegion)).getText().toString());

		// No map app takes the intent yet.
		list.performItemClick(row, 1, 1);
		// No activity takes geo intents yet, so the click toasts instead of navigating.
		assertEquals(app.getString(R.string.error_not_gps_app_available), ShadowToast.getTextOfLatestToast());

		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addDataScheme("geo");
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		// Registers a map app with a VIEW filter for the geo scheme, so the second attempt
		// resolves.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
		activity.findViewById(R.id.btnHowToGet).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(row, 1, 1);
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The geo URI begins with the second location's latitude and longitude, followed by a
		// query.
		assertTrue(map.getDataString().startsWith("geo:39.4699,-0.3763?q="));
	}

	@Test public void howToGetWithoutLocationsToasts() {
		// Notification 201 has no locations, so the button toasts instead of showing a dialog.
		DetailNotificationActivity activity = open("201", false).get();
		activity.findViewById(R.id.btnHowToGet).performClick();
		assertEquals(app.getString(R.string.location_not_available), ShadowToast.getTextOfLatestToast());
	}
}

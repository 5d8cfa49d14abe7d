/*
 * Shows one notification passed in the launching Intent, and on create marks its provider row as
 * read by setting is_new to 0. setContentView is overridden to bind the text, buttons and
 * listeners each time a layout is set. onClick routes taps to back navigation, the share buttons
 * or the locations dialog. Each share button publishes at once when its session is valid, or logs
 * in first; login results come back through onActivityResult for Facebook and onNewIntent for
 * Twitter.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.adapters.LocationsAdapter;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.customcontrols.FacebookButton;
import net.welnetix.AutosAbad.customcontrols.TwitterButton;
import net.welnetix.AutosAbad.model.FacebookWallPost;
import net.welnetix.AutosAbad.model.Notification;
import net.welnetix.AutosAbad.model.NotificationLocation;
import net.welnetix.AutosAbad.model.TwitterWallPost;
import net.welnetix.AutosAbad.util.FontUtils;
import net.welnetix.AutosAbad.util.Utils;

/**
 * Shows one notification and marks it read; shares it on Facebook and Twitter and shows how to
 * get to its locations.
 */
public class DetailNotificationActivity extends Activity implements View.OnClickListener {
	/**
	 * Passed to FacebookButton.init and checked in onActivityResult to route the login result back
	 * to the button.
	 */
	private static final int FACEBOOK_REQUEST_CODE = 2;

	private Notification mNotification;
	private boolean mFromStatusBar;

	private View mBackArrowView, mHowToGetButton;
	private FacebookButton mFacebookButton;
	private TwitterButton mTwitterButton;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The notification extra must be present, because setContentView and getNotificationUri
		// both use it.
		mNotification = (Notification) intent.getSerializableExtra("com.welnetix.puublix.extra.notification");
		mFromStatusBar = intent.getBooleanExtra("com.welnetix.puublix.extra.from_status_bar", false);
		// Must come after the extras are read, because the overridden setContentView reads
		// mNotification.
		setContentView(R.layout.activity_detail_notification);

		ContentValues values = new ContentValues();
		values.put("is_new", 0);
		// Only the stored row changes; the in-memory mNotification keeps its earlier is_new value.
		getContentResolver().update(getNotificationUri(), values, null, null);
	}

	/**
	 * TwitterButton sets the layout again after its login page, so the screen is bound here on
	 * every call.
	 */
	@Override public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		((TextView) findViewById(R.id.txtTitle)).setText(mNotification.getTitle());
		((TextView) findViewById(R.id.txtDate)).setText(Utils.formatTimeString(mNotification.getStartDate()));
		((TextView) findViewById(R.id.txtDescription)).setText(mNotification.getDescription());

		mBackArrowView = findViewById(R.id.back_arrow);
		mHowToGetButton = findViewById(R.id.btnHowToGet);
		mFacebookButton = (FacebookButton) findViewById(R.id.btnFacebook);
		mTwitterButton = (TwitterButton) findViewById(R.id.btnTwitter);
		mFacebookButton.init(this, FACEBOOK_REQUEST_CODE);
		mTwitterButton.init(this, R.layout.activity_detail_notification);

		mBackArrowView.setOnClickListener(this);
		mHowToGetButton.setOnClickListener(this);
		mFacebookButton.setOnClickListener(this);
		mTwitterButton.setOnClickListener(this);

		// Fonts are applied after binding, to the views under rootNode.
		FontUtils.setRobotoTypeFace(this, (ViewGroup) findViewById(R.id.rootNode));
	}

	private Uri getNotificationUri() {
		return ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(mNotification.get_id()));
	}

	@Override public void onClick(View view) {
		if (view == mBackArrowView) {
			onBackPressed();
		} else if (view == mFacebookButton) {
			FacebookWallPost post = new FacebookWallPost(mNotification.getTitle(), getString(R.string.title_appFacebookWall),
					mNotification.getDescription(), mNotification.getCoverImage(), "http://www.publisher.example/");
			// Publishes straight away with a valid session; otherwise it logs in first, with the
			// login answer handed back in onActivityResult.
			if (mFacebookButton.isSessionValid()) {
				mFacebookButton.publishOnWall(post);
			} else {
				mFacebookButton.LogInAndPublish(post);
			}
		} else if (view == mTwitterButton) {
			// The tweet is the title followed by a space and the link.
			TwitterWallPost tweet = new TwitterWallPost(mNotification.getTitle() + " http://www.publisher.example/");
			if (mTwitterButton.isSessionValid()) {
				mTwitterButton.publishOnWall(tweet);
			} else {
				mTwitterButton.LogInAndPublish(tweet);
			}
		} else if (view == mHowToGetButton) {
			showLocations();
		}
	}

	private void showLocations() {
		final List<NotificationLocation> locations = new ArrayList<NotificationLocation>();
		// A null projection returns every column, which NotificationLocation.fromCursor needs. The
		// id is passed as text, and SQLite converts it to match the integer column.
		Cursor cursor = getContentResolver().query(NotificationsContract.Locations.CONTENT_URI, null,
				"id_notification = ?", new String[] { mNotification.get_id() }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				locations.add(NotificationLocation.fromCursor(cursor));
			}
			cursor.close();
		}
		// Empty both when no rows matched and when the cursor was null; a toast replaces the
		// dialog.
		if (locations.isEmpty()) {
			Toast.makeText(this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_location)
			.setAdapter(new LocationsAdapter(this, R.layout.location_list_item, locations), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's index, and it matches the position in locations
					// because the adapter is built on this list.
					openMap(locations.get(which));
				}
			})
			.show();
	}

	private void openMap(NotificationLocation location) {
		String coordinates = location.getLatitude() + "," + location.getLongitude();
		// Example: latitude 40.4, longitude -3.7 and address "Calle 1" give
		// geo:40.4,-3.7?q=40.4,-3.7(Calle%201), a geo Uri whose q part asks map apps for a
		// labelled pin. Uri.encode escapes spaces and other reserved characters in the address.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coordinates + "?q=" + coordinates
				+ "(" + Uri.encode(location.getAddress()) + ")"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles geo Uris.
			Toast.makeText(this, R.string.error_not_gps_app_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The Twitter login comes back here as the x-oauth-twitter callback.
	 */
	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Hands the callback Intent to the Twitter button bound in setContentView.
		mTwitterButton.dealWithTwitterResponse(intent);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FACEBOOK_REQUEST_CODE) {
			// Other request codes are left to the superclass call above.
			mFacebookButton.getFacebookInstance().authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Opened from the status bar there is no menu below, so back opens it.
	 */
	@Override public void onBackPressed() {
		if (mFromStatusBar) {
			Intent intent = new Intent(this, MainMenuActivity.class);
			// CLEAR_TOP returns to an existing menu activity and closes the activities above it,
			// rather than stacking a second menu.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
		// Same closing transition as InfoActivity.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}
}

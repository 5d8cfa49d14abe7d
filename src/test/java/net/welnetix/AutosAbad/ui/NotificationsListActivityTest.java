/*
 * Tests the notifications list screen opened with a category filter. openList builds the filter
 * and title extras the way the menu does. list() measures and lays out the ListView at 480x800 so
 * its rows exist as child views, and it is called again after every change because rows are
 * rebound. Tests check the rows shown, the image counts and cover loaded from the test server,
 * opening a row's detail, the empty state, and edit mode's check-and-delete and cancel.
 */
package net.welnetix.AutosAbad.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.model.Notification;
import net.welnetix.AutosAbad.model.NotificationFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class NotificationsListActivityTest extends AppTestCase {

	/** Opens the list as the main menu's category item does. */
	private NotificationsListActivity openList(String category) {
		NotificationFilter filter = new NotificationFilter();
		filter.setSelection("id_category = ?");
		filter.setSelectionArgs(new String[] {category});
		Intent intent = new Intent(app, NotificationsListActivity.class);
		intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
		intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_new_cars);
		return Robolectric.buildActivity(NotificationsListActivity.class, intent).setup().get();
	}

	private static ListView list(NotificationsListActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.notificationsList);
		// Without a measure and layout pass the list has no child views, so getChildAt would
		// return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Native graphics mode gives decoded bitmaps their real size, which the cover check needs.
	 */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void listShowsTheRowsOfItsFilterWithCoversFromTheServer() throws Exception {
		syncNow();
		NotificationsListActivity activity = openList("1");
		assertEquals(app.getString(R.string.menu_new_cars), ((TextView) activity.findViewById(R.id.titleScreen)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.txtNoData).getVisibility());
		final ListView list = list(activity);
		// Category 1 holds 101 and 102.
		assertEquals(2, list.getCount());
		// Newest first: 102 started after 101.
		final View row = list.getChildAt(1);
		assertEquals("Nuevo sedán híbrido", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1765000000000L)),
				((TextView) row.findViewById(R.id.creation_date)).getText().toString());
		// Counts fill in asynchronously. Each poll lays the list out again and reads the current
		// child, since the old row view may be rebound.
		waitUntil(() -> "2".equals(((TextView) list(activity).getChildAt(1).findViewById(R.id.thumb_image)).getText().toString()));
		assertEquals("1", ((TextView) list.getChildAt(1).findViewById(R.id.thumb_video)).getText().toString());
		// The cover is the server's 200x120 image, not the 64x64 default cover.
		waitUntil(() -> ((ImageView) list(activity).getChildAt(1).findViewById(R.id.imgCoverNotification)).getDrawable() instanceof BitmapDrawable);
		BitmapDrawable cover = (BitmapDrawable) ((ImageView) list.getChildAt(1).findViewById(R.id.imgCoverNotification)).getDrawable();
		assertEquals(200, cover.getBitmap().getWidth());
		assertEquals(120, cover.getBitmap().getHeight());

		// Row 0 is 102, so the detail screen receives that notification.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailNotificationActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("102", ((Notification) detail.getSerializableExtra("com.welnetix.puublix.extra.notification")).get_id());
	}

	@Test public void emptyFilterShowsNoData() {
		// No row has category 9, so the no-data text shows.
		NotificationsListActivity activity = openList("9");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoData).getVisibility());
	}

	@Test public void editModeDeletesTheCheckedRowsAndCancelKeepsThem() throws Exception {
		syncNow();
		NotificationsListActivity activity = openList("1");
		ListView list = list(activity);
		// The long-click listener is called directly to enter edit mode.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.editControlsContainer).getVisibility());
		// Edit mode rebinds the rows to show their checkboxes, so the list is laid out again
		// before a checkbox is read.
		list = list(activity);
		CheckBox check = (CheckBox) list.getChildAt(0).findViewById(R.id.chkDeleteItem);
		assertEquals(View.VISIBLE, check.getVisibility());
		check.performClick();

		// Cancel leaves edit mode without deleting the ticked row.
		activity.findViewById(R.id.btnCancelEdit).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.editControlsContainer).getVisibility());
		assertEquals(2, count(NotificationsContract.Notifications.CONTENT_URI, "id_category = 1"));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list = list(activity);
		((CheckBox) list.getChildAt(0).findViewById(R.id.chkDeleteItem)).performClick();
		// Deleting the ticked row 102 toasts a count of one and leaves one row in category 1.
		activity.findViewById(R.id.btnDelete).performClick();
		assertEquals("Se ha borrado 1 anuncio", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(NotificationsContract.Notifications.CONTENT_URI, "id_category = 1"));
		assertEquals(0, count(NotificationsContract.Notifications.CONTENT_URI, "_id = 102"));
		list = list(activity);
		assertEquals(1, list.getCount());

		// A row first inflated in edit mode, as one scrolled into view, ticks its notification too.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.chkDeleteItem)).performClick();
		activity.findViewById(R.id.btnDelete).performClick();
		// The last row of category 1 is deleted through that fresh view.
		assertEquals(0, count(NotificationsContract.Notifications.CONTENT_URI, "id_category = 1"));
	}
}

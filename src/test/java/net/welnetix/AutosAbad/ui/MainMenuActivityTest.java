/*
 * Tests the main menu: its counters, rotating banners, first-run help, the screen each item opens
 * and the refresh dialog. Counters are read after syncNow and waitForCounters, and recount when
 * the activity pauses and resumes after a provider update. Each item's intent carries a
 * NotificationFilter, with a selection and its arguments, plus a title resource. The refresh test
 * passes the SyncDialog's result back to the menu by hand so the menu can act on it.
 */
package net.welnetix.AutosAbad.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.ContentSyncService;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.model.NotificationFilter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainMenuActivityTest extends AppTestCase {

	private static String text(MainMenuActivity menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		// The resource id the background drawable was created from tells apart the two menu item
		// drawables.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** Counters follow their tags: -1 unread, then categories 1 to 5. */
	@Test public void countersShowTheRowsOfTheirTag() throws Exception {
		syncNow();
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
		MainMenuActivity menu = controller.get();
		waitForCounters();
		// All six synced rows start unread.
		assertEquals("6", text(menu, R.id.num_not_1));
		int[] counters = {R.id.num_not_2, R.id.num_not_3, R.id.num_not_4, R.id.num_not_5, R.id.num_not_6};
		// Category counts of 2, 1, 1, 1 and 1 add up to the six rows.
		String[] expected = {"2", "1", "1", "1", "1"};
		for (int i = 0; i < counters.length; i++) {
			assertEquals(expected[i], text(menu, counters[i]));
		}
		// The unread item uses its highlight drawable while the unread count is above zero.
		assertEquals(R.drawable.selector_new_notifications, background(menu.findViewById(R.id.unreadItemMenu)));

		ContentValues read = new ContentValues();
		read.put("is_new", 0);
		// A null selection marks every row read.
		app.getContentResolver().update(NotificationsContract.Notifications.CONTENT_URI, read, null, null);
		// Pausing and resuming makes the menu recount.
		controller.pause().resume();
		waitForCounters();
		assertEquals("0", text(menu, R.id.num_not_1));
		// Category counters count read rows too, so category 1 stays at 2.
		assertEquals("2", text(menu, R.id.num_not_2));
		assertEquals(R.drawable.selector_item_menu, background(menu.findViewById(R.id.unreadItemMenu)));
	}

	@Test public void bannersRotateAndOpenThePublisherPage() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) menu.findViewById(R.id.banner_flipper);
		assertEquals(3, flipper.getChildCount());
		int shown = flipper.getDisplayedChild();
		// Advancing the main looper's clock by six seconds must rotate the banner at least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNotEquals(shown, flipper.getDisplayedChild());

		flipper.performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.publisher.example/", intent.getDataString());
	}

	@Test public void helpShowsOnTheFirstRunOnlyAndClosesAnimated() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		View help = menu.findViewById(R.id.help_container);
		assertEquals(View.VISIBLE, help.getVisibility());
		menu.findViewById(R.id.btn_close_help).performClick();
		// The close animation runs on the looper clock, so help becomes GONE only after time is
		// advanced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, help.getVisibility());

		// A new menu keeps help hidden, so the closed state outlasts the activity.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(View.GONE, menu.findViewById(R.id.help_container).getVisibility());
	}

	@Test public void eachItemOpensItsScreen() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		int[] items = {R.id.unreadItemMenu, R.id.newCarsItemMenu, R.id.usedCarsItemMenu, R.id.promotionsItemMenu,
				R.id.workshopItemMenu, R.id.newsItemMenu};
		// The unread item filters on is_new = 1, and the others on categories 1 to 5 in menu
		// order.
		String[][] selections = {{"is_new = ?", "1"}, {"id_category = ?", "1"}, {"id_category = ?", "2"},
				{"id_category = ?", "3"}, {"id_category = ?", "4"}, {"id_category = ?", "5"}};
		int[] titles = {R.string.unread_notifications, R.string.menu_new_cars, R.string.menu_used_cars,
				R.string.menu_promotions, R.string.menu_workshop, R.string.menu_news};
		for (int i = 0; i < items.length; i++) {
			menu.findViewById(items[i]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(NotificationsListActivity.class.getName(), intent.getComponent().getClassName());
			NotificationFilter filter = (NotificationFilter) intent.getSerializableExtra("com.welnetix.puublix.extra.notification_filter");
			assertEquals(selections[i][0], filter.getSelection());
			assertArrayEquals(new String[] {selections[i][1]}, filter.getSelectionArgs());
			assertEquals(titles[i], intent.getIntExtra("com.welnetix.puublix.extra.title_screen_res_id", 0));
		}
		menu.findViewById(R.id.companyItemMenu).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.settingsItemMenu).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** With the help panel showing, the sync dialog covers the menu and hands the result back. */
	@Test public void firstRunRefreshShowsTheSyncDialogUntilTheResult() throws Exception {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
		menu.get().findViewById(R.id.btnRefresh).performClick();
		Intent dialogIntent = shadowOf(menu.get()).peekNextStartedActivityForResult().intent;
		// The dialog is started for a result with request code 1.
		assertEquals(1, shadowOf(menu.get()).peekNextStartedActivityForResult().requestCode);
		ActivityController<SyncDialog> dialog = startNextActivity(menu.get(), SyncDialog.class);
		// The menu is paused while the dialog covers it.
		menu.pause();

		runNextService(ContentSyncService.class);
		// The dialog finishes itself once the sync has run.
		waitUntil(() -> dialog.get().isFinishing());
		// The result is handed back by hand. The sync stored six new rows, which the toast
		// reports.
		shadowOf(menu.get()).receiveResult(dialogIntent, shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
		assertEquals("Hay 6 anuncios nuevos", ShadowToast.getTextOfLatestToast());
	}
}

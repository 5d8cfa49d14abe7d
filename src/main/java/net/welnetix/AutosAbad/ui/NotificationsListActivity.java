/*
 * Lists the notifications picked by the filter in the launching intent, reloading them from the
 * content provider on every resume and on the remote add, update and delete broadcasts, which are
 * received only between onResume and onPause. mNotifications is the one list the adapter shows:
 * loadNotifications refills it in place and notifies the adapter, so every path that changes rows
 * or their selection ends with notifyDataSetChanged. A long press sets mEditMode and the adapter's
 * edit mode; taps then toggle a row's selected flag, and the delete button removes the selected
 * rows, leaves edit mode and reloads.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.adapters.NotificationsAdapter;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.model.Notification;
import net.welnetix.AutosAbad.model.NotificationFilter;
import net.welnetix.AutosAbad.util.FontUtils;

/**
 * List of the notifications that match the filter sent by the main menu. A long press enters
 * edit mode, where the checked rows can be deleted.
 */
public class NotificationsListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	/**
	 * Read once in onCreate; loadNotifications dereferences it, so an intent without this extra
	 * fails on the first load.
	 */
	private NotificationFilter mFilter;
	/**
	 * Final and handed to the adapter by reference: it is cleared and refilled, never replaced, so
	 * the adapter always sees the current rows.
	 */
	private final List<Notification> mNotifications = new ArrayList<Notification>();
	private NotificationsAdapter mAdapter;

	private View mBackArrowView, mNoDataView, mEditControlsView, mDeleteButton, mCancelEditButton;
	/**
	 * True from a long press until leaveEditMode; decides whether a tap toggles the row's
	 * selection or opens its detail.
	 */
	private boolean mEditMode;

	/**
	 * Reloads the list on the remote add/update/delete broadcasts.
	 */
	private BroadcastReceiver mContentUpdateReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			loadNotifications();
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_list);

		Intent intent = getIntent();
		mFilter = (NotificationFilter) intent.getSerializableExtra("com.welnetix.puublix.extra.notification_filter");
		((TextView) findViewById(R.id.titleScreen)).setText(
				intent.getIntExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.notifications));

		mBackArrowView = findViewById(R.id.back_arrow);
		mNoDataView = findViewById(R.id.txtNoData);
		mEditControlsView = findViewById(R.id.editControlsContainer);
		mDeleteButton = findViewById(R.id.btnDelete);
		mCancelEditButton = findViewById(R.id.btnCancelEdit);
		mBackArrowView.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mCancelEditButton.setOnClickListener(this);

		mAdapter = new NotificationsAdapter(this, mNotifications);
		ListView listView = (ListView) findViewById(R.id.notificationsList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);

		FontUtils.setRobotoTypeFace(this, (ViewGroup) findViewById(R.id.rootNode));
	}

	@Override protected void onResume() {
		super.onResume();
		loadNotifications();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnetix.puublix.action.remote_add_notification");
		intentFilter.addAction("com.welnetix.puublix.action.remote_update_notification");
		intentFilter.addAction("com.welnetix.puublix.action.remote_delete_notification");
		// Paired with the unregister in onPause, so nothing is received while the activity is
		// hidden; the reload at the start of each onResume catches up on changes made meanwhile.
		registerReceiver(mContentUpdateReceiver, intentFilter);
	}

	@Override protected void onPause() {
		super.onPause();
		unregisterReceiver(mContentUpdateReceiver);
	}

	private void loadNotifications() {
		mNotifications.clear();
		// Newest start date first unless the filter supplies its own order; selection and its
		// arguments are passed through from the filter unchanged.
		String sortOrder = mFilter.getSortOrder() != null ? mFilter.getSortOrder() : "start_date DESC";
		Cursor cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, null,
				mFilter.getSelection(), mFilter.getSelectionArgs(), sortOrder);
		// A null cursor is handled like an empty result: the list stays cleared and the no-data
		// text becomes visible.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mNotifications.add(Notification.fromCursor(cursor));
			}
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
		mNoDataView.setVisibility(mNotifications.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes mNotifications directly because the adapter was built on this same
		// list.
		Notification notification = mNotifications.get(position);
		if (mEditMode) {
			// In edit mode a tap checks or unchecks the row.
			notification.setSelected(!notification.isSelected());
			mAdapter.notifyDataSetChanged();
		} else {
			Intent intent = new Intent(this, DetailNotificationActivity.class);
			intent.putExtra("com.welnetix.puublix.extra.notification", notification);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		}
	}

	@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press while already editing changes nothing, but returning true still consumes
		// it, so no item click follows.
		if (!mEditMode) {
			mEditMode = true;
			mAdapter.activateEditMode();
			mEditControlsView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * Undoes onItemLongClick; reached from the cancel button and at the end of a delete.
	 */
	private void leaveEditMode() {
		mEditMode = false;
		mAdapter.deactivateEditMode();
		mEditControlsView.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes one provider row per selected notification, addressed by appending its id, parsed
	 * from the string get_id, to the content URI, and sums the counts the provider reports.
	 * Example: three selected rows that each delete one row give 3, and the plural text is
	 * formatted with 3; with none selected the toast still shows, with 0. Edit mode is left before
	 * the reload, so the fresh rows appear without checkboxes.
	 */
	private void deleteSelectedNotifications() {
		int deleted = 0;
		for (Notification notification : mNotifications) {
			if (notification.isSelected()) {
				deleted += getContentResolver().delete(ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI,
						Long.parseLong(notification.get_id())), null, null);
			}
		}
		Toast.makeText(this, getResources().getQuantityString(R.plurals.deletedNotifications, deleted, deleted),
				Toast.LENGTH_SHORT).show();
		leaveEditMode();
		loadNotifications();
	}

	@Override public void onClick(View view) {
		// Matches by view identity against the stored views, so only these three registered
		// buttons react.
		if (view == mBackArrowView) {
			onBackPressed();
		} else if (view == mDeleteButton) {
			deleteSelectedNotifications();
		} else if (view == mCancelEditButton) {
			leaveEditMode();
		}
	}

	@Override public void onBackPressed() {
		finish();
		// Called after finish so the close animation replaces the default transition; the back
		// arrow goes through this same method.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * While the list moves only cached covers are shown; once it stops the rows load the rest.
	 */
	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than idle, touch scroll or fling, counts as scrolling; only the return
		// to idle redraws, since rows bound during the scroll need binding again.
		mAdapter.isScrolling = scrollState != SCROLL_STATE_IDLE;
		if (!mAdapter.isScrolling) {
			mAdapter.notifyDataSetChanged();
		}
	}
}

/*
 * Main menu screen that shows a count of stored notifications on each menu item and routes taps to
 * the notification lists, info, settings or a web page. Counting runs on a background thread that
 * walks the view tree and reads tags, and the results are posted back to the UI thread through one
 * shared Handler. A sync is started through ContentSyncService, and its result arrives either from
 * SyncDialog or from a broadcast; both paths end in onActivityResult, which shows a toast and
 * recounts. Receivers and the banner rotation start in onResume and must be stopped in onPause.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Locale;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.ContentSyncService;
import net.welnetix.AutosAbad.components.provider.NotificationsContract;
import net.welnetix.AutosAbad.model.NotificationFilter;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.FontUtils;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;
import net.welnetix.AutosAbad.util.Utils;

public class MainMenuActivity extends Activity implements View.OnClickListener {
	/*
	 * Constants definition
	 */
	private final int  SYNC_PROGRESSBAR_DIALOG  = 1;
	
	/*
	 * Layout controls
	 */
	private ViewGroup mLayoutRootNode;
	/**
	 * The help text and its container form a panel shown only on the first run; its visibility
	 * also decides how a sync shows progress.
	 */
	private TextView mTitleView, mHelpView;
	private View mHelpContainerView, mCloseHelpView;
	private View mCompanyItemMenu, mNewCarsItemMenu, mUsedCarsItemMenu, mPromotionsItemMenu, mWorkshopItemMenu, mNewsItemMenu,
	  		 	 mUnreadItemMenu, mSettingsItemMenu;
	/**
	 * Holds the three banner images added by setBannersLocalized and is advanced by
	 * flipController.
	 */
	private ViewFlipper mBannerFlipper;
	
	private View mRefreshView, mBackArrowView;
	/**
	 * Spins mRefreshView while a sync runs without the dialog; onActivityResult cancels it.
	 */
	private Animation mRotationRefresh;
	
	/*
	 * Other members
	 */
	private SharedPreferences mPreferences;
	private Context mContext;
	
	
	/**
	 * Registered only between onResume and onPause, so count updates and toasts happen only while
	 * the screen is in front.
	 */
	private ContentUpdateReceiver  mContentUpdateReceiver = new ContentUpdateReceiver();
	private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread; it
	 * carries both the count updates and the banner timer.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Run on a worker thread (from onResume, onActivityResult and ContentUpdateReceiver); it
	 * queries the provider off the UI thread and posts only the text changes back.
	 */
	private Runnable loadNumberOfNotificationsTask = new Runnable() {
		@Override public void run() {
			// Starts from the layout root so any counter view nested at any depth is found.
			checkWidgetTree(mLayoutRootNode);
		}

		// Recursive walk: groups are descended into, and each leaf whose tag is a string other
		// than "bold" is read as a category code.
		public void checkWidgetTree(ViewGroup root) {
			for (int i = 0; i < root.getChildCount(); i++) {

				final View view = root.getChildAt(i);
				if (view instanceof ViewGroup) {
					checkWidgetTree((ViewGroup) view);
				} else if (view.getTag() != null && ((String)view.getTag()).compareTo("bold") != 0) {
					// Tag codes: -1 counts unread rows, a positive value counts that id_category,
					// and -2 (as well as 0 or any other negative) leaves the filter empty and
					// counts all rows.
					final int widgetTagCategory = Integer.valueOf((String)view.getTag());
					
					NotificationFilter filter = new NotificationFilter();
					if (widgetTagCategory == -1) {
						// Unread notifications
						filter.setSelection("is_new = ?");
						// Example: a view tagged "-1" gets selection "is_new = ?" with argument
						// "1", so only rows with is_new = 1 are counted.
						filter.setSelectionArgs(new String [] { "1" });
					} else if (widgetTagCategory == -2) { 
						// All notifications: no filter
					}else if (widgetTagCategory > 0) {
						// View filtered by category
						filter.setSelection("id_category = ?");
						filter.setSelectionArgs(new String [] { String.valueOf(widgetTagCategory)  } );
					}
					
					// Get number of notifications
					final int numNotifications = getNumOfNotifications(filter);
					
					// Runnable that updates the view (must run in the UI thread)
					mHandler.post(new Runnable() {
						@Override public void run() {
							// The tagged view's own id is looked up again here so the count lands
							// on that counter text.
							setTextToView(view.getId(), numNotifications);
							// Only the unread counter also changes the unread item's background,
							// highlighting it while any unread row exists.
							if (widgetTagCategory == -1) {
								// This is for the unread notifications sliding button
								if (numNotifications > 0)
									mUnreadItemMenu.setBackgroundResource(R.drawable.selector_new_notifications);
								else
									mUnreadItemMenu.setBackgroundResource(R.drawable.selector_item_menu);
							}
						}
					});
				}
			}
		}
		
		// Counts rows by fetching only the _ID column and taking the cursor's row count; a null
		// cursor or any exception gives 0, so the counter then shows 0.
		private int getNumOfNotifications(NotificationFilter queryFilter) {
			int notificationsAvailable = 0;
			String [] projection = { BaseColumns._ID }; 
			//Actual content resolver querying starts here  
			try {  
			    Cursor cursor = getContentResolver().query( 
			        NotificationsContract.Notifications.CONTENT_URI, // The ContentProvider URI 
			        projection,                 //The columns to return for each row    
			        queryFilter.getSelection(), // The selection clause, or null
			        queryFilter.getSelectionArgs(),           // The selection arguments, or null
			        queryFilter.getSortOrder()  // The sort order for the returned rows
			        );
				
				if (cursor != null) {
					notificationsAvailable = cursor.getCount();
					cursor.close();
				}
	
			} catch (Exception ex) {  
				Debug.LogError(ex);
			}
			return notificationsAvailable;
		}
	};
	
	/**
	 * Shows the next banner and reschedules itself every 6000 ms; onPause removes the pending call
	 * to stop the loop.
	 */
	private Runnable flipController = new Runnable() {
		@Override public void run() {
			mBannerFlipper.showNext();
			
			mHandler.postDelayed(flipController, 6000);
		}
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        
        mContext = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
      
        // Initialize UI Controls
        setupWidgets();
        
        // Automatic update data
        Intent intent = getIntent();
        // When the launching intent asks for it, a sync starts at once on creation.
        boolean requestServerUpdate = intent.getBooleanExtra("com.welnetix.puublix.extra.force_sync", false);
        if (requestServerUpdate) {
            requestUpdateDataToServer();	
        }
 
        // Clears this app's status-bar notifications, since the menu now shows their counts.
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

	/**
	 * Initialize the UI controls
	 */
	private void setupWidgets() {
        // Root of the layout, walked both by the counter task and by FontUtils.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mTitleView = (TextView)findViewById(R.id.titleScreen);
        mBannerFlipper = (ViewFlipper)findViewById(R.id.banner_flipper);
        mHelpView = (TextView)findViewById(R.id.txt_help);
        mHelpContainerView = findViewById(R.id.help_container);
        mCloseHelpView = findViewById(R.id.btn_close_help);
        
        mCompanyItemMenu = findViewById(R.id.companyItemMenu);
        mNewCarsItemMenu = findViewById(R.id.newCarsItemMenu);
        mUsedCarsItemMenu = findViewById(R.id.usedCarsItemMenu);
        mPromotionsItemMenu = findViewById(R.id.promotionsItemMenu);
        mWorkshopItemMenu = findViewById(R.id.workshopItemMenu);
        mNewsItemMenu = findViewById(R.id.newsItemMenu);
        
        mRefreshView = findViewById(R.id.btnRefresh);
        mBackArrowView = findViewById(R.id.back_arrow);
        mUnreadItemMenu = findViewById(R.id.unreadItemMenu);
        mSettingsItemMenu = findViewById(R.id.settingsItemMenu);
        
        // General settings
        mUnreadItemMenu.setOnClickListener(this);
        mNewCarsItemMenu.setOnClickListener(this);
        mUsedCarsItemMenu.setOnClickListener(this);
        mPromotionsItemMenu.setOnClickListener(this);
        mWorkshopItemMenu.setOnClickListener(this);
        mNewsItemMenu.setOnClickListener(this);
        mCompanyItemMenu.setOnClickListener(this);
        mRefreshView.setOnClickListener(this);
        mBannerFlipper.setOnClickListener(this);
        mSettingsItemMenu.setOnClickListener(this);
        mCloseHelpView.setOnClickListener(this);
        
        // Animations
        mRotationRefresh = AnimationUtils.loadAnimation(mContext, R.anim.rotation_refresh);
        
        // First Run?
        if (mPreferences.getBoolean("main_menu_first_run", true)) {
        	// The help panel is shown once: the flag is written false right away, so the next
        	// creation skips it.
        	mHelpContainerView.setVisibility(View.VISIBLE);
        	
        	SharedPreferences.Editor editor = mPreferences.edit();
        	editor.putBoolean("main_menu_first_run", false);
        	SharedPreferencesCompat.apply(editor);
        }
	
        // Customization
        mTitleView.setText(R.string.app_name);
        // Title and help text are set here, not in the layout.
        mHelpView.setText(R.string.menu_help);
	
        // Initial state
        mRefreshView.setVisibility(View.VISIBLE);
        // The menu is the top screen, so it offers refresh instead of a back arrow.
        mBackArrowView.setVisibility(View.GONE);
        
        // Initialize banner flipper
        mBannerFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slidein_right_to_left));
        mBannerFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slideout_right_to_left));
        // Called once per creation, so the flipper gets exactly three banners.
        setBannersLocalized();
        
        // Assign the ROBOTO font to all the registered components
        FontUtils.setRobotoTypeFace(mContext, mLayoutRootNode);
	}
	
	/**
	 * Sets a text to a view
	 * @param resId resource id
	 * @param numNotifications number of notifications from the category asociated to the sliding item menu
	 */
	private void setTextToView(int resId, int numNotifications) {		
		// resId is the id of a counter TextView; the text is the plain count, e.g. 3 gives "3".
		TextView txtNumNotifications = (TextView) findViewById(resId);
        txtNumNotifications.setText(String.valueOf(numNotifications));
	}
	
	@Override public void onClick(View view) {
		Intent intent = new Intent();
		
		// Each list item builds its own NotificationFilter and passes it with a title resource to
		// NotificationsListActivity; FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
		// existing instance of that list.
		if (view == mUnreadItemMenu) {
			// Set the notification filter to unread
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("is_new = ?");
  			filter.setSelectionArgs(new String [] { "1" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.unread_notifications);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);
			
		} else if (view == mNewCarsItemMenu) {
  			// Category ids used by the menu: new cars 1, used cars 2, promotions 3, workshop 4,
  			// news 5; they must match the id_category values in the provider and the counter tags.
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("id_category = ?");
  			filter.setSelectionArgs(new String [] { "1" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_new_cars);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);		
		} else if (view == mUsedCarsItemMenu) {
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("id_category = ?");
  			filter.setSelectionArgs(new String [] { "2" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_used_cars);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);
		} else if (view == mPromotionsItemMenu) {
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("id_category = ?");
  			filter.setSelectionArgs(new String [] { "3" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_promotions);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);
		} else if (view == mWorkshopItemMenu) {
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("id_category = ?");
  			filter.setSelectionArgs(new String [] { "4" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_workshop);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);
		} else if (view == mNewsItemMenu) {
  			NotificationFilter filter = new NotificationFilter();
  			filter.setSelection("id_category = ?");
  			filter.setSelectionArgs(new String [] { "5" });
  			
  			// Send the filter using an intent
  			intent.setClass(mContext, NotificationsListActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.notification_filter", filter);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.menu_news);
  			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  			startActivityWithTransition(intent);
		} else if (view == mCompanyItemMenu) {
  			// The company item opens InfoActivity with a title only and no filter.
  			intent.setClass(mContext, InfoActivity.class);
  			intent.putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.contact);
  			startActivityWithTransition(intent);

		} else if (view == mSettingsItemMenu) {
  			intent.setClass(mContext, SettingsActivity.class);
  			startActivityWithTransition(intent);
  			
		} else if (view == mCloseHelpView) {
			// Hides the help panel with an animation; after that, syncs show the spinning refresh
			// icon instead of the dialog.
			Utils.hideAndAnimateView(mContext, mHelpContainerView);
  			
		} else if (view == mRefreshView) {	
			requestUpdateDataToServer();	
			
		} else if (view == mBannerFlipper) {	
  	    	// Tapping the banner opens the site in a browser in its own task, skipping the slide
  	    	// transition used for in-app screens.
  	    	intent.setAction(Intent.ACTION_VIEW);
	    	intent.setData(Uri.parse("http://www.publisher.example/"));
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
	    	Utils.vibrate(this);
		}
	}
	
	/**
	 * Starts a screen with the open/close slide animations and a short vibration as touch
	 * feedback.
	 */
	private void startActivityWithTransition(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
    	Utils.vibrate(this);
	}

	
	/**
	 * Starts a service to update the data from server
	 */
	private void requestUpdateDataToServer() {
		// Without a network only a toast is shown and no service is started, so nothing waits for
		// a result.
		if (!Utils.networkAvailable(mContext)) {
			showToast(R.string.error_network_not_available);
		} else {		
			Intent intentService = new Intent(mContext, ContentSyncService.class);
			// Marks the sync as requested from this screen.
			intentService.putExtra(ContentSyncService.EXTRA_ACTIVITY_REQUEST, true);
			startService(intentService);
			// While the help panel is up, progress is shown in the modal SyncDialog, whose result
			// returns with SYNC_PROGRESSBAR_DIALOG; otherwise only the refresh icon spins until
			// the result broadcast arrives.
			if (mHelpContainerView.getVisibility() == View.VISIBLE) {
				Intent intentDialog = new Intent(mContext, SyncDialog.class);
				startActivityForResult(intentDialog, SYNC_PROGRESSBAR_DIALOG);
			} else {
				mRefreshView.startAnimation(mRotationRefresh);
			}
		}
	}
	
    /**
     * Also called directly by ContentSyncReceiver with request code SYNC_PROGRESSBAR_DIALOG and
     * RESULT_OK. In both paths data must be non-null and carry an action.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == SYNC_PROGRESSBAR_DIALOG && resultCode == RESULT_OK) {
        	// Stops the refresh spin whichever path delivered the result.
        	mRotationRefresh.cancel();
        	mRefreshView.clearAnimation();
        	
        	if (data.getAction().equals("com.welnetix.puublix.action.ACTION_SYNC_RESULT")) {

        		Bundle messenger = data.getExtras();
        		if (messenger != null) {
        			ContentSyncService.SyncResult syncResult = (ContentSyncService.SyncResult) messenger.getSerializable("com.welnetix.puublix.extra.sync_service_result");
        			
        			// Each known SyncResult gets its own toast; any other value gives no toast.
        			if (syncResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
        			
        				
        				int numberOfNews = messenger.getInt("com.welnetix.puublix.extra.num_notifications");
        				// The plural resource gets the count twice, once to pick the plural form
        				// and once as the format argument, e.g. 1 gives the singular and 4 the
        				// plural.
        				String message = getResources().getQuantityString(R.plurals.notifications_available, numberOfNews, numberOfNews);
        				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();

        			} else if (syncResult == ContentSyncService.SyncResult.NO_UPDATES) {
        				showToast(R.string.no_updates);
        			} else if (syncResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
        				showToast(R.string.info_not_available);
        			} 
        		}
        	} 
        	// Counts are reloaded after every accepted sync result, even when no toast was shown.
        	Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
        	threadWork.start();
        }
    }
    

	private void setBannersLocalized() {
		final int[] banners = new int[3];
		// Spanish locales get the _es banners and every other language the _en ones.
		if (Locale.getDefault().getLanguage().equals("es")) {
			banners[0] = R.drawable.banner1a_es;
			banners[1] = R.drawable.banner1b_es;
			banners[2] = R.drawable.banner1c_es;
		} else {
			banners[0] = R.drawable.banner1a_en;
			banners[1] = R.drawable.banner1b_en;
			banners[2] = R.drawable.banner1c_en;
		}
		
		for (int i = 0; i < banners.length; i++) {
		    // Each banner becomes a new ImageView with the drawable as its background, added in
		    // order, so it is shown first, second and third.
		    ImageView image = new ImageView(getApplicationContext());
		    image.setBackgroundResource(banners[i]);
		    mBannerFlipper.addView(image);
		}
	}
	
	public void showToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
	
	
	@Override protected void onResume() {
		super.onResume();
		
		// Load the number of notifications for each category in a separate thread
		Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
		threadWork.start();
		
		// Initialize the banner flipper
		flipController.run();
		
		// Register broadcast receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnetix.puublix.action.remote_add_notification");
		intentFilter.addAction("com.welnetix.puublix.action.remote_update_notification");
		intentFilter.addAction("com.welnetix.puublix.action.remote_delete_notification");
		// Add, update and delete broadcasts all trigger a recount; the sync-result action has its
		// own receiver.
		registerReceiver(mContentUpdateReceiver , intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.welnetix.puublix.action.ACTION_SYNC_RESULT");
		registerReceiver(mContentSyncReceiver , intentFilter);
	}
	
	@Override protected void onPause() {
		super.onPause();
		
		// Ends the banner loop and unregisters both receivers registered in onResume; the two
		// methods must stay paired, since unregistering a receiver that is not registered throws.
		mHandler.removeCallbacks(flipController);
		unregisterReceiver(mContentUpdateReceiver);
		unregisterReceiver(mContentSyncReceiver);
	}

	
	public class ContentUpdateReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent intent) {
	    	// The recount starts before the toast, for any received action.
	    	Thread threadWork = new Thread(loadNumberOfNotificationsTask, "LoadNumNotificationsThread");
	    	threadWork.start();
	    	if (intent.getAction().equals("com.welnetix.puublix.action.remote_update_notification")) {
	    		showToast(R.string.notify_updated_notifications);
	    	} else if (intent.getAction().equals("com.welnetix.puublix.action.remote_delete_notification")) {
	    		showToast(R.string.notify_deleted_notifications);
	    	} else if (intent.getAction().equals("com.welnetix.puublix.action.remote_add_notification")) {
	    		showToast(R.string.notify_added_notifications);
	    	}
	    }
	}

	public class ContentSyncReceiver extends BroadcastReceiver {
	    @Override public void onReceive(Context context, Intent data) {
	    	// Treats a sync broadcast as if SyncDialog had returned RESULT_OK, so both paths share
	    	// one handler; the broadcast intent is passed on as the result data.
	    	onActivityResult(SYNC_PROGRESSBAR_DIALOG, Activity.RESULT_OK, data);
	    }
	}
}

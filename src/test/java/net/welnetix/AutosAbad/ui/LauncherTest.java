/*
 * Checks what happens when the app is launched from the home screen. launch() takes the package's
 * launch intent, confirms it names SplashActivity and runs that activity through setup. On a first
 * launch the splash registers with the push SDK, starts UpdateProcessorService and queues the
 * walkthrough ahead of a main menu flagged to force a sync. A second launch of the same version
 * only opens the menu. The walkthrough test pages to the last tutorial page and checks its two
 * buttons' rounded backgrounds.
 */
package net.welnetix.AutosAbad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.xtify.sdk.api.XtifyBroadcastReceiver;
import com.xtify.sdk.api.XtifySDK;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.components.UpdateProcessorService;
import net.welnetix.AutosAbad.components.XtifyNotifier;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestCase {

	private SplashActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	@Test public void firstLaunchRegistersUpdatesAndOpensTheMenuBelowTheWalkthrough() {
		SplashActivity splash = launch();
		assertTrue(splash.isFinishing());
		// The push SDK's registration reaches the app's notifier.
		Intent registered = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(XtifyBroadcastReceiver.ACTION_REGISTERED, registered.getAction());
		assertTrue(shadowOf(app).getReceiversForIntent(registered).get(0) instanceof XtifyNotifier);
		// Registration leaves both the XID key and the registration id stored.
		assertTrue(XtifySDK.getXidKey(app) != null && XtifySDK.getRegistrationId(app) != null);
		assertEquals(UpdateProcessorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The walkthrough is started before the menu, so it ends up above the menu on the back
		// stack.
		assertEquals(WalkthroughActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		Intent menu = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		// The menu is told to force a sync on the first launch.
		assertTrue(menu.getBooleanExtra("com.welnetix.puublix.extra.force_sync", false));
	}

	@Test public void laterLaunchesOfTheSameVersionOnlyOpenTheMenu() {
		launch();
		// Clears what the first launch recorded, so the asserts see only the second launch.
		shadowOf(app).clearStartedServices();
		shadowOf(app).clearNextStartedActivities();
		SplashActivity splash = launch();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// No walkthrough follows the menu this time.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test public void walkthroughPagesThroughTheTutorial() {
		WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class).setup().get();
		ViewPager pager = (ViewPager) walkthrough.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		// The buttons exist only on the last page, which the pager has not built while the first
		// page shows.
		assertEquals(null, pager.findViewById(R.id.btnImInterested));
		// Index 2 is the third and last page.
		pager.setCurrentItem(2);
		assertEquals(R.drawable.bg_button_rounded_left_corners,
				shadowOf(pager.findViewById(R.id.btnImInterested).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_button_rounded_right_corners,
				shadowOf(pager.findViewById(R.id.btnHowToGet).getBackground()).getCreatedFromResId());
	}
}

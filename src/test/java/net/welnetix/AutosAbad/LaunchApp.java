/*
 * Follows the launch flow by consuming each request as it is made: the splash's walkthrough and
 * menu starts and update service, then the menu's sync dialog and sync service. The dialog's
 * result is handed to the menu by hand before the menu resumes and loads its counters; the visible
 * texts are then printed and the decor view drawn into a bitmap saved as a PNG.
 */
package net.welnetix.AutosAbad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.welnetix.AutosAbad.components.ContentSyncService;
import net.welnetix.AutosAbad.components.UpdateProcessorService;
import net.welnetix.AutosAbad.ui.MainMenuActivity;
import net.welnetix.AutosAbad.ui.SyncDialog;
import net.welnetix.AutosAbad.ui.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app as a new user would, follows it to the main menu, lets the forced
 * sync finish against the stand-in server, prints the menu and writes target/main_menu.png.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTestCase {

	@Test public void launch() throws Exception {
		// The launcher activity is looked up from the manifest's launch intent rather than named,
		// so the test follows whichever activity is declared there.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcherClass, launcher).setup().get();

		// The splash opens the menu, then the walkthrough above it; the user closes the walkthrough.
		startNextActivity(splash, WalkthroughActivity.class).get().finish();
		ActivityController<MainMenuActivity> menu = startNextActivity(splash, MainMenuActivity.class);
		// Requested by the splash because no version code is stored yet on this run.
		runNextService(UpdateProcessorService.class);

		// The forced sync shows the sync dialog above the menu until the result arrives.
		ActivityController<SyncDialog> dialog = startNextActivity(menu.get(), SyncDialog.class);
		// Paused to mirror the dialog covering it while the sync runs; the dialog, brought up with
		// setup, is resumed and has its result receiver registered.
		menu.pause();
		runNextService(ContentSyncService.class);
		// The dialog finishes itself when the sync result broadcast reaches it.
		waitUntil(() -> dialog.get().isFinishing());
		// The dialog's result code and intent are delivered to the menu's onActivityResult
		// directly, before the menu resumes, as the system would do on return.
		shadowOf(menu.get()).receiveResult(new Intent(menu.get(), SyncDialog.class),
				shadowOf(dialog.get()).getResultCode(), shadowOf(dialog.get()).getResultIntent());
		menu.resume();
		// The resumed menu starts its counter threads; their texts must be set before the tree is
		// printed.
		waitForCounters();

		System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		printTree((ViewGroup) menu.get().findViewById(R.id.rootNode), "");

		View root = menu.get().getWindow().getDecorView();
		// Drawing produces real pixels only because the class runs in native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/main_menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void printTree(ViewGroup group, String indent) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			if (view instanceof ViewGroup) {
				// Groups directly under the root node keep the same indent; every deeper group
				// adds two spaces, and hidden views are skipped with their whole subtree.
				printTree((ViewGroup) view, indent + (group.getId() == R.id.rootNode ? "" : "  "));
			} else if (view instanceof TextView) {
				System.out.println(indent + ((TextView) view).getText());
			}
		}
	}
}

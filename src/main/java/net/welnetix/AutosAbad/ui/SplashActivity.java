/*
 * Runs once per launch and shows nothing itself: it starts the push SDK, compares the stored
 * version code with the installed one to decide whether UpdateProcessorService runs, starts the
 * main menu with a forced sync and, on the first run, the walkthrough, then finishes. Both
 * preference changes go into one editor that is saved once, just before finish.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.xtify.sdk.api.XtifySDK;

import net.welnetix.AutosAbad.components.UpdateProcessorService;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;

/**
 * Launcher: starts the push SDK, processes an app update, opens the main menu with a forced sync
 * and, on the first run only, the walkthrough above it.
 */
public class SplashActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XtifySDK.start(this, "YOUR_XTIFY_APP_KEY", "YOUR_GCM_SENDER_ID");

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// 0 when the package lookup fails, which still differs from the -1 default on a first
		// install, so the update service starts then too.
		int versionCode = getVersionCode();
		// A new install or an update has another version code than the one stored.
		if (preferences.getInt("version_code", -1) != versionCode) {
			editor.putInt("version_code", versionCode);
			startService(new Intent(this, UpdateProcessorService.class));
		}

		Intent intentMenu = new Intent(this, MainMenuActivity.class);
		intentMenu.putExtra("com.welnetix.puublix.extra.force_sync", true);
		startActivity(intentMenu);

		// Started after the menu so it opens on top of it; the cleared flag is written only when
		// the shared editor is applied below.
		if (preferences.getBoolean("walkthrough_first_run", true)) {
			editor.putBoolean("walkthrough_first_run", false);
			startActivity(new Intent(this, WalkthroughActivity.class));
		}
		SharedPreferencesCompat.apply(editor);
		finish();
	}

	private int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.LogError(e);
			return 0;
		}
	}
}

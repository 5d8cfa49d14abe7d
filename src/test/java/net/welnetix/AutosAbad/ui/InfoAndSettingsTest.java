/*
 * Covers the info screen with its phone options dialog, and the settings screen. The info test
 * goes from info to PhoneOptionsDialog, then to the dial or save-contact intents, building a fresh
 * dialog from the same intent for each choice because the call choice finishes the dialog. The
 * settings test toggles alert preferences by clicking list rows and checks that the help panel
 * appears only until the company logo closes it.
 */
package net.welnetix.AutosAbad.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.welnetix.AutosAbad.AppTestCase;
import net.welnetix.AutosAbad.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoAndSettingsTest extends AppTestCase {

	@Test public void infoShowsTheAppAndItsPhoneOptions() {
		// The title resource passed as an extra decides the screen's heading.
		Intent intent = new Intent(app, InfoActivity.class).putExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.contact);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("Contacto", ((TextView) info.findViewById(R.id.titleScreen)).getText().toString());
		assertEquals("AutosAbad", ((TextView) info.findViewById(R.id.txtAppName)).getText().toString());
		assertEquals("Versión 1.0", ((TextView) info.findViewById(R.id.txtAppVersion)).getText().toString());

		info.findViewById(R.id.contact_telephone).performClick();
		Intent options = shadowOf(info).getNextStartedActivity();
		assertEquals(PhoneOptionsDialog.class.getName(), options.getComponent().getClassName());

		PhoneOptionsDialog dialog = Robolectric.buildActivity(PhoneOptionsDialog.class, options).setup().get();
		dialog.findViewById(R.id.txtCall).performClick();
		Intent dial = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number is dialed as written, spaces kept, under the tel scheme.
		assertEquals("tel:+34 600 000 000", dial.getDataString());
		assertTrue(dialog.isFinishing());

		dialog = Robolectric.buildActivity(PhoneOptionsDialog.class, options).setup().get();
		dialog.findViewById(R.id.txtSave).performClick();
		Intent save = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Contacts.Intents.SHOW_OR_CREATE_CONTACT, save.getAction());
		// The new contact is named after the app.
		assertEquals("AutosAbad", save.getStringExtra(Contacts.Intents.Insert.NAME));

		dialog = Robolectric.buildActivity(PhoneOptionsDialog.class, options).setup().get();
		dialog.findViewById(R.id.btnCancel).performClick();
		assertTrue(dialog.isFinishing());
		info.onBackPressed();
		assertTrue(info.isFinishing());
	}

	@Test public void settingsToggleTheAlertPreferences() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.help_container).getVisibility());
		ListView list = settings.getListView();
		assertEquals(3, list.getAdapter().getCount());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// issue_sound starts true, so one click must turn it false.
		assertTrue(preferences.getBoolean("issue_sound", false));
		list.performItemClick(null, 1, 1);
		assertFalse(preferences.getBoolean("issue_sound", true));
		// Position 0 is issue_notification; turning it off also disables the vibration preference.
		list.performItemClick(null, 0, 0);
		assertFalse(preferences.getBoolean("issue_notification", true));
		assertFalse(settings.findPreference("issue_vibration").isEnabled());

		// The logo click finishes the screen, and a new instance then hides help, so the panel is
		// shown on the first visit only.
		settings.findViewById(R.id.logoEmpresa).performClick();
		assertTrue(settings.isFinishing());
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(View.GONE, settings.findViewById(R.id.help_container).getVisibility());
	}
}

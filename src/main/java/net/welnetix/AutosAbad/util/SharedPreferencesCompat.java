/*
 * Saves an editor's changes with apply where the platform has it and with commit otherwise, so
 * callers need no version check; the boolean result of commit is dropped.
 */
package net.welnetix.AutosAbad.util;

import android.content.SharedPreferences;
import android.os.Build;

/**
 * Guarda las preferencias en segundo plano cuando el sistema lo permite.
 */
public class SharedPreferencesCompat
{
	public static void apply(SharedPreferences.Editor editor)
	{
		// apply() exists from API 9 (Gingerbread); older systems commit synchronously.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}
}

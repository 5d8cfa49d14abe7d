/*
 * Debug-only logging under a single tag, plus date formatting chosen by index from a fixed pattern
 * table.
 */
package net.welnetix.AutosAbad.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.welnetix.AutosAbad.BuildConfig;

/**
 * Trazas de depuracion: solo se escriben cuando BuildConfig.DEBUG esta activo.
 */
public class Debug
{
	private static final String TAG = "Welnetix";

	public static void Log(String message)
	{
		if(BuildConfig.DEBUG)
			Log.d(TAG, message);
	}

	public static void LogError(Throwable error)
	{
		// String.valueOf turns a null message into the text "null", and the throwable is passed on
		// so its stack trace is logged as well.
		if(BuildConfig.DEBUG)
			Log.e(TAG, String.valueOf(error.getMessage()), error);
	}

	public static class TimeUtil
	{
		/**
		 * Formats by index: 0 date, 1 time, 2 date and time, 3 long date, 4 date and time with seconds.
		 */
		private static final String[] FORMATS = {"dd/MM/yyyy", "HH:mm", "dd/MM/yyyy HH:mm", "d MMMM yyyy", "dd/MM/yyyy HH:mm:ss"};

		public static String formatTimeString(long millis, int format)
		{
			// A new SimpleDateFormat per call, so no formatter is shared between threads, using
			// the default locale and time zone; an index outside 0 to 4 throws
			// ArrayIndexOutOfBoundsException. Example: format 1 on a time of five past two in the
			// afternoon prints 14:05.
			return new SimpleDateFormat(FORMATS[format], Locale.getDefault()).format(new Date(millis));
		}
	}
}

/*
 * Stateless helpers for network and external storage checks, a keep-alive switch for old systems,
 * a fade-out, a short vibration, screen size and list-row dates. Each method reads what it needs
 * from the context or platform given and keeps nothing between calls.
 */
package net.welnetix.AutosAbad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Utilidades generales de red, almacenamiento y vistas.
 */
public class Utils
{
	public static boolean networkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null and counts as offline; a network that exists but is still
		// connecting also counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * @param writable true when the caller needs to write, so a read-only card does not count.
	 */
	public static boolean isExternalStorageAvailable(boolean writable)
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| (!writable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	/**
	 * Before Froyo, reusing a keep-alive connection could corrupt the connection pool.
	 */
	public static void disableConnectionReuseIfNecessary()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Fades the view out, then removes it from the layout.
	 */
	public static void hideAndAnimateView(Context context, final View view)
	{
		Animation fadeOut = new AlphaAnimation(1f, 0f);
		// The platform's short animation time, so the fade matches system transitions.
		fadeOut.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Applied only when the fade ends; until then the view keeps its space and can
				// still receive touches.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(fadeOut);
	}

	public static void vibrate(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A fixed 50 millisecond pulse; the call needs the app to hold the vibrate permission.
		vibrator.vibrate(50);
	}

	/**
	 * Covers are stored as the URL that loads them.
	 */
	public static String getUriForImageThumb(String coverImage)
	{
		return coverImage;
	}

	public static int getLongestScreenDimension(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The larger of width and height, so the value is the same in portrait and landscape.
		// Example: a 720 by 1280 screen gives 1280 either way.
		return Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Date shown on the list rows.
	 */
	public static String formatTimeString(long millis)
	{
		// Index 0 of the Debug.TimeUtil table: two-digit day and month, four-digit year.
		return Debug.TimeUtil.formatTimeString(millis, 0);
	}
}

/*
 * Holds the content Uris of the notifications provider. There is one root Uri built from
 * AUTHORITY, and each nested class appends its table name to it. NotificationsProvider registers
 * the same authority and table names, so the two must change together.
 */
package net.welnetix.AutosAbad.components.provider;

import android.net.Uri;

/**
 * Uris del proveedor de notificaciones.
 */
public final class NotificationsContract
{
	public static final String AUTHORITY = "net.welnetix.AutosAbad.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final class Notifications
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NotificationsContract.CONTENT_URI, "notifications");
	}

	public static final class Images
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NotificationsContract.CONTENT_URI, "images");
	}

	public static final class Videos
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NotificationsContract.CONTENT_URI, "videos");
	}

	public static final class Locations
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(NotificationsContract.CONTENT_URI, "locations");
	}
}

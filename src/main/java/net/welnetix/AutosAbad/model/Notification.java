/*
 * A notification with its text, category, version, dates, cover image, and its image, video and
 * location lists, read from and written to the notifications provider. fromCursor fills only the
 * notifications columns. save inserts the row with its server id as _id, then one child row per
 * image, video and location; update rewrites the row and replaces the children. setContext must be
 * called before alreadyExist, save or update, which reach the provider through it. The context and
 * selection flag are transient and are not serialized.
 */
package net.welnetix.AutosAbad.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.welnetix.AutosAbad.components.provider.NotificationsContract;

/**
 * Anuncio descargado del servicio REST y guardado en el proveedor de contenido.
 */
public class Notification extends NotificationBase
{
	private static final long serialVersionUID = 1L;

	private String description;
	private int id_category;
	private int version_code;
	private String cover_image;
	private List<String> images;
	private List<String> videos;
	private List<NotificationLocation> locations;
	/**
	 * True until the notification is read.
	 */
	private boolean is_new = true;

	/**
	 * Screen-only state, neither stored in the provider nor serialized.
	 */
	private transient boolean selected;
	private transient Context mContext;

	/**
	 * Builds a notification from a row of the notifications table; images, videos and locations
	 * stay in their own tables.
	 */
	public static Notification fromCursor(Cursor cursor)
	{
		Notification notification = new Notification();
		// getColumnIndex returns -1 for a column the cursor lacks, so the query's projection must
		// include every column read here.
		notification._id = cursor.getString(cursor.getColumnIndex("_id"));
		notification.title = cursor.getString(cursor.getColumnIndex("title"));
		notification.description = cursor.getString(cursor.getColumnIndex("description"));
		notification.id_category = cursor.getInt(cursor.getColumnIndex("id_category"));
		notification.version_code = cursor.getInt(cursor.getColumnIndex("version_code"));
		notification.start_date = cursor.getLong(cursor.getColumnIndex("start_date"));
		notification.end_date = cursor.getLong(cursor.getColumnIndex("end_date"));
		notification.cover_image = cursor.getString(cursor.getColumnIndex("cover_image"));
		// Stored as 1 or 0 by getContentValues; any other value reads as not new.
		notification.is_new = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
		return notification;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	public String getDescription()
	{
		return description;
	}

	public int getVersionCode()
	{
		return version_code;
	}

	public String getCoverImage()
	{
		return cover_image;
	}

	public boolean isNew()
	{
		return is_new;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	private Uri getUri()
	{
		// _id must hold a decimal number: Long.parseLong throws NumberFormatException otherwise,
		// including when _id is null.
		return ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(_id));
	}

	public boolean alreadyExist()
	{
		Cursor cursor = mContext.getContentResolver().query(getUri(), new String[]{"_id"}, null, null, null);
		// A null cursor counts as the row not existing.
		if(cursor == null)
			return false;
		boolean exist = cursor.getCount() > 0;
		cursor.close();
		return exist;
	}

	/**
	 * Inserts the notification with its images, videos and locations.
	 */
	public void save()
	{
		ContentValues values = getContentValues();
		// Only save puts _id in the values; update leaves it out, so the row keeps its id. If the
		// id already exists, the provider returns null instead of throwing and saveMedia still
		// runs.
		values.put("_id", Long.parseLong(_id));
		mContext.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, values);
		saveMedia();
	}

	/**
	 * Rewrites the stored row, and replaces its images, videos and locations with the new ones.
	 */
	public void update()
	{
		ContentResolver resolver = mContext.getContentResolver();
		resolver.update(getUri(), getContentValues(), null, null);
		String[] args = {_id};
		// Children are removed by notification id before saveMedia adds the current lists. Without
		// this step, each update would duplicate images and videos, and locations with repeated
		// ids would fail to insert.
		resolver.delete(NotificationsContract.Images.CONTENT_URI, "id_notification = ?", args);
		resolver.delete(NotificationsContract.Videos.CONTENT_URI, "id_notification = ?", args);
		resolver.delete(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", args);
		saveMedia();
	}

	private ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("description", description);
		values.put("id_category", id_category);
		values.put("version_code", version_code);
		values.put("start_date", start_date);
		values.put("end_date", end_date);
		values.put("cover_image", cover_image);
		// Written as 1 or 0 because SQLite has no boolean type.
		values.put("is_new", is_new ? 1 : 0);
		return values;
	}

	private void saveMedia()
	{
		ContentResolver resolver = mContext.getContentResolver();
		saveUrls(resolver, NotificationsContract.Images.CONTENT_URI, images);
		saveUrls(resolver, NotificationsContract.Videos.CONTENT_URI, videos);
		// A null list adds no child rows.
		if(locations == null)
			return;
		for(NotificationLocation location : locations)
		{
			ContentValues values = new ContentValues();
			// Locations keep their own _id, so inserting the same location twice fails in the
			// provider.
			values.put("_id", location.get_id());
			values.put("id_notification", Long.parseLong(_id));
			values.put("address", location.getAddress());
			values.put("city", location.getCity());
			values.put("country", location.getCountry());
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
			resolver.insert(NotificationsContract.Locations.CONTENT_URI, values);
		}
	}

	private void saveUrls(ContentResolver resolver, Uri uri, List<String> urls)
	{
		if(urls == null)
			return;
		for(String url : urls)
		{
			ContentValues values = new ContentValues();
			values.put("id_notification", Long.parseLong(_id));
			values.put("url", url);
			resolver.insert(uri, values);
		}
	}
}

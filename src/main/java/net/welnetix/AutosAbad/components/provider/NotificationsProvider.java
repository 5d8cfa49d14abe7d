/*
 * Stores notifications and their images, videos and locations in a SQLite database and serves them
 * through content Uris. Each call first turns its Uri into a code through the shared UriMatcher.
 * The code modulo the table count picks the table. Codes at or above the count mean a single row,
 * and whereWithId and argsWithId put that row's id in front of the caller's selection. Deleting
 * from notifications then sweeps child rows whose id_notification no longer has a parent row.
 */
package net.welnetix.AutosAbad.components.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Proveedor de las notificaciones, sus imagenes, videos y ubicaciones. Each table answers on its
 * own path, and on path/# for one row.
 */
public class NotificationsProvider extends ContentProvider
{
	/**
	 * Order matters: a table's index is its Uri code, delete relies on index 0 being
	 * notifications, and onUpgrade drops tables by this list.
	 */
	private static final String[] TABLES = {"notifications", "images", "videos", "locations"};
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		// Codes 0..3 are the tables, 4..7 one row of each.
		for(int i = 0; i < TABLES.length; i++)
		{
			sUriMatcher.addURI(NotificationsContract.AUTHORITY, TABLES[i], i);
			sUriMatcher.addURI(NotificationsContract.AUTHORITY, TABLES[i] + "/#", i + TABLES.length);
		}
	}

	private DatabaseHelper mDatabaseHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// Version 1; raising it runs onUpgrade, which drops every table and so loses all
			// stored rows.
			super(context, "notifications.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Rows in notifications and locations take their _id from the caller, which passes the
			// server ids. Images and videos number their own rows through AUTOINCREMENT.
			db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, title TEXT, description TEXT, id_category INTEGER, "
					+ "version_code INTEGER, start_date INTEGER, end_date INTEGER, cover_image TEXT, is_new INTEGER)");
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_notification INTEGER, url TEXT)");
			db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_notification INTEGER, url TEXT)");
			db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, id_notification INTEGER, address TEXT, city TEXT, "
					+ "country TEXT, latitude REAL, longitude REAL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			for(String table : TABLES)
				db.execSQL("DROP TABLE IF EXISTS " + table);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate()
	{
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static int match(Uri uri)
	{
		int code = sUriMatcher.match(uri);
		if(code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Uri desconocida: " + uri);
		return code;
	}

	/**
	 * Adds the row id of a path/# Uri to the selection, as its first argument.
	 */
	private static String whereWithId(Uri uri, String selection)
	{
		if(match(uri) < TABLES.length)
			return selection;
		// Example: notifications/5 with selection "is_new = ?" becomes "_id = ? AND (is_new = ?)",
		// and argsWithId gives ["5", the caller's argument]. The brackets keep an OR in the
		// caller's selection from bypassing the id test, and both methods must keep the id first.
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] argsWithId(Uri uri, String[] selectionArgs)
	{
		if(match(uri) < TABLES.length)
			return selectionArgs;
		// A null selectionArgs counts as empty, so a row Uri with no selection yields just the id
		// argument.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if(count > 0)
			System.arraycopy(selectionArgs, 0, args, 1, count);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// An unknown Uri throws IllegalArgumentException from match; group-by and having are
		// always null.
		return mDatabaseHelper.getReadableDatabase().query(TABLES[match(uri) % TABLES.length], projection,
				whereWithId(uri, selection), argsWithId(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = mDatabaseHelper.getWritableDatabase().insert(TABLES[match(uri) % TABLES.length], null, values);
		// SQLiteDatabase.insert returns -1 on failure, for example an _id already present in
		// notifications, and that is reported as null rather than thrown. The new Uri is the given
		// Uri plus the id, so inserting on a row Uri appends a second id segment.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return mDatabaseHelper.getWritableDatabase().update(TABLES[match(uri) % TABLES.length], values,
				whereWithId(uri, selection), argsWithId(uri, selectionArgs));
	}

	/**
	 * Deleting notifications also deletes their images, videos and locations.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int table = match(uri) % TABLES.length;
		int count = db.delete(TABLES[table], whereWithId(uri, selection), argsWithId(uri, selectionArgs));
		// The sweep runs only when notification rows were removed. It checks every child row
		// against the remaining notifications, not just the deleted ids, so it also clears
		// children left over from earlier deletes.
		if(table == 0 && count > 0)
		{
			for(int i = 1; i < TABLES.length; i++)
				db.execSQL("DELETE FROM " + TABLES[i] + " WHERE id_notification NOT IN (SELECT _id FROM notifications)");
		}
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// No MIME type is given for any Uri.
		return null;
	}
}

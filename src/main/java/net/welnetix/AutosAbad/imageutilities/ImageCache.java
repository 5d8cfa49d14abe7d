/*
 * Pairs an in-memory LruCache with a DiskLruCache for bitmaps keyed by string. One instance is
 * kept on the application object so every screen reuses it. Memory and disk are read separately,
 * while addBitmapToCache fills memory and writes to disk only when the key has no file yet.
 */
package net.welnetix.AutosAbad.imageutilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import net.welnetix.AutosAbad.components.AppGlobals;

/**
 * Cache de imagenes en memoria y en disco, compartida por toda la aplicacion.
 */
public class ImageCache
{
	private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024; // 4MB
	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	private ImageCache(Context context, String uniqueName)
	{
		mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Entries are sized in bytes, so MEMORY_CACHE_SIZE limits total pixel memory
				// rather than the number of entries.
				return bitmap.getByteCount();
			}
		};
		mDiskCache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, uniqueName), DISK_CACHE_SIZE);
	}

	/**
	 * Returns the application's cache, creating it on first use.
	 */
	public static ImageCache findOrCreateCache(Activity activity, String uniqueName)
	{
		AppGlobals globals = (AppGlobals) activity.getApplication();
		ImageCache cache = globals.getImageCache();
		// uniqueName counts only on the first call; later calls return the stored cache whatever
		// name they pass.
		if(cache == null)
		{
			cache = new ImageCache(activity, uniqueName);
			globals.setImageCache(cache);
		}
		return cache;
	}

	public void addBitmapToCache(String data, Bitmap bitmap)
	{
		mMemoryCache.put(data, bitmap);
		// Skips the disk write when the file already exists, so a bitmap already on disk is not
		// encoded again.
		if(!mDiskCache.containsKey(data))
			mDiskCache.put(data, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String data)
	{
		return mMemoryCache.get(data);
	}

	public Bitmap getBitmapFromDiskCache(String data)
	{
		return mDiskCache.get(data);
	}
}

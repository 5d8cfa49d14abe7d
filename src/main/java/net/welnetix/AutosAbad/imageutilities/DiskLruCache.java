/*
 * Keeps bitmaps as PNG files in one folder, each named from the MD5 of its key, and bounds the
 * folder by total byte size. A file's modification time stands for its recency: get touches the
 * file on a hit. trimToSize runs on open and after every put and deletes the oldest files first
 * until the total fits. No index is held in memory, so every call works directly on the file
 * system.
 */
package net.welnetix.AutosAbad.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.Utils;

/**
 * Cache de archivos en disco: cada clave es un archivo de la carpeta; cuando la carpeta supera
 * su tamano maximo se borran los archivos usados hace mas tiempo.
 */
public class DiskLruCache
{
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;

	private DiskLruCache(File cacheDir, long maxByteSize)
	{
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
	}

	/**
	 * Opens the cache in the given folder, creating it if needed, and trims it to maxByteSize.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize)
	{
		// The result of mkdirs is ignored; if the folder cannot be made, listFiles returns null
		// and trimToSize does nothing.
		cacheDir.mkdirs();
		DiskLruCache cache = new DiskLruCache(cacheDir, maxByteSize);
		cache.trimToSize();
		return cache;
	}

	/**
	 * The folder is under external storage when it can be written (UpdateProcessorService clears
	 * .Puublix after an update), else in the app's cache.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName)
	{
		if(Utils.isExternalStorageAvailable(true))
			return new File(new File(Environment.getExternalStorageDirectory(), ".Puublix"), uniqueName);
		return new File(context.getCacheDir(), uniqueName);
	}

	/**
	 * The file of a key: its MD5 digest, so any URL maps to a valid file name.
	 */
	public String createFilePath(String key)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32 hex
			// digits so leading zero bytes are kept.
			return new File(mCacheDir, CACHE_FILENAME_PREFIX + String.format("%032x", new BigInteger(1, digest))).getPath();
		} catch (NoSuchAlgorithmException | IOException e)
		{
			// MD5 and UTF-8 are always present on the platform, so this is rethrown unchecked
			// rather than declared.
			throw new IllegalStateException(e);
		}
	}

	public boolean containsKey(String key)
	{
		return new File(createFilePath(key)).exists();
	}

	public void put(String key, Bitmap bitmap)
	{
		OutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(createFilePath(key)), 8192);
			// PNG is lossless, so the quality value 100 has no effect; a write error is only
			// logged.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e)
		{
			Debug.LogError(e);
		} finally
		{
			try
			{
				if(out != null)
					out.close();
			} catch (IOException e) {Debug.LogError(e);}
		}
		trimToSize();
	}

	/**
	 * A hit marks the file as just used.
	 */
	public Bitmap get(String key)
	{
		File file = new File(createFilePath(key));
		if(!file.exists())
			return null;
		// Touching the file moves it to the newest end of the order that trimToSize deletes by.
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	private void trimToSize()
	{
		File[] files = mCacheDir.listFiles();
		if(files == null)
			return;
		long size = 0;
		for(File file : files)
			size += file.length();
		// Sorts by oldest modification time first, so the loop below removes the least recently
		// used files first.
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File a, File b)
			{
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Example: with a 10 MB limit and files of 4, 4 and 5 MB from oldest to newest, the total
		// is 13 MB. Deleting the oldest 4 MB file leaves 9 MB and the loop stops. The total counts
		// every file in the folder, not only cache_ files.
		for(int i = 0; i < files.length && size > mMaxCacheByteSize; i++)
		{
			size -= files[i].length();
			files[i].delete();
		}
	}
}

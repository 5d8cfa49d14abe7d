/*
 * Fetches bitmaps from URLs for the inherited ImageResizer pipeline. processBitmap turns the data
 * into a URL string. downloadBitmap stores the raw bytes in a disk LRU cache under the "http"
 * directory, or finds them there. The cached file is decoded to the configured width and height.
 * If the download fails, the default_cover drawable is returned instead.
 */
package net.welnetix.AutosAbad.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.Utils;

public class ImageFetcher extends ImageResizer
{
	private Context mContext;
	
	private static final String TAG = "Welnetix";
	public static final String HTTP_CACHE_DIR = "http";
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	
	public ImageFetcher(Context context, int imageWidth, int imageHeight) 
	{
		super(context, imageWidth, imageHeight);
		this.mContext = context;
	}
	
	public ImageFetcher(Context context, int imageSize) 
	{
		super(context, imageSize);
		this.mContext = context;
	}

	@Override
	protected Bitmap processBitmap(Object data) 
	{
		// A null data becomes the string "null", which fails URL parsing in downloadBitmap and so
		// yields the default cover.
		return processBitmap(String.valueOf(data));
	}
	
	private Bitmap processBitmap(String data) 
	{
		Debug.Log("processBitmap - " + data);
	
		final File f = downloadBitmap(mContext, data);

		// Decoded with the inherited sampled decoder to mImageWidth by mImageHeight.
		if (f != null) 
			return decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight);

		return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_cover);
	}


	/**
	 * Downloads the URL into the HTTP disk cache, unless it is already cached.
	 * Returns the cached file, or null if the download failed.
	 */
	public static File downloadBitmap(Context context, String urlString)
	{
		// The cache is opened on each call; the method is static so callers can use it without an
		// instance.
		final DiskLruCache cache = DiskLruCache.openCache(context, DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
		
		File cacheFile = new File(cache.createFilePath(urlString));
		
		// A hit returns the cached file without touching the network.
		if (cache.containsKey(urlString)) 
			Debug.Log("downloadBitmap - found in http cache - " + urlString);
		else 
		{
			Debug.Log("downloadBitmap - downloading - " + urlString);
			Utils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Both streams use 8192-byte buffers, so the byte-at-a-time loop does not hit the
				// socket or disk for each byte.
				final InputStream in = new BufferedInputStream (urlConnection.getInputStream(), 8192);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				
				// The finally block still runs before this return, disconnecting and closing out,
				// which flushes the last buffered bytes to the file.
				return cacheFile;

			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap - " + e);
					}
				}
			}
			// Reached only after an IOException, including a malformed URL.
			return null;
		}
		return cacheFile;
	}
}

/*
 * Fills ImageViews with bitmaps for list positions, using the adapter to turn a position into a
 * key. A memory-cache hit is shown at once. A miss starts an AsyncTask that tries the disk cache,
 * then the subclass's processBitmap, and stores the result back in both caches. mPendingViews ties
 * each view to the key it asked for last, so a recycled view with several tasks in flight shows
 * only the matching result. setAdapter must be called before imageInCache or loadImage; the cache
 * is optional.
 */
package net.welnetix.AutosAbad.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Carga imagenes en ImageViews: de la cache en memoria al momento, o en segundo plano con
 * processBitmap.
 */
public abstract class ImageWorker
{
	/**
	 * Maps list positions to the keys that processBitmap loads.
	 */
	public static abstract class ImageWorkerAdapter
	{
		public abstract Object getItem(int position);

		public abstract int getSize();
	}

	protected Context mContext;
	private ImageWorkerAdapter mImageWorkerAdapter;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	/**
	 * The key each view waits for; a recycled view only shows the image of its latest request.
	 */
	private final Map<ImageView, Object> mPendingViews = Collections.synchronizedMap(new WeakHashMap<ImageView, Object>());

	protected ImageWorker(Context context)
	{
		mContext = context;
	}

	public void setAdapter(ImageWorkerAdapter adapter)
	{
		mImageWorkerAdapter = adapter;
	}

	public void setImageCache(ImageCache cache)
	{
		mImageCache = cache;
	}

	public void setImageFadeIn(boolean fadeIn)
	{
		mFadeInBitmap = fadeIn;
	}

	public boolean imageInCache(int position)
	{
		return mImageCache != null
				&& mImageCache.getBitmapFromMemCache(String.valueOf(mImageWorkerAdapter.getItem(position))) != null;
	}

	public void loadImage(int position, ImageView imageView)
	{
		final Object data = mImageWorkerAdapter.getItem(position);
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if(bitmap != null)
		{
			// Clearing the pending key stops an older task still running for this view from
			// replacing the cached image.
			mPendingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		mPendingViews.put(imageView, data);
		// Each miss starts a new task; none is cancelled when the view is reused, and stale
		// results are filtered in onPostExecute instead.
		new BitmapWorkerTask(imageView).execute(data);
	}

	/**
	 * Loads the image of the given key; runs off the UI thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap>
	{
		private final ImageView mImageView;
		private Object mData;

		BitmapWorkerTask(ImageView imageView)
		{
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			// mData is set here and read in onPostExecute, which AsyncTask runs after this method
			// returns.
			mData = params[0];
			String key = String.valueOf(mData);
			Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(key);
			if(bitmap == null)
				bitmap = processBitmap(mData);
			if(bitmap != null && mImageCache != null)
				mImageCache.addBitmapToCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			// A null bitmap leaves the view and its pending key unchanged. The check uses equals,
			// so a view asked twice for the same key accepts either task's result.
			if(bitmap == null || !mData.equals(mPendingViews.get(mImageView)))
				return;
			mPendingViews.remove(mImageView);
			mImageView.setImageBitmap(bitmap);
			if(mFadeInBitmap)
			{
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				// Fades in over the platform's short animation time.
				fadeIn.setDuration(mContext.getResources().getInteger(android.R.integer.config_shortAnimTime));
				mImageView.startAnimation(fadeIn);
			}
		}
	}
}

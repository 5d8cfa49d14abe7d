/*
 * Implements ImageWorker.processBitmap by reading an image file at a reduced sample size.
 * decodeSampledBitmapFromFile makes two passes over the file. The first reads only the dimensions,
 * and the second decodes the pixels with an inSampleSize computed from them.
 */
package net.welnetix.AutosAbad.imageutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodifica imagenes reducidas al tamano pedido.
 */
public class ImageResizer extends ImageWorker
{
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight)
	{
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize)
	{
		this(context, imageSize, imageSize);
	}

	/**
	 * The key is the path of an image file.
	 */
	@Override
	protected Bitmap processBitmap(Object data)
	{
		// String.valueOf turns a null key into the path "null", whose decode yields null.
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	/**
	 * Decodes the file sampled by the smaller of its two side ratios to the asked size, so the
	 * bitmap is not much larger than asked and no side falls far below it.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		int inSampleSize = 1;
		if(options.outHeight > reqHeight || options.outWidth > reqWidth)
		{
			// Example: a 3000x2000 file asked at 400x400 gives a height ratio of 2000/400 = 5 and
			// a width ratio of round(7.5) = 8. The smaller value, 5, is used, and the decoder may
			// round it down to a power of two.
			final int heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
			final int widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
			// max(1, ...) keeps the sample at 1 when a ratio rounds to 0. Example: 500x100 asked
			// at 400x400 gives ratios 1 and 0.
			inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}

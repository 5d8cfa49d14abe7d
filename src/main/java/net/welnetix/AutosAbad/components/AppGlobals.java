/*
 * Keeps one ImageCache on the Application object for the whole process; getImageCache returns null
 * until setImageCache runs.
 */
package net.welnetix.AutosAbad.components;

import android.app.Application;

import net.welnetix.AutosAbad.imageutilities.ImageCache;

public class AppGlobals extends Application 
{
	private ImageCache mImageCache;

	
	public ImageCache getImageCache(){
		return mImageCache;
	}
	
	public void setImageCache(ImageCache cache)
	{
		mImageCache=cache;
	}
}

/*
 * Walks a view tree depth first and sets the Roboto regular or bold typeface on each TextView it
 * reaches; both typefaces are loaded from assets on the first call and cached in static fields for
 * every later call.
 */
package net.welnetix.AutosAbad.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Asigna la fuente Roboto a todos los TextView de un arbol de vistas.
 */
public class FontUtils
{
	private static Typeface sRobotoRegular;
	private static Typeface sRobotoBold;

	/**
	 * TextViews tagged "bold" get Roboto-Bold; every other TextView gets Roboto-Regular.
	 */
	public static void setRobotoTypeFace(Context context, ViewGroup root)
	{
		// The two are always loaded together, so testing the regular one suffices; a missing asset
		// makes createFromAsset fail on this first call.
		if(sRobotoRegular == null)
		{
			sRobotoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
			sRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		}
		for(int i = 0; i < root.getChildCount(); i++)
		{
			View view = root.getChildAt(i);
			// Groups are recursed into and only leaf TextViews, including Button and EditText
			// which extend it, are styled; the root group itself never is.
			if(view instanceof ViewGroup)
				setRobotoTypeFace(context, (ViewGroup) view);
			else if(view instanceof TextView)
				((TextView) view).setTypeface("bold".equals(view.getTag()) ? sRobotoBold : sRobotoRegular);
		}
	}
}

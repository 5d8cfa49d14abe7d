/*
 * A button that posts a link entry to the user's Facebook wall through the Facebook Android SDK's
 * feed dialog. init must run first with the host Activity and an Integer request code, since every
 * other method uses the SDK object, preferences and host it sets. isSessionValid loads a saved
 * token and expiry from the default shared preferences into the SDK and asks the SDK whether the
 * session is valid. LogInAndPublish authorizes, saves the new token and expiry, then calls
 * publishOnWall. Results are shown to the user as long toasts.
 */
package net.welnetix.AutosAbad.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.model.FacebookWallPost;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;

public class FacebookButton extends Button implements ISocialContract
{
	private Facebook mFacebook;
	private Activity mHostActivity;
	private SharedPreferences preferences;
	/**
	 * Request code handed to the SDK's authorize call in LogInAndPublish.
	 */
	private int mActivityCode;
	
	private static final String FB_ACCESS_TOKEN = "access_token";
	private static final String FB_ACCESS_EXPIRES = "access_expires";
	private static final String FB_PARAM_NAME = "name";
	private static final String FB_PARAM_CAPTION = "caption";
	private static final String FB_PARAM_DESCRIPTION = "description";
	private static final String FB_PARAM_LINK = "link";
	private static final String FB_PARAM_PICTURE = "picture";
	private static final String FB_API_REQUEST = "feed";
	
	public FacebookButton(Context context) {
		super(context);		
	}
	public FacebookButton(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	public FacebookButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}	
	
	@Override
	public void init(Object... params) 
	{
		// params[0] must be an Activity and params[1] an Integer; fewer arguments, other types or
		// a null code throw here.
		this.mHostActivity = (Activity) params[0];
		this.mActivityCode = (Integer) params[1];
		this.preferences = PreferenceManager.getDefaultSharedPreferences(mHostActivity);
		this.mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public boolean isSessionValid() 
	{
		// A missing token (null) or expiry (0) is treated as nothing saved, so the SDK keeps
		// whatever values it already holds.
		String access_token = preferences.getString(FB_ACCESS_TOKEN, null);
        long token_expires = preferences.getLong(FB_ACCESS_EXPIRES, 0);

        if(access_token != null)
        	mFacebook.setAccessToken(access_token);

        if(token_expires != 0)
        	mFacebook.setAccessExpires(token_expires);
        
        Debug.Log("Facebook Session valid: " + String.valueOf(mFacebook.isSessionValid()));
        // The answer comes from the SDK's own check on the restored token and expiry.
        return mFacebook.isSessionValid();
	}

	@Override
	public void publishOnWall(final IWallPost wallEntry) 
	{
		// This cast sits outside the try, so a post that is not a FacebookWallPost throws to the
		// caller.
		FacebookWallPost facebookWallComment = (FacebookWallPost)wallEntry;
		final Bundle params = new Bundle();
		params.putString(FB_PARAM_NAME, facebookWallComment.getTitleInfo()); 
		// Only the caption is optional; the other four keys are put even when their getters return
		// null.
		if(facebookWallComment.getSubtitleInfo() != null)
			params.putString(FB_PARAM_CAPTION, facebookWallComment.getSubtitleInfo());
		params.putString(FB_PARAM_DESCRIPTION, facebookWallComment.getDescriptionInfo());
		params.putString(FB_PARAM_PICTURE, facebookWallComment.getURLMainPictureInfo());
		params.putString(FB_PARAM_LINK, facebookWallComment.getLinkInfo());
		
		try 
		{
			// Opens the "feed" dialog with the name, caption, description, picture and link keys;
			// an exception while opening it falls to the catch below.
			mFacebook.dialog(mHostActivity, FB_API_REQUEST, params, new Facebook.DialogListener() 
			{
				@Override
				public void onComplete(Bundle values) 
				{
					final String postId = values.getString("post_id");
		            // A completion without a post_id shows no toast.
		            if (postId != null) 
		            	showToast(R.string.facebook_confirm_publish);					
				}
				
				@Override
				public void onFacebookError(FacebookError e) 
				{
					showToast(R.string.facebook_error);
				}
				
				@Override
				public void onError(DialogError e) 
				{
					showToast(R.string.facebook_error);
				}
				
				// Cancelling the dialog is silent.
				@Override
				public void onCancel() 
				{					
				}
			});
		} 
		catch (Exception ex) 
		{
			Debug.LogError(ex);
			showToast(R.string.facebook_error);
		}	
	}

	@Override
	public void LogInAndPublish(final IWallPost wallEntry) 
	{
		// Asks for the "email" permission; only onComplete goes on to publish.
		mFacebook.authorize(mHostActivity, new String[] { "email" }, mActivityCode, new Facebook.DialogListener() 
		{		
			@Override
			public void onFacebookError(FacebookError error) 
			{
				showToast(R.string.facebook_error);
				Log.i("Welnetix", error.getMessage());
			}
			
			@Override
			public void onError(DialogError e) 
			{
				showToast(R.string.facebook_error);				
			}
			
			@Override
			public void onComplete(Bundle values) {
				
				SharedPreferences.Editor editor = preferences.edit();
				// The token and expiry are stored so a later isSessionValid can restore the
				// session without logging in again.
				editor.putString(FB_ACCESS_TOKEN, mFacebook.getAccessToken());
				editor.putLong(FB_ACCESS_EXPIRES, mFacebook.getAccessExpires());
				SharedPreferencesCompat.apply(editor);
				
				publishOnWall(wallEntry);				
			}
			
			@Override
			public void onCancel() 
			{						
			}
		});
	}

	public Facebook getFacebookInstance(){
		return mFacebook;
	}
	
	/**
	 * Uses the host Activity as context, so init must have run.
	 */
	protected void showToast(int resourceIdString)
	{
		Toast.makeText(mHostActivity, resourceIdString, Toast.LENGTH_LONG).show();		
	}
}

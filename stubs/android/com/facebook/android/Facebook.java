/*
 * Stand-in for the Facebook Android SDK (sign-in and sharing services are not rebuilt here).
 * authorize() completes at once with a token made from the app id and the time, valid for an
 * hour. dialog() answers only the "feed" action, only with a valid session and a "name", and
 * answers a post_id made from its input.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	private static final long SESSION_MILLIS = 60 * 60 * 1000L;

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Ignores the activity, permissions and request code and opens no sign-in screen, whereas the
	 * SDK's authorize starts a sign-in activity or dialog; here the listener runs before this
	 * method returns.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		long now = System.currentTimeMillis();
		mAccessToken = mAppId + "-" + now;
		mAccessExpires = now + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Sign-in completes inside authorize, so no activity result is waited for.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * The context is ignored and no dialog is shown, unlike the SDK, which opens a dialog in the
	 * given context.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!"feed".equals(action)) {
			listener.onError(new DialogError("Unknown dialog: " + action));
		} else if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token must be used"));
		} else if (parameters.getString("name") == null) {
			listener.onFacebookError(new FacebookError("The post has no name"));
		} else {
			Bundle values = new Bundle();
			values.putString("post_id", mAccessToken + "_" + Integer.toHexString((parameters.getString("name") + parameters.getString("link")).hashCode()));
			listener.onComplete(values);
		}
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long expires) {
		mAccessExpires = expires;
	}
}

/*
 * Posts a tweet through twitter4j after an OAuth login shown in a WebView. init takes the host
 * Activity and a layout resource id and builds the client with the consumer credentials.
 * isSessionValid restores a saved token and secret and reports only whether both exist.
 * LogInAndPublish keeps the post in pendingPost, fetches a request token and swaps the host's
 * content for the Twitter authentication page. The host must then pass the callback Intent to
 * dealWithTwitterResponse, which exchanges the verifier using the same mReqToken, saves the
 * credentials, restores the layout and publishes pendingPost.
 */
package net.welnetix.AutosAbad.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import net.welnetix.AutosAbad.model.TwitterWallPost;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterButton extends Button implements ISocialContract {

	private Activity mHostActivity;
	private Twitter mTwitter;
	private RequestToken mReqToken;
	private SharedPreferences mPrefs;
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * The request token is made with this callback, and dealWithTwitterResponse accepts only
	 * Intents whose data starts with it.
	 */
	private static final String CALLBACK_URL = "x-oauth-twitter:///";
	private static final String PREF_ACCESS_TOKEN = "accessToken";
	private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	/**
	 * Layout restored with setContentView after the WebView has replaced it.
	 */
	int resLayoutIdHostActivity;
	/**
	 * Post held between LogInAndPublish and dealWithTwitterResponse; publishOnWall clears it.
	 */
	IWallPost pendingPost;

	public TwitterButton(Context context) {
		super(context);
	}

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwitterButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init(Object... params) 
	{
		this.mHostActivity = (Activity) params[0];
		this.mPrefs = PreferenceManager.getDefaultSharedPreferences(mHostActivity);
		this.resLayoutIdHostActivity = (Integer) params[1];
		this.mTwitter = new TwitterFactory().getInstance();			
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	public boolean isSessionValid() 
	{
		String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
		String token_secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
		boolean authKeysExist;
		// Both token and secret are needed; with either missing the result is false and the
		// client's token is left untouched.
		if (token != null && token_secret != null) {
			Debug.Log("isSessionValid() Token guardado");
			AccessToken accessToken = new AccessToken(token, token_secret);
			mTwitter.setOAuthAccessToken(accessToken);
			authKeysExist = true;
		} else {
			Debug.Log("isSessionValid() No hay guardado token");
			authKeysExist = false;
		}
		return authKeysExist;
	}

	@Override
	public void LogInAndPublish(final IWallPost wallEntry) {
		try {
			pendingPost = wallEntry;		
			// Fetching the request token goes over the network; a TwitterException leaves the host
			// view unchanged and shows a toast.
			mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
			Debug.Log("Iniciar Webview para solicitar autenticacion");
			
			// Sacar de la vista actual y cargar un webview con la autorización
			WebView twitterSite = new WebView(mHostActivity);
			twitterSite.loadUrl(mReqToken.getAuthenticationURL());
			// This replaces the whole host view; it comes back only through
			// dealWithTwitterResponse.
			mHostActivity.setContentView(twitterSite);
			twitterSite.requestFocus(View.FOCUS_DOWN);

		} catch (TwitterException e) {
			Toast.makeText(mHostActivity, "Twitter Login error:"
					+ e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	
	public void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		// A null Uri or one without the callback prefix shows a toast and restores the layout.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			// No oauth_verifier is treated as the user cancelling or refusing permission.
			if (verifier != null) {
				AccessToken accessToken = null;
				try {
					// Uses the mReqToken from LogInAndPublish, so the same instance must handle
					// the callback.
					accessToken = mTwitter
							.getOAuthAccessToken(mReqToken, verifier);
				} catch (TwitterException e) {
					mHostActivity.setContentView(resLayoutIdHostActivity); // Intentar regresar a la activity
					Toast.makeText(
							mHostActivity,
							"Twitter Login error:" + e.getMessage(),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Debug.Log("AccessToken recibido");
				mTwitter.setOAuthAccessToken(accessToken);
				// Saving both parts lets isSessionValid rebuild the AccessToken on later runs.
				SharedPreferences.Editor e = mPrefs.edit();
				e.putString(PREF_ACCESS_TOKEN, accessToken.getToken());
				e.putString(PREF_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
				SharedPreferencesCompat.apply(e);
				Debug.Log("Credenciales guardadas");
				mHostActivity.setContentView(resLayoutIdHostActivity); // Regresar a la activity
				publishOnWall(pendingPost); // Ya que inicie sesión, publicar el twit
			} else {
				Toast.makeText(mHostActivity,
						"El usuario cancelo peticion o nego permisos",
						Toast.LENGTH_SHORT).show();
				mHostActivity.setContentView(resLayoutIdHostActivity); 
			}
		} else {
			Toast.makeText(mHostActivity, "Intent recibido en onNew incorrecto",
					Toast.LENGTH_SHORT).show();
			mHostActivity.setContentView(resLayoutIdHostActivity); // Regresar a la activity, si algo falla en el intent, o recibí la llamada por error.
		}
	}

	@Override
	public void publishOnWall(IWallPost wallEntry) {
		try {	
			// A ClassCastException is not caught here, but the finally block still runs before it
			// propagates.
			TwitterWallPost tweet = (TwitterWallPost) wallEntry;
			mTwitter.updateStatus(tweet.getTweetMessage());
			Toast.makeText(mHostActivity, "Tweet Successful!", Toast.LENGTH_SHORT).show();
			
		} catch (TwitterException e) {
			Toast.makeText(mHostActivity, "Tweet error:", Toast.LENGTH_SHORT).show();
			Debug.Log("Tweet error: code: " + e.getExceptionCode() + " " + e.getMessage());
		} finally
		{
			// The host Activity is finished whether the tweet succeeds or fails.
			mHostActivity.finish();			
			pendingPost = null; 
		}
	}
}

/*
 * Stand-in for the Xtify push SDK, which is not served by any registry and whose service cannot be
 * reached here. start() registers the device locally: it makes and stores an XID and a
 * registration id, then broadcasts the registered action to the app's receiver. Push messages
 * reach the app as XtifyBroadcastReceiver.ACTION_MESSAGE broadcasts with their payload as extras.
 */
package com.xtify.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XtifySDK {
	private static final String PREFS = "xtify_sdk";

	public static void start(Context context, String appKey, String senderId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getString("xid", null) == null) {
			prefs.edit()
					.putString("xid", UUID.randomUUID().toString())
					.putString("registration_id", senderId + ":" + appKey + ":" + UUID.randomUUID())
					.commit();
		}
		Intent registered = new Intent(XtifyBroadcastReceiver.ACTION_REGISTERED);
		registered.setPackage(context.getPackageName());
		context.sendBroadcast(registered);
	}

	public static String getXidKey(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("xid", null);
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", null);
	}
}

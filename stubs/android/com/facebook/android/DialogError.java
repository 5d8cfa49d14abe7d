/*
 * Stand-in for the Facebook Android SDK's dialog error (sign-in services are not rebuilt here).
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}

/*
 * Stand-in for the Facebook Android SDK's error type (sign-in services are not rebuilt here).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}

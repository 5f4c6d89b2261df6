/*
 * Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here), in place of
 * play-services-auth: the members the Google API client's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}

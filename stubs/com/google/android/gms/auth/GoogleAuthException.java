/*
 * Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here), in place of
 * play-services-auth: the members the Google API client's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}

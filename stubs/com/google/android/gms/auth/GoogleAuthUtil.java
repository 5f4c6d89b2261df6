/*
 * Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here), in place of
 * play-services-auth: the members the Google API client's GoogleAccountCredential calls.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public class GoogleAuthUtil {

	/** A token that names the account it was issued for; a missing account name is refused. */
	public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
		return "token-" + new Account(accountName, "com.google").name;
	}

	public static void clearToken(Context context, String token) {
	}
}

/*
 * Reports whether the device has a connected active network, using the context given at
 * construction.
 */
package com.selrivik.android.medhelper.gdrive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

	private final Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null answer means no active network and counts as offline.
		return info != null && info.isConnected();
	}
}

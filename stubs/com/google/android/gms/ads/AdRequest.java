/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): just the members the app
 * calls. No ad is fetched; AdView shows a plain placeholder.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

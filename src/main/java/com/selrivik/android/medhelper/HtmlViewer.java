package com.selrivik.android.medhelper;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help page, or the FAQ page when started with the HTML_FAQ extra.
 */
public class HtmlViewer extends AppCompatActivity {

	public static final String HTML_HELP = "help";
	public static final String HTML_FAQ = "faq";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String page = getIntent().hasExtra(HTML_FAQ) ? HTML_FAQ : HTML_HELP;
		setTitle(page.equals(HTML_FAQ) ? "FAQ" : "Help");
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl("file:///android_asset/" + page + ".html");
	}
}

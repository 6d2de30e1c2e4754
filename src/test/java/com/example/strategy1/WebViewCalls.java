/*
 * Records each URL before handing it to ShadowWebView, so the shadow's own tracking still works.
 * The list is static and shared by every test until AppHost.freshInstall clears it. A
 * CopyOnWriteArrayList lets the test iterate it while new URLs are added.
 */
package com.example.strategy1;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps every URL that the app's WebView is asked to load, pages and javascript: calls alike.
 */
@Implements(WebView.class)
public class WebViewCalls extends ShadowWebView {
	static final List<String> URLS = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		URLS.add(url);
		super.loadUrl(url);
	}
}

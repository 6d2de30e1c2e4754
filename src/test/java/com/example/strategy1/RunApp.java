/*
 * Runs the app once from InitActivity against a server that is already listening on guide.port,
 * which defaults to 8089. It prints every recorded WebView URL in order and stops at the first
 * javascript:fun( call, or fails after AppHost's 30 s. It does not call freshInstall, so files
 * left by an earlier run stay in place.
 */
package com.example.strategy1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Not a test: starts the app from InitActivity under Robolectric, its host here, against the
 * guide API stand-in on 127.0.0.1:guide.port, and follows it into the online list, printing each
 * page that the WebView loads and each javascript: call that it gets.
 * Run: mvn -q test -Dtest=RunApp -Dguide.port=8089
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewCalls.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("guide.port", "8089"));
		AppHost.start();
		// printed[0] is the index of the next URL to print; the one-element array lets the lambda
		// advance it, and each poll prints everything added since the last one.
		final int[] printed = {0};
		AppHost.until(() -> {
			while (printed[0] < WebViewCalls.URLS.size()) {
				System.out.println("WebView: " + WebViewCalls.URLS.get(printed[0]++));
			}
			return AppHost.loaded("javascript:fun(");
		});
	}
}

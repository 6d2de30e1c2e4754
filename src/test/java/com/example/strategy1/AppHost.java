/*
 * Helpers that AppTest and RunApp share for running the app under Robolectric. startGuideApi
 * points the JVM's HTTP proxy at a GuideApiStub server, and freshInstall wipes the local folder
 * and resets the app's stored state by reflection. start runs InitActivity and then
 * CatalogueActivity with the intent InitActivity launched, and until drives the main looper while
 * polling the URLs that WebViewCalls records. Call freshInstall before start, because that state
 * otherwise outlives a test.
 */
package com.example.strategy1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import server.GuideApiStub;

/**
 * Runs the app under Robolectric as Android would: InitActivity first, then the activity that it
 * starts, against the guide API stand-in reached as the JVM's HTTP proxy.
 */
class AppHost {

	static HttpServer startGuideApi(int port) throws Exception {
		HttpServer server = GuideApiStub.start(port, "stubs/guideapi/data");
		// These are JVM-wide system properties, so plain http URLs from any thread in this JVM go
		// to this server, whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** A fresh install: no local files, and the app's process-wide stores as a new process has them. */
	static void freshInstall() throws Exception {
		// The reflection depends on the field names _LocalData, _HaveInited and _SingleInstance
		// and on ViewStringBuffer's no-argument constructor. Renaming them in the app makes this
		// throw. _SingleInstance is set on null, so it must be static.
		delete(new File(InitActivity._sLocalPath));
		WebViewCalls.URLS.clear();
		Field store = LocalData.class.getDeclaredField("_LocalData");
		store.setAccessible(true);
		store.set(LocalData.getInstance(), null);
		Field loaded = LocalData.class.getDeclaredField("_HaveInited");
		loaded.setAccessible(true);
		loaded.set(LocalData.getInstance(), false);
		Constructor<ViewStringBuffer> buffer = ViewStringBuffer.class.getDeclaredConstructor();
		buffer.setAccessible(true);
		Field instance = ViewStringBuffer.class.getDeclaredField("_SingleInstance");
		instance.setAccessible(true);
		instance.set(null, buffer.newInstance());
	}

	static CatalogueActivity start() throws Exception {
		// setup drives the activity through create, start and resume. Idling the main looper for 1
		// s lets InitActivity's posted work run until it starts the next activity. Its intent is
		// passed on so that CatalogueActivity sees the bundle extras.
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent intent = shadowOf(init).getNextStartedActivity();
		assertTrue(init.isFinishing());
		return Robolectric.buildActivity(CatalogueActivity.class, intent).setup().get();
	}

	static WebView webView(Activity activity) {
		// Expects the WebView to be the first child of the FrameLayout with id container.
		return (WebView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
	}

	/** Drives the main looper, as the host would, until done holds; fails after 30 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Each round checks done first, then the deadline, then runs up to 100 ms of looper time
		// and sleeps 20 ms of real time so background threads can progress.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	static boolean loaded(String prefix) {
		for (String url : WebViewCalls.URLS) {
			if (url.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	static String last() {
		// Throws while no URL has been recorded, so use it only after a page has loaded.
		return WebViewCalls.URLS.get(WebViewCalls.URLS.size() - 1);
	}

	static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}

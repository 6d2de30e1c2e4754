/*
 * End-to-end tests of the strategy1 app under Robolectric, each from a fresh install. They check,
 * in order, the javascript: calls and pages that WebViewCalls records, the files under
 * InitActivity._sLocalPath and StrategyBuffer.DATA_PATH, and the LocalData and ViewStringBuffer
 * stores. HTTP goes to a GuideApiStub server set as the JVM proxy, and offline removes the active
 * network so the app takes its local path. Page events are fired by hand: shouldOverrideUrlLoading
 * for a tapped link, onProgressChanged at 100 for a finished load, and the bridge method pagecon
 * for more items.
 */
package com.example.strategy1;

import static com.example.strategy1.AppHost.last;
import static com.example.strategy1.AppHost.loaded;
import static com.example.strategy1.AppHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewCalls.class)
public class AppTest {
	/**
	 * The file URL of the copied pages; item URLs are built by appending a page name and its query
	 * or fragment.
	 */
	private static final String LEITING = "file://" + InitActivity._sLocalPath + "/leiting/";
	private static HttpServer _Server;

	@BeforeClass
	public static void startGuideApi() throws Exception {
		_Server = AppHost.startGuideApi(0);
	}

	@AfterClass
	public static void stopGuideApi() {
		_Server.stop(0);
	}

	@Before
	public void freshInstall() throws Exception {
		AppHost.freshInstall();
	}

	/**
	 * Setting the shadow's active network info to null makes getActiveNetworkInfo return null,
	 * which the app then treats as offline: the bundle type becomes local.
	 */
	private static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/**
	 * Returns once the fun( call has loaded; the online list test shows it arrives fourth, after
	 * list.html, dataCallback and pageCallback.
	 */
	private static WebView onlineList() throws Exception {
		WebView webView = AppHost.webView(AppHost.start());
		until(() -> loaded("javascript:fun("));
		return webView;
	}

	private static void open(WebView webView, String item) throws Exception {
		// Waits for the app to load exactly that URL, then reports a finished load; the tests
		// expect the article's callbackFun call only after this.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LEITING + item);
		until(() -> last().equals(LEITING + item));
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
	}

	private static void more(WebView webView) throws Exception {
		// Gets pagecon by reflection from the object registered under myncp, as the page's script
		// would call it. setAccessible allows the call even if the object's class is not public.
		Object bridge = shadowOf(webView).getJavascriptInterface("myncp");
		Method pagecon = bridge.getClass().getMethod("pagecon");
		pagecon.setAccessible(true);
		pagecon.invoke(bridge);
	}

	/**
	 * Overwrites data.json with one object keyed by id, whose view and content values are JSON
	 * text, not nested objects. Title and content go in unescaped, so they must not contain quotes
	 * or backslashes.
	 */
	private static void save(String id, String title, String content) throws Exception {
		JSONObject article = new JSONObject();
		article.put("view", "{\"ID\":" + id + ",\"title\":\"" + title + "\"}");
		article.put("content", "{\"ID\":" + id + ",\"title\":\"" + title + "\",\"content\":\"" + content + "\"}");
		new File(StrategyBuffer.DATA_PATH).mkdirs();
		Files.write(Paths.get(StrategyBuffer.DATA_PATH, "data.json"),
				new JSONObject().put(id, article).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String saved() throws Exception {
		return new String(Files.readAllBytes(Paths.get(StrategyBuffer.DATA_PATH, "data.json")), StandardCharsets.UTF_8);
	}

	@Test
	public void startUpCopiesThePagesAndOpensTheListForTheNetwork() throws Exception {
		AppHost.start();
		// Sorted paths let the two walks be compared in order. The offline restart must leave the
		// same file paths, though file contents are not compared.
		Object[] copied = Files.walk(Paths.get(InitActivity._sLocalPath, "leiting")).filter(Files::isRegularFile).sorted().toArray();
		assertEquals(19, copied.length);
		assertTrue(Files.size(Paths.get(InitActivity._sLocalPath, "leiting/static/jquery.min.js")) > 10000);
		assertTrue(new File(StrategyBuffer.DATA_PATH, "data.json").exists());

		offline();
		CatalogueActivity local = AppHost.start();
		assertEquals("local", local.getIntent().getBundleExtra("bundle").getString("type"));
		assertArrayEquals(copied, Files.walk(Paths.get(InitActivity._sLocalPath, "leiting")).filter(Files::isRegularFile).sorted().toArray());
	}

	@Test
	public void onlineListIsFilledFeaturedThenOrdinaryThenSwitchArea() throws Exception {
		CatalogueActivity activity = AppHost.start();
		assertEquals("net", activity.getIntent().getBundleExtra("bundle").getString("type"));
		// The expected order: list.html, then dataCallback with the jinghua items, pageCallback
		// with the first putong page from ID 3, and fun with the block. Only the two jinghua
		// entries are kept in ViewStringBuffer at this point.
		until(() -> loaded("javascript:fun("));
		assertEquals(LEITING + "list.html", WebViewCalls.URLS.get(0));
		assertEquals("javascript:dataCallback({\"data\":[{\"ID\":1,\"title\":\"新手入门精华\"},{\"ID\":2,\"title\":\"职业选择精华\"}]})",
				WebViewCalls.URLS.get(1));
		assertTrue(WebViewCalls.URLS.get(2).startsWith("javascript:pageCallback({\"data\":[{\"ID\":3,"));
		assertEquals("javascript:fun({\"data\":[{\"ID\":6,\"title\":\"切换区专题\",\"page\":10}]})", WebViewCalls.URLS.get(3));
		assertEquals(2, ViewStringBuffer.getSingleInstance().getAll().size());
		assertTrue(ViewStringBuffer.getSingleInstance().isjinghua(1));
	}

	@Test
	public void moreItemsAreFetchedKeptAndHandedToThePage() throws Exception {
		WebView webView = onlineList();
		more(webView);
		// After more, a third entry is kept. The test expects that entry, without its first 13
		// characters, to match what follows javascript: in the last call.
		until(() -> ViewStringBuffer.getSingleInstance().getAll().size() == 3);
		until(() -> last().startsWith("javascript:pageCallback("));
		assertEquals("pageCallback(" + ViewStringBuffer.getSingleInstance().getAll().get(2).substring(13), last().substring(11));
		assertEquals("javascript:pageCallback({\"data\":[{\"ID\":13,\"title\":\"阵营战攻略\"}]})", last());
	}

	@Test
	public void aFailedFetchIsNotKept() throws Exception {
		WebView webView = onlineList();
		// Binds a free port and closes it at once, so the proxy port points at nothing and
		// connections fail. The finally block restores the real port, so later calls and tests
		// reach the server again.
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			more(webView);
			until(() -> last().equals("javascript:null"));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The failed fetch leaves ViewStringBuffer at two entries, and the next more still gets
		// the ID 13 page, the same as in the successful more test.
		assertEquals(2, ViewStringBuffer.getSingleInstance().getAll().size());
		more(webView);
		until(() -> last().startsWith("javascript:pageCallback({\"data\":[{\"ID\":13,"));
	}

	@Test
	public void featuredArticleShowsItsDetails() throws Exception {
		WebView webView = onlineList();
		// A featured article shows its details without a loading() call and is not stored in
		// LocalData.
		open(webView, "item.html?1");
		assertTrue(last().startsWith("javascript:callbackFun({\"ID\":1,\"title\":\"新手入门精华\""));
		assertFalse(loaded("javascript:loading()"));
		assertNull(LocalData.getInstance().getObject("1"));
	}

	@Test
	public void ordinaryArticleIsBufferedWithItsImagesShownAndSaved() throws Exception {
		WebView webView = onlineList();
		// Each image URL in the content is replaced by a local downloadimage/contentimage path,
		// with slashes escaped as in JSON. Each of the two downloaded files must match the
		// server's image bytes, jpg against map.jpg and the other against sword.png.
		open(webView, "item.html?3");
		assertTrue(loaded("javascript:loading()"));
		String shown = last();
		assertTrue(shown.startsWith("javascript:callbackFun({\"ID\":3,"));
		assertFalse(shown.contains("http://"));
		File[] images = new File(StrategyBuffer.CONTENT_IMAGE_ROOT).listFiles();
		assertEquals(2, images.length);
		for (File image : images) {
			assertTrue(shown.contains("downloadimage\\/contentimage\\/" + image.getName()));
			String original = image.getName().endsWith(".jpg") ? "map.jpg" : "sword.png";
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/guideapi/data/images", original)), Files.readAllBytes(image.toPath()));
		}
		// saved() can throw while data.json is missing or half written, so the poll counts that as
		// not yet saved.
		until(() -> {
			try {
				return saved().contains("\"3\"");
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject article = new JSONObject(saved()).getJSONObject("3");
		assertEquals("{\"ID\":3,\"title\":\"装备强化攻略\"}", article.getString("view"));
		// The stored content, parsed and written back out, must match exactly what was shown.
		assertEquals(shown, "javascript:callbackFun(" + new JSONObject(article.getString("content")) + ")");
	}

	@Test
	public void anArticleSavedWhileTheStoreLoadsKeepsTheSavedOnes() throws Exception {
		// add and save run straight after init, without waiting for the store to load. The article
		// already on disk must survive both in the file and in memory.
		save("8", "离线攻略", "<p>saved</p>");
		LocalData.getInstance().init();
		LocalData.getInstance().add("4", new JSONObject().put("view", "{\"ID\":4}"));
		LocalData.getInstance().save();
		until(() -> {
			try {
				return saved().contains("\"4\"") && saved().contains("\"8\"");
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(LocalData.getInstance().getObject("4") != null && LocalData.getInstance().getObject("8") != null);
	}

	@Test
	public void bufferingEndsWhenTheContentFails() throws Exception {
		// The ID 99 content is expected to fail. requestAndWait must still return within 10 s and
		// leave the buffer unbuffered. The thread is a daemon, so a hang cannot keep the JVM
		// alive.
		StrategyBuffer buffer = new StrategyBuffer(new StrategyBufferInfoStruct("{\"ID\":99}",
				"http://api.guide.example/open/news/details.json?id=99", 99));
		Thread waiting = new Thread(buffer::requestAndWait);
		waiting.setDaemon(true);
		waiting.start();
		waiting.join(10000);
		assertFalse(waiting.isAlive());
		assertFalse(buffer.getIsBuffered());
	}

	@Test
	public void ordinaryArticleWithNoImageOpensAndIsSaved() throws Exception {
		WebView webView = onlineList();
		open(webView, "item.html?4");
		assertTrue(last().startsWith("javascript:callbackFun({\"ID\":4,\"title\":\"副本入门攻略\""));
		assertEquals("{\"ID\":4,\"title\":\"副本入门攻略\"}", LocalData.getInstance().getObject("4").getString("view"));
	}

	@Test
	public void switchAreaArticleShowsTheAskedPageAndIsNotSaved() throws Exception {
		WebView webView = onlineList();
		// #page10 asks for the tenth page only. Image names keep the literal $versionsuffix, and a
		// block article is never stored in LocalData.
		open(webView, "item.html?6#page10");
		String shown = last();
		assertTrue(shown.startsWith("javascript:callbackFun(callbackFun({\"ID\":6,"));
		assertTrue(shown.contains("第十页") && !shown.contains("第一页"));
		assertTrue(shown.contains("src=\\\"downloadimage\\/contentimage\\/1$versionsuffix"));
		assertNull(LocalData.getInstance().getObject("6"));
	}

	@Test
	public void savedArticleShowsFromTheStoreWithNoFetch() throws Exception {
		save("8", "离线攻略", "<p>saved</p>");
		WebView webView = onlineList();
		// Waits for the stored article to be loaded into LocalData. Opening it must then add
		// exactly two URLs: the item page and its callbackFun call. The stored </p> is shown
		// escaped as <\/p>.
		until(() -> LocalData.getInstance().getObject("8") != null);
		int before = WebViewCalls.URLS.size();
		open(webView, "item.html?8");
		assertEquals(before + 2, WebViewCalls.URLS.size());
		assertEquals("javascript:callbackFun({\"ID\":8,\"title\":\"离线攻略\",\"content\":\"<p>saved<\\/p>\"})", last());
	}

	@Test
	public void offlineListShowsTheSavedArticles() throws Exception {
		// Offline with one stored article, listlocal.html is loaded first and the list holds just
		// that article, with no dialog shown.
		save("8", "离线攻略", "<p>saved</p>");
		offline();
		AppHost.start();
		until(() -> loaded("javascript:pageCallback("));
		assertEquals(LEITING + "listlocal.html", WebViewCalls.URLS.get(0));
		assertEquals("javascript:pageCallback({\"data\":[{\"ID\":8,\"title\":\"离线攻略\"}]})", last());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void offlineWithNothingSavedSaysSoAndConfirmCloses() throws Exception {
		// An empty data.json counts as nothing stored. The no-network dialog appears, and its
		// positive button finishes the activity once the looper is idled.
		new File(StrategyBuffer.DATA_PATH).mkdirs();
		new File(StrategyBuffer.DATA_PATH, "data.json").createNewFile();
		offline();
		CatalogueActivity activity = AppHost.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("没有网络连接！", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFromAnArticleRefillsTheListAndBackFromTheListAsks() throws Exception {
		WebView webView = onlineList();
		CatalogueActivity activity = (CatalogueActivity) webView.getContext();
		open(webView, "item.html?1");
		// Back from an article reloads list.html. Clearing URLS lets the refill after the finished
		// load be checked from index 0. Back on the list then shows the exit dialog, whose
		// negative button closes it and keeps the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(LEITING + "list.html", last());
		WebViewCalls.URLS.clear();
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		until(() -> loaded("javascript:fun("));
		assertTrue(WebViewCalls.URLS.get(0).startsWith("javascript:dataCallback("));
		assertTrue(WebViewCalls.URLS.get(1).startsWith("javascript:pageCallback("));

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}

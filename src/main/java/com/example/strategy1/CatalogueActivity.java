/*
 * Shows a guide catalogue in a single WebView by loading local list or item pages and pushing
 * server answers into them as JavaScript calls. Taps on list links are caught in
 * shouldOverrideUrlLoading, the item content is fetched, and the item page is loaded;
 * onProgressChanged then injects the content once the page reaches 100%. The boolean flags are
 * shared between the WebView callbacks, the EasyDataTask callbacks and onKeyDown, and they decide
 * which injection runs. Pressing back reloads the list page, and menuresume replays every list
 * answer held in ViewStringBuffer.
 */
package com.example.strategy1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.example.easydataapi.EasyData;
import com.example.easydataapi.EasyDataTask;
import com.google.ads.AddActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class CatalogueActivity extends Activity {

	private final String _sNatureViewStringUrl = "http://api.guide.example/open/zt/block.json?id=41&sn=%E5%88%87%E6%8D%A2%E5%8C%BA&callback=fun($data)";

	private final String _sDataUrlPrefix = "http://api.guide.example/open/news/details.json?id=";
	private final String _sDataUrlSuffix1 = "&setpage=true&page=";
	private final String _sDataUrlSuffix2 = "&callback=callbackFun($data)";

	private final String _sJinghuaUrl = "http://api.guide.example/open/news/list.json?type=jinghua&count=4&setpage=false&callback=dataCallback($data)&sid=3261&stype=soft";
	private final String _sPutongUrl = "http://api.guide.example/open/news/list.json?callback=pageCallback($data)&page=%d&pagesize=8&sid=3261&stype=soft";

	/**
	 * Static and written by getIdfromUrl as a side effect; naturestart reads it only when the URL
	 * it just parsed contained "#page", so the value is always the fresh one.
	 */
	private static int _nPageId = 0;
	/**
	 * Last list page requested; menuInit loads page 1 and pagecon asks for the next one.
	 */
	private int _nPutongPage = 1;

	private WebView _WebView;

	/**
	 * Content of the item being opened; onProgressChanged passes it to the item page's
	 * callbackFun.
	 */
	private String _Detail = null;
	private boolean _NeedToLoadingJinghua = false;

	private PopupWindow _PopupWindow;

	private boolean _IsInLocal = false;

	/**
	 * Set on back so that the next finished list-page load calls menuresume once.
	 */
	private boolean _IsGoBack = false;
	private boolean _IsInMenu = true;
	private boolean _IsLoading = false;
	private boolean _ListLoaded = false;
	private boolean _IsJinghua = false;

	private EasyData _BufferTaskData;
	private StrategyBuffer _ThisBuffer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebViewClient mWebViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Log.i("itemurl", url);
				if (_IsInMenu) {
					int n = getIdfromUrl(url);
					JSONObject object = LocalData.getInstance().getObject(String.valueOf(n));

					if (object == null) {
						ViewStringBuffer vsb = ViewStringBuffer.getSingleInstance();
						// Items with no local copy take one of two routes: "jinghua" items are
						// fetched directly, and all others go through the StrategyBuffer path with
						// a loading screen.
						if (vsb.isjinghua(n)) {
							EasyData data = EasyData.createNetEasyData(
									"jinghuacontent",
									1,
									_sDataUrlPrefix
											+ n);

							new EasyDataTask() {

								@Override
								public void onPostExecute(EasyData result) {
									if (!result.hasget()) {
										return;
									}
									_Detail = result.getStringData();

									// _IsJinghua keeps the generic injection in onProgressChanged
									// from firing; only the one-shot _NeedToLoadingJinghua branch
									// delivers this content.
									_IsInMenu = false;
									_IsJinghua = true;
									_NeedToLoadingJinghua = true;
									Log.i("jinghua", result.getStringData());
									_WebView.loadUrl(url);
								}

							}.start(data);
						} else {
							showloading();
							startbuffer(url);
						}
					} else {
						try {
							// A missing "content" key leaves _Detail as it was; the page is still
							// loaded.
							_Detail = object.getString("content");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						_WebView.loadUrl(url);
						_IsInMenu = false;
					}
				}
				return true;
			}

		};

		WebChromeClient mWebChromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Item page finished for buffered content: inject it. _IsLoading excludes the
				// window before the buffer task has filled _Detail.
				if (newProgress == 100 && !_IsInMenu && !_IsLoading && !_IsJinghua) {
					_WebView.loadUrl("javascript:callbackFun(" + asCall(_Detail)
							+ ")");
				}
				// Back on the list page after a full list load or in local mode: rebuild the list
				// once, then clear the trigger.
				if (newProgress == 100 && _IsInMenu && (_ListLoaded || _IsInLocal) && _IsGoBack) {
					Log.i("onprogresschanged", "menu resume");
					menuresume();
					_IsGoBack = false;
				}
				// Clearing the flag first makes the jinghua content inject only once, even if 100%
				// is reported again.
				if (newProgress == 100 && !_IsInMenu && _NeedToLoadingJinghua) {
					Log.i("onprogresschanged", "jinghua");
					_NeedToLoadingJinghua = false;
					
					_WebView.loadUrl("javascript:callbackFun(" + asCall(_Detail)
									+ ")");
					
				}
			}

		};

		_WebView = new WebView(this);
		// Exposed to the page's script as "myncp"; the page calls pagecon to get the next list
		// page.
		_WebView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void pagecon() {
				// Pre-increments the counter: after page 1, the first call requests page 2. A
				// failed fetch decrements it again, so the next call retries the same page.
				EasyData dt = EasyData.createNetEasyData("putongdata", 1,
						String.format(_sPutongUrl, ++_nPutongPage));

				new EasyDataTask() {

					@Override
					public void onPostExecute(final EasyData ed) {

						ViewStringBuffer vsbf = ViewStringBuffer
								.getSingleInstance();
						if (ed.hasget()) {
							vsbf.addputong(ed.getData());
						} else {
							_nPutongPage--;
						}
						// The answer goes to the page whether or not the fetch succeeded; asCall
						// reduces anything not shaped like a known callback to "null".
						_WebView.loadUrl("javascript:" + asCall(ed.getStringData()));
					}
				}.start(dt);
			}
		}, "myncp");

		WebSettings webSettings = _WebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		_WebView.setWebViewClient(mWebViewClient);
		_WebView.setWebChromeClient(mWebChromeClient);
		_WebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// The caller passes "type": "net" loads the online list, "local" the saved list; when
		// LocalData reports "nothing", a dialog is shown that ends the activity.
		Bundle bundle = this.getIntent().getBundleExtra("bundle");
		String type = bundle.getString("type");
		if (type.equals("net")) {
			_WebView.loadUrl("file://" + InitActivity._sLocalPath
					+ "/leiting/list.html");
			menuInit();
		} else if (type.equals("local")) {
			if (LocalData.getInstance().getJsonPString().equals("nothing")) {
				shownothing();
			} else {
				_WebView.loadUrl("file://" + InitActivity._sLocalPath
						+ "/leiting/listlocal.html");
				localmenuInit();
				
				_IsInLocal = true;
			}
		}

		// The WebView is built and starts loading before it is attached to the layout container.
		setContentView(R.layout.activity_main);
		FrameLayout framelayout = findViewById(R.id.container);
		framelayout.addView(_WebView);

		AddActivity ma = AddActivity.getInstance(this);
		ma.setappId("YOUR_APP_ID");
		ma.sendRequest(10);

	}

	private void startbuffer(final String url) {
		int nId = CatalogueActivity.getIdfromUrl(url);

		ViewStringBuffer vsb = ViewStringBuffer.getSingleInstance();
		String sViewString = vsb.getviewstringById(nId);

		// With no view string for this id, the item falls back to the generic "nature" path.
		if (sViewString == null) {
				naturestart(url);
		} else {
			String sContentUrl = _sDataUrlPrefix + nId;

			StrategyBufferInfoStruct str = new StrategyBufferInfoStruct(
					sViewString, sContentUrl, nId);

			_ThisBuffer = new StrategyBuffer(str);
			
			// A local placeholder whose only job is to start the task; the result handed to
			// onPostExecute is not used.
			_BufferTaskData = new EasyData(EasyData.GETTYPE_LOCAL, "wait", 1);

			new EasyDataTask() {
				@Override
				public EasyData doInbackground() {
					// Blocks on the background side of EasyDataTask until the buffer has its data.
					_ThisBuffer.requestAndWait();
					return _Data;
				}

				@Override
				public void onPostExecute(EasyData result) {
					// _IsLoading is cleared by onKeyDown when the user backs out, so a late result
					// is dropped instead of opening the item page.
					if (_ThisBuffer.getIsBuffered() && _IsLoading) {
						_Detail = _ThisBuffer.transContentString();
						_IsLoading = false;
						if (_PopupWindow != null) {
							_PopupWindow.dismiss();
						}

						_WebView.loadUrl(url);

						// Only this path stores the buffered item; naturestart does not call
						// saveData.
						_ThisBuffer.saveData();
					}
				}

			}.start(_BufferTaskData);
		}
	}

	private void naturestart(final String url) {
		int nId = CatalogueActivity.getIdfromUrl(url);

		String sViewString = "nature";

		String sContentUrl = _sDataUrlPrefix + nId;
		// Example: "…?57#page3" yields id 57 and _nPageId 3, so the content URL asks for page 3 of
		// item 57 with setpage=true.
		if (url.contains("#page")) {
			sContentUrl = _sDataUrlPrefix + nId + _sDataUrlSuffix1
					+ _nPageId + _sDataUrlSuffix2;
		}

		StrategyBufferInfoStruct str = new StrategyBufferInfoStruct(
				sViewString, sContentUrl, nId);

		_ThisBuffer = new StrategyBuffer(str);
		
		_BufferTaskData = new EasyData(EasyData.GETTYPE_LOCAL, "wait", 1);

		new EasyDataTask() {
			@Override
			public EasyData doInbackground() {
				_ThisBuffer.requestAndWait();
				return _Data;
			}

			@Override
			public void onPostExecute(EasyData result) {
				if (_ThisBuffer.getIsBuffered() && _IsLoading) {
					_Detail = _ThisBuffer.transContentString();
					Log.i("detail", _Detail);
					_IsLoading = false;
					if (_PopupWindow != null) {
						_PopupWindow.dismiss();
					}

					_WebView.loadUrl(url);

				}
			}

		}.start(_BufferTaskData);
	
	}
	
	/**
	 * Shows the page's loading() view and leaves menu mode, so further link taps are ignored until
	 * back is pressed.
	 */
	private void showloading() {
		_IsLoading = true;
		_IsInMenu = false;
		_WebView.loadUrl("javascript:loading()");
	}

	private void shownothing() {
		Log.e("shownothing", "nothing");
		noInternetDialog();
	}

	// Parses the item id after "?"; a trailing "#page" suffix sets the page id.
	public static int getIdfromUrl(String url) {
		// Example: "item.html?57#page3" sets _nPageId to 3 (the 5 skips "#page"), cuts the URL to
		// "item.html?57" and returns 57. A non-numeric part throws NumberFormatException.
		if (url.contains("#page")) {
			String s = url.substring(url.indexOf("#page") + 5);
			_nPageId = Integer.valueOf(s);
			Log.i("page", _nPageId + "");
			url = url.substring(0, url.indexOf("#page"));
			Log.i("testurl", url);
		}
		String sId = url.substring(url.indexOf("?") + 1);
		return Integer.valueOf(sId);
	}

	// An answer of the guide API, "name(json)" for one of the page's callbacks or plain JSON, with
	// its JSON written out again, so that nothing else in it runs as script; "null" for any other.
	private static String asCall(String answer) {
		String s = answer == null ? "" : answer.trim();
		try {
			if (s.startsWith("{")) {
				return new JSONObject(s).toString();
			}
			int open = s.indexOf("(");
			// Example: "pageCallback({\"a\":1})" passes the name check, and its inner "{\"a\":1}"
			// is re-serialised, giving pageCallback({"a":1}); "alert(1)" or "[1]" gives "null".
			// Nested calls such as "fun(fun({}))" recurse.
			if (open > 0 && s.endsWith(")")
					&& s.substring(0, open).matches("dataCallback|pageCallback|fun|callbackFun")) {
				return s.substring(0, open) + "(" + asCall(s.substring(open + 1, s.length() - 1)) + ")";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "null";
	}

	private void menuInit() {

		Handler han = new Handler();
		// Waits 500 ms, then fetches the jinghua list and, only after it arrives, putong page 1,
		// so they are always injected in that order.
		han.postDelayed(new Runnable() {

			@Override
			public void run() {

				final EasyData edDataJinghua = EasyData.createNetEasyData(
						"jinghuadata", 1, _sJinghuaUrl);
				final EasyData edDataPutong = EasyData.createNetEasyData(
						"putong", 1, String.format(_sPutongUrl, 1));

				new EasyDataTask() {

					@Override
					public void onPostExecute(EasyData result) {

						final ViewStringBuffer vsbfer = ViewStringBuffer
								.getSingleInstance();
						// The size checks keep the buffer at one jinghua entry at index 0 followed
						// by the first putong entry, and they keep a repeat run from adding
						// duplicates.
						if (vsbfer.getAll().size() == 0 && result.hasget()) {
							vsbfer.addjinghua(result.getData());
						}

						_WebView.loadUrl("javascript:"
								+ asCall(result.getStringData()));

						new EasyDataTask() {

							@Override
							public void onPostExecute(EasyData result) {
								if (vsbfer.getAll().size() == 1 && result.hasget()) {
									vsbfer.addputong(result.getData());
								}

								_WebView.loadUrl("javascript:"
										+ asCall(result.getStringData()));

								// From here on a back press may rebuild the list through
								// menuresume.
								_ListLoaded = true;
								naturestart();
							}
						}.start(edDataPutong);
					}
				}.start(edDataJinghua);
			}
		}, 500);
	}

	private void localmenuInit() {

		Handler han = new Handler();
		// Polls every 500 ms while LocalData reports "loading". Each retry posts a new delayed
		// run, so the call stack does not grow.
		han.postDelayed(new Runnable() {

			@Override
			public void run() {
				String sViewString = LocalData.getInstance().getJsonPString();
				Log.i("localviewstring", sViewString);
				if (sViewString.equals("loading"))
					localmenuInit();
				else if (sViewString.equals("nothing"))
					shownothing();
				else {
					// The saved string is injected as it is and also buffered, so menuresume
					// replays it after back.
					_WebView.loadUrl("javascript:" + sViewString);
					ViewStringBuffer.getSingleInstance().addputong(sViewString);
				}
			}
		}, 500);
	}

	private void menuresume() {

		naturestart();

		// Includes the pages added later by pagecon, so the rebuilt list shows everything already
		// loaded.
		Vector<String> vsresume = ViewStringBuffer.getSingleInstance().getAll();
		Log.i("resume number", vsresume.size() + "");
		for (int i = 0; i < vsresume.size(); i++) {
			String s = vsresume.get(i);
			_WebView.loadUrl("javascript:" + asCall(s));
		}
	}

	/**
	 * Fetches the switch block from _sNatureViewStringUrl and injects the answer through asCall;
	 * its name and the requested callback are both "fun".
	 */
	private void naturestart() {
		EasyData menudata = EasyData.createNetEasyData("nature", 1,
				_sNatureViewStringUrl);

		new EasyDataTask() {

			@Override
			public void onPostExecute(EasyData result) {
				_WebView.loadUrl("javascript:" + asCall(result.getStringData()));
			}
		}.start(menudata);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (_IsInMenu) {
				exitDialog();
			} else {
				// Resets every detail-view flag and reloads the list page matching the current
				// mode; onProgressChanged finishes the rebuild when _IsGoBack is set.
				_IsJinghua = false;
				_IsLoading = false;
				_IsInMenu = true;
				_IsGoBack = true;
				if (_IsInLocal) {
					_WebView.loadUrl("file://" + InitActivity._sLocalPath
							+ "/leiting/listlocal.html");
				} else {
					_WebView.loadUrl("file://" + InitActivity._sLocalPath
							+ "/leiting/list.html");
				}
				if (_IsLoading && _PopupWindow != null) {
					_PopupWindow.dismiss();
					_IsInLocal = false;
				}

			}
		}

		return false;
	}

	protected void exitDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");

		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the whole process, not just this activity.
						System.exit(0);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	protected void noInternetDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("没有网络连接！");
		builder.setTitle("提示");

		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only this activity is closed here, unlike the exit dialog.
						CatalogueActivity.this.finish();
					}
				});
		builder.create().show();
	}
}

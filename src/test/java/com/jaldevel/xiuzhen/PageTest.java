/*
 * Drives MainActivity's page handling by calling its web view clients directly with the loads,
 * errors and alerts a real page would cause, then checks the Back-key menu, the loading dialog,
 * the error page, the JavaScript bridges and outside links. Each test starts the app with empty
 * props, so the root and site URLs are the app's defaults.
 */
package com.jaldevel.xiuzhen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Page loads come in as Android's WebView would hand them to the X5 WebView's clients. */
public class PageTest extends AppTestCase {

	static final String GAME = "http://s1.studio.example/game";
	static final String HOME = GAME + "?key=k&id=1&time=2&s_line=1";

	/**
	 * The X5 WebView wraps an Android WebView here; that view's shadow holds the clients and
	 * JavaScript interfaces the app registered.
	 */
	static WebView inner(MainActivity activity) {
		return (WebView) activity.webView.getView();
	}

	static WebViewClient client(MainActivity activity) {
		return shadowOf(inner(activity)).getWebViewClient();
	}

	/** Presses Back, checks the text of the button that answers and clicks it. */
	static void pressBack(MainActivity activity, int button, int text) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(text), dialog.getButton(button).getText());
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted, such as a page load, before the caller checks the
		// URL.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backKeyOffersSiteHomeRefreshAndQuit() {
		MainActivity activity = start("{}");
		// no page has loaded yet
		inner(activity).loadUrl(null);
		pressBack(activity, AlertDialog.BUTTON_NEUTRAL, R.string.quit_query_refresh);
		assertEquals(1, shadowOf(inner(activity)).getReloadInvocations());
		pressBack(activity, AlertDialog.BUTTON_NEGATIVE, R.string.quit_query_no);
		// With no home URL, No sends the view to the site root.
		assertEquals("http://game.studio.example/", activity.webView.getUrl());

		// a home URL is known and this is no game-server page
		activity.homeUrl = HOME;
		// The same button now reads Return and loads the home URL.
		pressBack(activity, AlertDialog.BUTTON_NEGATIVE, R.string.quit_query_return);
		assertEquals(HOME, activity.webView.getUrl());
		// on a game-server page it is the site again
		pressBack(activity, AlertDialog.BUTTON_NEGATIVE, R.string.quit_query_no);

		pressBack(activity, AlertDialog.BUTTON_POSITIVE, R.string.quit_query_yes);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadingDialogShowsAfterHalfASecondAndAFinishedGamePageBecomesHome() {
		MainActivity activity = start("{}");
		WebViewClient client = client(activity);
		client.onPageStarted(inner(activity), HOME, null);
		// The dialog is delayed exactly 500 ms: absent after 499, showing after one more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		// Finishing any page hides the dialog; this URL lacks s_line, so homeUrl stays unset.
		client.onPageFinished(inner(activity), GAME + "?key=k&id=1&time=2");
		assertFalse(loading.isShowing());
		// All four parameters but another host: still not home.
		client.onPageFinished(inner(activity), "http://game.studio.example/?key=k&id=1&time=2&s_line=1");
		assertNull(activity.homeUrl);
		client.onPageFinished(inner(activity), HOME);
		assertEquals(HOME, activity.homeUrl);
	}

	/**
	 * Builds the URL the app is expected to open; URLEncoder turns "no host" into no+host and GAME
	 * into http%3A%2F%2Fs1.studio.example%2Fgame.
	 */
	static String errorPage(int code, String desc, String url) throws Exception {
		return "file:///android_asset/error.html?errCode=" + code + "&errMsg=" + URLEncoder.encode(desc, "utf-8")
				+ "&errMore=" + URLEncoder.encode(url, "utf-8");
	}

	@Test
	public void failedGamePageOpensErrorPageAndRefreshLoadsItAgain() throws Exception {
		MainActivity activity = start("{}");
		activity.webView.loadUrl(GAME);
		client(activity).onReceivedError(inner(activity), -2, "no host", GAME);
		assertEquals(errorPage(-2, "no host", GAME), activity.webView.getUrl());
		assertTrue(new String(activity.getAssets().open("error.html").readAllBytes(), "utf-8").contains("errMsg"));

		// Refresh from the error page loads the page that failed, not the error page again.
		pressBack(activity, AlertDialog.BUTTON_NEUTRAL, R.string.quit_query_refresh);
		assertEquals(GAME, activity.webView.getUrl());
	}

	/**
	 * A main-frame GET with no headers, enough for the client's error and link checks.
	 */
	static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	static WebResourceResponse response(int status) {
		// The reason phrase, such as "Status 404", is what the error page gets as errMsg.
		return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, null);
	}

	@Test
	public void requestErrorsOpenErrorPageOnlyOnTheCurrentGamePageFrom400() throws Exception {
		MainActivity activity = start("{}");
		WebView view = inner(activity);
		String res = "http://res.studio.example/a.png";
		activity.webView.loadUrl(res);
		// A 404 while the view shows a page that is not a game page leaves it in place.
		client(activity).onReceivedHttpError(view, request(res), response(404));
		assertEquals(res, activity.webView.getUrl());
		activity.webView.loadUrl(GAME);
		// A 200 is below the 400 threshold, so even the game page stays.
		client(activity).onReceivedHttpError(view, request(GAME), response(200));
		assertEquals(GAME, activity.webView.getUrl());

		client(activity).onReceivedHttpError(view, request(GAME), response(404));
		assertEquals(errorPage(404, "Status 404", GAME), activity.webView.getUrl());

		activity.webView.loadUrl(GAME);
		client(activity).onReceivedError(view, request(GAME), new WebResourceError() {
			public int getErrorCode() { return -6; }
			public CharSequence getDescription() { return "refused"; }
		});
		assertEquals(errorPage(-6, "refused", GAME), activity.webView.getUrl());
	}

	@Test
	public void pageBridgesAndAlertToast() throws Exception {
		MainActivity activity = start("{}");
		ShadowWebView view = shadowOf(inner(activity));
		// With history reported, each of the two bridges' goBack is expected to reach
		// WebView.goBack once, hence 2 below.
		view.setCanGoBack(true);
		for (String name : new String[] { "yyNative", "tzbNative" }) {
			Object bridge = view.getJavascriptInterface(name);
			Method testCallJava = bridge.getClass().getMethod("testCallJava");
			// The bridge's class is known only at run time; setAccessible lets the call through
			// when that class is not public.
			testCallJava.setAccessible(true);
			JSONObject json = new JSONObject((String) testCallJava.invoke(bridge));
			assertEquals("102855", json.getString("id"));
			assertEquals(123456789, json.getInt("time"));
			bridge.getClass().getMethod("goBack").invoke(bridge);
		}
		assertEquals(2, view.getGoBackInvocations());

		// One WXInstBridge instance is registered under both page names.
		WXInstBridge wx = WXInstBridge.getInstance();
		assertSame(wx, view.getJavascriptInterface("yyWXBridge"));
		assertSame(wx, view.getJavascriptInterface("tzbWXBridge"));
		assertEquals(activity.getString(R.string.config_appid), wx.appId);
		assertEquals(activity.getString(R.string.config_appkey), wx.appKey);

		// links to other sites open in the browser, away from the bridges
		assertFalse(client(activity).shouldOverrideUrlLoading(inner(activity), request(GAME)));
		assertTrue(client(activity).shouldOverrideUrlLoading(inner(activity), request("https://other.example/")));
		assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());

		boolean[] confirmed = { false };
		JsResult result = new JsResult(r -> confirmed[0] = true);
		view.getWebChromeClient().onJsAlert(inner(activity), GAME, "hello", result);
		// The alert text is shown as a toast, and the result is completed so the page is not left
		// waiting.
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertTrue(confirmed[0]);
	}
}

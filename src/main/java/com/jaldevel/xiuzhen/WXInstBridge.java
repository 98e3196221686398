/*
 * Keeps one shared bridge holding the activity, web view and app ids; each initWXInstBridge call
 * replaces it, and getInstance gives null before the first call.
 */
package com.jaldevel.xiuzhen;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;

/**
 * WXInstBridge
 * 页面的 WX 接口（yyWXBridge、tzbWXBridge）
 **/
public class WXInstBridge {

	private static WXInstBridge instance;

	Activity activity;
	WebView webView;
	String appId;
	String appKey;
	String wxAppId;

	public static void initWXInstBridge(Activity activity, WebView webView, String appId, String appKey, String wxAppId) {
		instance = new WXInstBridge();
		instance.activity = activity;
		instance.webView = webView;
		instance.appId = appId;
		instance.appKey = appKey;
		instance.wxAppId = wxAppId;
	}

	public static WXInstBridge getInstance() {
		return instance;
	}
}

/*
 * Checks the first screen: full-screen, at the default root URL, with a user agent ending in the
 * client tag that the props request also sends.
 */
package com.jaldevel.xiuzhen;

import static org.junit.Assert.*;

import android.view.WindowManager;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void startsFullScreenLoadingRootUrlWithClientUserAgent() throws Exception {
		MainActivity activity = start("{}");
		assertEquals("http://game.studio.example/play/", activity.webView.getUrl());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		String ua = activity.webView.getSettings().getUserAgentString();
		assertTrue(ua, ua.endsWith(" TimezbBrowser/1.0 XZClient/1.0(1)"));
		await(() -> !requests.isEmpty());
		assertEquals("/props.json " + ua, requests.get(0));
	}
}

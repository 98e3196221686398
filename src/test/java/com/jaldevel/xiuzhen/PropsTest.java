/*
 * Checks how MainActivity applies the props JSON it fetches: newer versions are saved by type and
 * can move the root and props URLs, equal ones are ignored, old stored ones are cleared, and a
 * higher app version offers an update that downloads after the storage permission is granted.
 * Results are awaited because fetching and downloading run off the main thread.
 */
package com.jaldevel.xiuzhen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PropsTest extends AppTestCase {

	/**
	 * An update offer for app version 2 named 1.1, with the package URL filled in per test.
	 */
	static final String UPDATE = "{\"ver\":2,\"ver_name\":\"1.1\",\"pkg_url\":\"%s\"}";

	@Test
	public void newerPropsAreSavedByTypeReloadRootAndFetchNewPropsUrl() throws Exception {
		pages.put("/props2.json", "{}".getBytes());
		String root = url("/root");
		// props_ver 8 is above the stored 7, so it applies; 12345678901 exceeds int range and is
		// kept as a Long, while 1.5 comes back as a float.
		MainActivity activity = start("{\"props_ver\":8,\"i\":5,\"l\":12345678901,\"f\":1.5,\"b\":true,\"s\":\"text\""
				+ ",\"root_url\":\"" + root + "\",\"props_url\":\"" + url("/props2.json") + "\"}");
		// Two requests: props.json at start, then props2.json from the new props_url.
		await(() -> root.equals(activity.webView.getUrl()) && requests.size() == 2);
		assertTrue(requests.get(1).startsWith("/props2.json "));

		SharedPreferences p = prefs();
		assertEquals(8, p.getInt("props_ver", 0));
		assertEquals(5, p.getInt("i", 0));
		assertEquals(12345678901L, p.getLong("l", 0));
		assertEquals(1.5F, p.getFloat("f", 0), 0);
		assertTrue(p.getBoolean("b", false));
		assertEquals("text", p.getString("s", null));
	}

	@Test
	public void propsNotNewerThanStoredChangeNothing() throws Exception {
		MainActivity activity = start("{}");
		// Version 7 equals the stored one, so nothing in it is saved.
		activity.doUpdateProps("{\"props_ver\":7,\"s\":\"text\"}".getBytes("utf-8"));
		assertFalse(prefs().contains("s"));
	}

	@Test
	public void oldPropsAreClearedOnStartAndTheDefaultPropsUrlIsFetched() throws Exception {
		storeProps(6, url("/props.json"));
		// the default props_url goes through the test's server as a proxy, not out
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertFalse(prefs().contains("props_url"));
			await(() -> !requests.isEmpty());
			assertTrue(requests.get(0).startsWith("http://game.studio.example/apk/props-android.json "));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	static AlertDialog awaitDialog() throws Exception {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void updateAsksForStorageThenDownloadsAndStartsInstaller() throws Exception {
		byte[] apk = { 'P', 'K', 3, 4 };
		pages.put("/app.apk", apk);
		MainActivity activity = start(String.format(UPDATE, url("/app.apk")));
		awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// the fetch thread ends once it has asked
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(MainActivity.class.getName())));

		await(() -> shadowOf(activity).getLastRequestedPermission() != null);
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissions);
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		// The grant is reported back with the request code the app used, after which the download
		// goes ahead.
		activity.onRequestPermissionsResult(MainActivity.WRITE_EXTERNAL_STORAGE_REQUESTCODE, permissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		Intent[] started = new Intent[1];
		// Other started activities are passed over until the installer's ACTION_VIEW intent
		// appears.
		await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(started[0].getAction()));
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		// The installed file holds exactly the bytes the server sent.
		assertArrayEquals(apk, Files.readAllBytes(new File(started[0].getData().getPath()).toPath()));
	}

	@Test
	public void neverSavesIgnoreVerAndThatVerAsksNothing() throws Exception {
		String json = String.format(UPDATE, url("/app.apk"));
		MainActivity activity = start(json);
		// Never stores the offered version as ignore_ver.
		awaitDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		await(() -> prefs().getInt("ignore_ver", 0) == 2);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// The same offer again shows no new dialog.
		activity.doUpdateProps(json.getBytes("utf-8"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusedStoragePermissionShowsAlert() {
		MainActivity activity = start("{}");
		activity.onRequestPermissionsResult(MainActivity.WRITE_EXTERNAL_STORAGE_REQUESTCODE,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(activity.getString(R.string.write_external_storage_alert), ShadowToast.getTextOfLatestToast());
	}
}

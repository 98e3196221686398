/*
 * Gives each Robolectric test a local HTTP server, which serves byte pages by path and logs every
 * request, and a way to launch MainActivity against it. start() puts the props JSON on the server
 * and stores props_ver 7 with that URL before building the activity; await() lets background
 * threads and main-looper work catch up.
 */
package com.jaldevel.xiuzhen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity with its props_url on a server of the test's own at 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	HttpServer server;
	final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();
	/** Each request as "<uri> <User-Agent>". */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = pages.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, so an unknown path gets an empty 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(AppProperties.PREFS_NAME, Context.MODE_PRIVATE);
	}

	static void storeProps(int propsVer, String propsUrl) {
		Bundle props = new Bundle();
		props.putInt("props_ver", propsVer);
		props.putString("props_url", propsUrl);
		AppProperties.saveProperties(RuntimeEnvironment.getApplication(), props);
	}

	/** Starts the app as the launcher does, after it has stored props_ver 7 and the server's props.json. */
	MainActivity start(String propsJson) {
		pages.put("/props.json", propsJson.getBytes());
		storeProps(7, url("/props.json"));
		// setup() drives the activity through create, start, resume and visible before returning
		// it.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Polls the condition every 20 ms for up to 10 seconds, idling the main looper between tries
	 * so work posted from background threads runs; past the limit the test fails with "timed out".
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

/*
 * Runs RestClientImpl and AsyncRestTaskLoader against a com.sun.net.httpserver server on a free
 * loopback port, started before each test and stopped after it. The tests cover parameter encoding
 * for GET and POST, the cookie jar, status codes and redirects, recovery after a failed request,
 * the loader with its progress dialog and filter, and clone and reset.
 */
package com.selrato.common.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RestClientImplTest {
	private HttpServer server;
	private String base;

	/** Echoes method, query, Cookie header and body; sets cookie sid=42; /moved redirects, /missing is 404. */
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String text = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
					+ " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
					+ " body=" + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			// Every response sets the sid cookie, including 404 and redirect responses.
			exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
			if (path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", base + "/target");
			}
			byte[] out = text.getBytes(UTF_8);
			exchange.sendResponseHeaders(path.equals("/moved") ? 302 : path.equals("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// The port is known only after binding. The handler reads base at request time, so setting
		// it here still reaches the redirect Location.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getAndPostCarryParamsAndCookies() {
		RestClientImpl client = new RestClientImpl("127.0.0.1", base + "/api");
		client.setCookie("lang", "ja");
		client.addParam("q", "a b");
		client.addParam("n", "1");
		assertTrue(client.doRequest(RequestMethod.GET));
		assertEquals(200, client.getResponseCode());
		// Parameters go into the query in the order they were added, with a space written as +.
		// The trailing newline is not sent by the server, so it comes from the way the client
		// reads the body.
		assertEquals("GET q=a+b&n=1 cookie=lang=ja body=\n", client.getResponse());
		assertEquals("42", client.getCookie("sid"));

		// params were used up by the GET; the server's cookie goes back with the POST
		client.addParam("name", "\u00e9");
		assertTrue(client.doRequest(RequestMethod.POST));
		// POST puts the parameters in the body with UTF-8 percent encoding, so é becomes %C3%A9.
		// The Cookie header joins the cookies with "; ".
		assertEquals("POST null cookie=lang=ja; sid=42 body=name=%C3%A9\n", client.getResponse());
		assertEquals("lang=ja; sid=42", client.getCookieHeaderString());
	}

	@Test
	public void loaderDeliversFilteredResponseAndClosesItsProgressDialog() {
		// The activity gives the loader a window in which to show its progress dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RestClientImpl client = new RestClientImpl("127.0.0.1", base + "/list");
		client.addParam("id", "7");
		AsyncRestTaskLoader<String> loader = new AsyncRestTaskLoader<>(activity, client, RequestMethod.GET,
				text -> text.substring(0, text.indexOf(' ', 4)), true);
		List<String> results = new ArrayList<>();
		loader.registerListener(0, (l, data) -> results.add(data));
		loader.startLoading();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// The request runs on another thread and delivers its result through the main looper. The
		// loop therefore idles the looper in 10 ms steps, for up to 10 s of real time.
		long end = System.currentTimeMillis() + 10000;
		while (results.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		}
		assertEquals("[GET id=7]", results.toString());
		assertFalse(progress.isShowing());
	}

	@Test
	public void statusCodesRedirectsAndFailures() {
		RestClientImpl client = new RestClientImpl("127.0.0.1", base + "/missing");
		// A 404 still counts as a completed request.
		assertTrue(client.doRequest(RequestMethod.GET));
		assertEquals(404, client.getResponseCode());

		// without auto redirect the response is the Location
		client.setUrl(base + "/moved");
		assertTrue(client.doRequest(RequestMethod.GET));
		assertEquals(302, client.getResponseCode());
		assertEquals(base + "/target", client.getResponse());
		assertFalse(client.doRequest(RequestMethod.PUT));
		// a request that fails leaves the client working for the next one
		client.setUrl("http://127.0.0.1:1/closed");
		assertFalse(client.doRequest(RequestMethod.GET));
		client.setUrl(base + "/moved");
		assertTrue(client.doRequest(RequestMethod.GET));

		// a failed request keeps the last code, and the loader then gives null
		final int[] seen = new int[1];
		client.setCallbackListener(new RestClient.CallbackListener() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onResult(int responseCode, String response) {
				seen[0] = responseCode;
			}
		});
		// With the server stopped the next request fails. loadInBackground runs on the test
		// thread, so its result is checked right away.
		server.stop(0);
		AsyncRestTaskLoader<String> loader = new AsyncRestTaskLoader<>(RuntimeEnvironment.getApplication(),
				client, RequestMethod.GET, text -> text, false);
		assertNull(loader.loadInBackground());
		assertEquals(302, seen[0]);
	}

	@Test
	public void cloneCopiesCookiesOnceAndResetDropsThem() {
		RestClientImpl client = new RestClientImpl("127.0.0.1", base);
		client.setCookie("a", "1");
		// The clone takes a snapshot of the cookies, so later cookies set on the original do not
		// reach it.
		RestClientImpl copy = client.clone();
		client.setCookie("b", "2");
		assertEquals("a=1", copy.getCookieHeaderString());
		assertEquals("a=1; b=2", client.getCookieHeaderString());

		client.reset();
		assertNull(client.getCookie("a"));
		assertEquals("", client.clone().getCookieHeaderString());
	}
}

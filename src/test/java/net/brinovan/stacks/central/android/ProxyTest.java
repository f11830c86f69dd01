/*
 * Points the loader at a local recording HTTP server that answers every request with 404, and
 * checks the headers of those requests. A direct request carries a Referer with the server address
 * and a User-Agent ending in the loader version, platform and MAC, with no proxy credentials.
 * Through an authenticating HTTP proxy, the request target is the absolute URL of the real server,
 * a Basic Proxy-Authorization header is added and Referer is dropped.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

	@Test
	public void withoutProxyIdentifiesItselfAndWithAnHttpProxyGoesThroughItWithBasicCredentials() throws Exception {
		// Copy-on-write lists are used because the recorder's handler thread adds to them while
		// the test thread reads them.
		List<String> uris = new CopyOnWriteArrayList<String>();
		List<Headers> headers = new CopyOnWriteArrayList<Headers>();
		HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		recorder.createContext("/", exchange -> {
			uris.add(exchange.getRequestURI().toString());
			headers.add(exchange.getRequestHeaders());
			// A 404 with no body is enough, since only the recorded requests matter.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		recorder.start();
		int port = recorder.getAddress().getPort();
		Device device = new Device("00:11:22:aa:bb:cc");
		device.settings("serverAddress=127.0.0.1", "serverHttpPort=" + port);
		device.launch();
		assertTrue(device.runUntil(() -> uris.size() == 1, 10000));
		assertEquals("http://127.0.0.1:" + port, headers.get(0).getFirst("Referer"));
		assertTrue(headers.get(0).getFirst("User-Agent").matches(".*/ds-loader-16\\.1 \\(Android .*; 001122AABBCC\\)"));
		assertNull(headers.get(0).getFirst("Proxy-Authorization"));

		// Nothing is contacted on port 9 directly; the recorder, acting as the proxy, receives the
		// request meant for that port.
		device.settings("serverHttpPort=9", "proxyType=HTTP", "proxyAddress=127.0.0.1", "proxyPort=" + port,
				"proxyAuthenticationEnabled=true", "proxyUsername=kiosk", "proxyPassword=s3cret");
		device.skip(61000);
		assertTrue(device.runUntil(() -> uris.size() == 2, 20000));
		// A proxied request names the absolute target URL, here the loader's lookup for this MAC.
		assertEquals("http://127.0.0.1:9/api/loader/001122AABBCC", uris.get(1));
		// Basic credentials are username:password encoded in Base64, here kiosk:s3cret.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("kiosk:s3cret".getBytes()), headers.get(1).getFirst("Proxy-Authorization"));
		assertNull(headers.get(1).getFirst("Referer"));
	}
}

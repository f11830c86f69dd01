/*
 * Covers three recovery paths. With the wrong public key, the loader rejects the server's reply
 * and shows Offline. Once the key is corrected, a connectivity broadcast makes it contact the
 * server at once and reach Ready. A player jar whose signature header does not verify is reported,
 * and neither the jar nor its .tmp file is left in the player directory.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

	@Test
	public void failedCommsShowOfflineAConnectivityChangeRetriesAtOnceAndABadlySignedPlayerIsNotKept() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		ContentServer server = new ContentServer(0, 0, dir, dir, 2);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		// Key 1 is set while the server's replies verify only with key 0, as the later switch to
		// key 0 shows.
		device.settings("key=" + server.publicKey(1));
		device.launch();
		assertTrue(device.runUntil(() -> "Offline".equals(device.status()), 30000));
		assertTrue(Device.log().contains("Signature incorrect, payload can not be verified."));

		// The next comms would be a comms period away; after a connectivity change it comes at once.
		Device.prefs().edit().putString("key", server.publicKey(0)).commit();
		Device.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()) && server.lastUdpPayload() != null, 10000));

		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		files.createContext("/", exchange -> {
			// A fixed signature that was not made for this content, so verification must fail.
			exchange.getResponseHeaders().add("X-Signature", Base64.getEncoder().encodeToString(new byte[256]));
			// The declared length of 6 matches the body "player".
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("player".getBytes());
			exchange.close();
		});
		files.start();
		server.queue("command", "SET_PLAYER", "url", "http://127.0.0.1:" + files.getAddress().getPort() + "/player.jar");
		assertTrue(device.runUntil(() -> Device.log().contains("Failed to download software package."), 10000));
		assertTrue(Device.log().contains("Failed to verify signature!"));
		File player = new File(Device.context().getDir("player", Context.MODE_PRIVATE), "player.jar");
		// After failed verification, neither the jar nor its temporary download file may remain.
		assertFalse(player.exists());
		assertFalse(new File(player.getPath() + ".tmp").exists());
	}
}

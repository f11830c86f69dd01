/*
 * Checks two ways the loader's configuration changes while it runs. A broadcast to the player
 * broadcast receiver sets the verification key, and a signed SET_SERVER payload moves the loader
 * to a second stub server. Each change is used on the next exchange, without a restart.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconfigureTest {

	@Test
	public void playerBroadcastSetsKeyAndServerPayloadSetsServerEachUsedAtOnce() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		ContentServer server = new ContentServer(0, 0, dir, dir, 2);
		ContentServer next = new ContentServer(0, 0, dir, dir, 2);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.launch();
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()) && server.lastUdpPayload() != null, 20000));

		Intent broadcast = new Intent("net.brinovan.stacks.central.android.PlayerBroadcastReceiver");
		broadcast.putExtra("command", "SET_KEY").putExtra("keyId", "1").putExtra("key", server.publicKey(1));
		Device.context().sendBroadcast(broadcast);
		// The next UDP check-in reporting key id 1 shows that the new key is in use.
		assertTrue(device.runUntil(() -> server.lastUdpPayload().keyId == 1, 5000));
		assertEquals(server.publicKey(1), Device.prefs().getString("key", null));

		// Signed with key 1, which the loader now verifies with.
		server.queue("command", "SET_SERVER", "serverAddress", "127.0.0.1", "serverHttpPort", String.valueOf(next.httpPort()),
				"serverUdpAddress", "127.0.0.1", "serverUdpPort", String.valueOf(next.udpPort()));
		// The second server seeing this MAC shows the loader has switched servers, and the new
		// port is stored as well.
		assertTrue(device.runUntil(() -> next.find("mac", "001122AABBCC") != null, 5000));
		assertEquals(next.httpPort(), Device.prefs().getInt("serverHttpPort", 0));
	}
}

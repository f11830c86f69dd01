/*
 * Queues SET_PLAYER before launch, so the first check-in downloads the signed player jar from the
 * stub server. It then checks that the loader stores the jar, starts it with the loader activity
 * and reports PLAYER_START. The stub Player records everything it is given in Player.received,
 * which the test reads to see server data, pause and resume, new intents and back presses passed
 * on. allowBack decides whether a back press also finishes the activity.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import net.brinovan.stacks.central.android.player.Player;
import net.brinovan.stacks.central.client.loader.Payload;
import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Test
	public void loadsSignedPlayerAndGivesItDataLifecycleIntentsAndBack() throws Exception {
		File files = Files.createTempDirectory("files").toFile();
		Files.write(new File(files, "player.jar").toPath(), "player".getBytes());
		ContentServer server = new ContentServer(0, 0, files, files, 1);
		String url = "http://127.0.0.1:" + server.httpPort() + "/files/player.jar";
		server.queue("command", "SET_PLAYER", "url", url);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.launch();

		assertTrue(device.runUntil(() -> server.find("action", "PLAYER_START") != null, 20000));
		Payload started = server.find("action", "PLAYER_START");
		assertEquals("player.jar", started.get("player"));
		assertTrue(device.runUntil(() -> device.screen().contains("playerInfo: player.jar"), 5000));
		// The first object the player receives is the loader activity itself.
		assertSame(device.loader.get(), Player.received.get(0));
		assertEquals("player.jar", Device.prefs().getString("player", null));
		// SET_PLAYER gave no class, so the default player class is stored.
		assertEquals(LoaderCore.DEFAULT_PLAYER_CLASS, Device.prefs().getString("class", null));
		assertTrue(new File(Device.context().getDir("player", Context.MODE_PRIVATE), "player.jar").isFile());
		assertTrue(Device.log().contains("Signature for " + url + " verified."));

		// The extras of both NOOP and PLAYER_DATA are expected to reach the player as maps.
		server.queue("command", "NOOP", "greeting", "hello");
		server.queue("command", "PLAYER_DATA", "volume", "3");
		assertTrue(device.runUntil(() -> received("greeting", "hello") && received("volume", "3"), 5000));

		// Clearing the list first means the checks below see only calls made after this point.
		Player.received.clear();
		device.loader.pause().resume();
		Intent intent = new Intent("net.example.SHOW");
		device.loader.newIntent(intent);
		assertTrue(Player.received.contains(Collections.singletonMap("loader", "onPause")));
		assertTrue(Player.received.contains(Collections.singletonMap("loader", "onResume")));
		assertTrue(Player.received.contains(intent));

		Device.prefs().edit().putBoolean("allowBack", false).commit();
		device.loader.get().onBackPressed();
		// With allowBack false the press is passed to the player and the activity keeps running.
		assertFalse(device.loader.get().isFinishing());
		assertTrue(Player.received.contains(Collections.singletonMap("loader", "onBackPressed")));
		Device.prefs().edit().putBoolean("allowBack", true).commit();
		device.loader.get().onBackPressed();
		assertTrue(device.loader.get().isFinishing());
	}

	private static boolean received(String key, String value) {
		// The list is locked while it is iterated, because the loader may add to it from its own
		// threads.
		synchronized (Player.received) {
			for (Object given : Player.received) {
				// Only maps are checked; the activity and the intents in the list are skipped.
				if (given instanceof Map && value.equals(((Map<?, ?>) given).get(key))) {
					return true;
				}
			}
		}
		return false;
	}
}

/*
 * Checks how AndroidMacAddressTool reads the Wi-Fi MAC, and what the loader does when it has no
 * usable one. The first test feeds addresses the tool must reject, then one written with dashes
 * that it must accept and store. The second test starts a loader with a rejected MAC whose server
 * is first unreachable and then reachable.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.brinovan.stacks.central.android.player.Player;
import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceMacTest {

	@Test
	public void storesOnlyValidWifiMacsAsTwelveUpperCaseHexDigits() {
		WifiManager wifi = (WifiManager) Device.context().getSystemService(Context.WIFI_SERVICE);
		// Each address here must give null, whether it is malformed (five octets, or a G digit) or
		// well formed.
		for (String invalid : new String[] { "02:11:22:33:44:55", "00:00:00:00:00:00", "52:54:00:12:34:56", "00:90:4c:11:22:33",
				"00:02:b1:00:00:01", "00:11:22:33:44", "00:11:22:33:44:GG" }) {
			new Device(invalid);
			assertNull(invalid, AndroidMacAddressTool.getMac(Device.prefs(), wifi, new AndroidDsLoaderLogger()));
		}
		new Device("0a-1b-2c-3d-4e-5f");
		// Dashes are accepted as separators and lower-case hex is upper-cased before storing.
		assertEquals("0A1B2C3D4E5F", AndroidMacAddressTool.getMac(Device.prefs(), wifi, new AndroidDsLoaderLogger()));
		assertEquals("0A1B2C3D4E5F", Device.prefs().getString("mac", null));
	}

	@Test
	public void withoutAValidMacStoresARandomOneOnlyWhenTheServerDoesNotKnowItThenStartsTheStoredPlayerOffline() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		ContentServer server = new ContentServer(0, 0, dir, dir, 2);
		// Binding port 0 and then closing the socket gives a port with nothing listening, so the
		// first MAC check cannot connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Device device = new Device("02:00:00:00:00:00");
		device.useServer(server, 0);
		device.settings("serverHttpPort=" + closed.getLocalPort(), "key=" + server.publicKey(1));
		Device.prefs().edit().putString("player", "player.jar").commit();
		device.launch();
		// Skipping 61 seconds brings on the next check-in attempt.
		device.skip(61000);
		assertTrue(device.runUntil(() -> Device.log().contains("Failed to check to see if MAC is in use"), 5000));
		// While the server cannot be asked, no random MAC is stored.
		assertNull(Device.prefs().getString("mac", null));

		device.settings("serverHttpPort=" + server.httpPort());
		assertTrue(device.runUntil(() -> Device.prefs().getString("mac", null) != null, 5000));
		String mac = Device.prefs().getString("mac", null);
		// The random MAC keeps the leading 0200 and fills the remaining eight hex digits.
		assertTrue(mac, mac.matches("0200[0-9A-F]{8}"));
		assertTrue(Device.log().contains("/api/screen/" + mac + " to check if MAC in use."));

		// The server's reply is signed with another key than the device's, so the loader is offline.
		assertTrue(device.runUntil(() -> !Player.received.isEmpty(), 30000));
		assertTrue(Device.log().contains("Signature incorrect, payload can not be verified."));
		// With no verified reply, the player named in the preferences is still started.
		assertTrue(device.runUntil(() -> device.screen().contains("playerInfo: player.jar"), 5000));
	}
}

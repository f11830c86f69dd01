/*
 * Runs a simulated device against a stub content server and follows the loader's check-in path. It
 * checks the HTTP start report and its MAC, version and platform, then the status screen and the
 * later UDP check-in. Queued payloads must change settings only when they carry this device's MAC
 * and a newer time. Finally it asks for the log and a screenshot, and checks that both reach the
 * server's output directory and that the log holds the loader's own HTTP debug lines.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.brinovan.stacks.central.client.loader.Payload;
import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommsTest {

	@Test
	public void checksInOverHttpThenUdpAndCarriesOutSignedNewerPayloadsForItsMacOnly() throws Exception {
		File out = Files.createTempDirectory("out").toFile();
		ContentServer server = new ContentServer(0, 0, out, out, 1);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.launch();

		assertTrue(device.runUntil(() -> server.find("action", "LOADER_START") != null, 20000));
		Payload start = server.find("action", "LOADER_START");
		// The colon-separated lower-case MAC given to the device is reported, and stored in the
		// preferences, as twelve upper-case hex digits with no separators.
		assertEquals("001122AABBCC", start.get("mac"));
		assertEquals("16.1", start.get("version"));
		assertEquals("android", start.get("platform"));
		assertEquals("001122AABBCC", Device.prefs().getString("mac", null));
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()), 10000));
		List<String> screen = device.screen();
		// Passing screen.toString() as the message prints the whole screen when the HTTP line is
		// missing, which makes a layout change easy to spot.
		assertTrue(screen.toString(), screen.contains("httpInfoView: 127.0.0.1:" + server.httpPort()));
		assertTrue(screen.contains("udpInfoView: 127.0.0.1:" + server.udpPort()));
		assertTrue(screen.contains("keyInfo: 0"));
		assertTrue(screen.contains("topMacView: 001122AABBCC"));
		assertTrue(screen.contains("versionView: 16.1"));

		// A comms period later the loader checks in over UDP, and the server's signed UDP packets are carried out.
		device.skip(61000);
		// A UDP payload with no action key marks the periodic check-in, as opposed to the
		// LOADER_START report found earlier.
		assertTrue(device.runUntil(() -> server.lastUdpPayload() != null && !server.lastUdpPayload().containsKey("action"), 10000));
		server.queue("commsPeriod", "120000", "resumeDelay", "30000");
		// The payload is applied asynchronously, so resumeDelay is polled; once it reads 30000,
		// commsPeriod from the same payload must already be 120000.
		assertTrue(device.runUntil(() -> Device.prefs().getInt("resumeDelay", 0) == 30000, 5000));
		assertEquals(120000, Device.prefs().getInt("commsPeriod", 0));

		// Both payloads set commsPeriod to 1000, so finding 120000 afterwards proves each was
		// refused: the first for a MAC one digit off, the second for a time of 1, which is not
		// newer than earlier payloads.
		server.queue("commsPeriod", "1000", "mac", "001122AABBCD");
		server.queue("commsPeriod", "1000", "time", "1");
		device.run(2000);
		assertEquals(120000, Device.prefs().getInt("commsPeriod", 0));
		assertTrue(Device.log().contains("MAC address does not match."));
		assertTrue(Device.log().contains("Time has not increased."));

		server.queue("command", "POST_LOG");
		server.queue("command", "POST_SCREENSHOT");
		// The stub server writes posted logs and screenshots into the output directory, with the
		// MAC in the file name.
		File log = new File(out, "log-001122AABBCC.txt");
		File screenshot = new File(out, "screenshot-001122AABBCC.png");
		assertTrue(device.runUntil(() -> log.length() > 0 && screenshot.length() > 0, 10000));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("D/DsLoader: Sending HTTP: "));
	}
}

/*
 * Starts the loader as a dream rather than an activity. It checks that the loader layout is shown,
 * that LOADER_START is reported and Ready is reached with the server's HTTP address on screen, and
 * that stopping the dream ends the management loop.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.brinovan.stacks.central.R;
import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DreamTest {

	@Test
	public void dreamShowsTheLoaderLayoutAndRunsTheLoopUntilDreamingStops() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		ContentServer server = new ContentServer(0, 0, dir, dir, 1);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.startDream();
		// The status view is present as soon as the dream starts, before any server contact.
		assertNotNull(device.window.findViewById(R.id.statusView));
		assertTrue(device.runUntil(() -> server.find("action", "LOADER_START") != null, 20000));
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()), 5000));
		assertEquals("127.0.0.1:" + server.httpPort(), ((TextView) device.window.findViewById(R.id.httpInfoView)).getText().toString());

		device.stopDream();
		assertTrue(device.runUntil(() -> Device.log().contains("management loop stopped."), 10000));
	}
}

package net.brinovan.stacks.central.stubs;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host, not a test: starts the content server stand-in and, on a Robolectric device
 * stand-in, the loader pointed at it, and runs both for a number of seconds, printing the status screen
 * whenever it changes. Properties: loader.seconds, loader.files (files served under /files/), loader.out
 * (where posted logs and screenshots go), loader.httpPort, loader.udpPort, loader.mac (the WiFi MAC) and
 * loader.player (a file in loader.files that the server assigns to the loader in its first reply); with
 * loader.dream=true the loader runs as the daydream instead of the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderHost {

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("loader.seconds", 60);
		ContentServer server = new ContentServer(Integer.getInteger("loader.httpPort", 8080), Integer.getInteger("loader.udpPort", 9091),
				new File(System.getProperty("loader.files", "files")), new File(System.getProperty("loader.out", "target/server-out")), 2);
		Device device = new Device(System.getProperty("loader.mac", "00:1A:2B:3C:4D:5E"));
		device.useServer(server, 0);
		if (System.getProperty("loader.player") != null) {
			server.queue("command", "SET_PLAYER", "url", "http://127.0.0.1:" + server.httpPort() + "/files/" + System.getProperty("loader.player"));
		}
		boolean dream = Boolean.getBoolean("loader.dream");
		if (dream) {
			device.startDream();
		} else {
			device.launch();
		}
		List<String> shown = null;
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			device.run(100);
			List<String> screen = device.screen();
			if (!screen.equals(shown)) {
				Device.print("screen " + screen);
				shown = screen;
			}
		}
		if (dream) {
			device.stopDream();
		} else if (!device.loader.get().isDestroyed()) {
			device.loader.pause().stop().destroy();
		}
		device.run(2000);
		server.stop();
	}
}

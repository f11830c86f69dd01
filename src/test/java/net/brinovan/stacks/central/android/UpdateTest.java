/*
 * Serves update zips and a loader package from stub content servers and checks the UPDATE and
 * SET_LOADER commands. A signed zip has its update.sh run in the cache's update directory, and
 * everything it unpacked is removed afterwards. A zip without update.sh is refused, and a zip
 * served by a second server fails signature checks before anything runs. SET_LOADER saves the
 * package in the files directory and starts a view intent for it.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	@Test
	public void updateRunsItsSignedScriptAndCleansUpThenLoaderUpgradeDownloadsAndStartsTheInstall() throws Exception {
		File files = Files.createTempDirectory("files").toFile();
		// update.sh writes ran.txt in its working directory, so finding that file proves the
		// script ran in the update directory.
		zip(new File(files, "update.zip"), "update.sh", "echo ran > ran.txt\n", "notes.txt", "notes");
		zip(new File(files, "broken.zip"), "notes.txt", "notes");
		Files.write(new File(files, "ds-loader.apk").toPath(), "apk".getBytes());
		ContentServer server = new ContentServer(0, 0, files, files, 1);
		String base = "http://127.0.0.1:" + server.httpPort() + "/files/";
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.launch();
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()) && server.lastUdpPayload() != null, 20000));

		server.queue("command", "UPDATE", "url", base + "update.zip");
		File update = new File(Device.context().getCacheDir(), "update");
		// update.sh is gone once the script has run, and the other unpacked files and the zip must
		// be gone too.
		assertTrue(device.runUntil(() -> new File(update, "ran.txt").exists() && !new File(update, "update.sh").exists(), 10000));
		assertFalse(new File(update, "notes.txt").exists());
		assertFalse(new File(update, "update.zip").exists());
		server.queue("command", "UPDATE", "url", base + "broken.zip");
		assertTrue(device.runUntil(() -> Device.log().contains("Update Failed! Failed to find update.sh in zip."), 10000));
		File otherFiles = Files.createTempDirectory("other").toFile();
		zip(new File(otherFiles, "other.zip"), "update.sh", "echo ran > other.txt\n");
		ContentServer other = new ContentServer(0, 0, otherFiles, otherFiles, 1);
		server.queue("command", "UPDATE", "url", "http://127.0.0.1:" + other.httpPort() + "/files/other.zip");
		assertTrue(device.runUntil(() -> Device.log().contains("Failed to perform update using: Failed to verify signature!"), 10000));
		// other.txt never appears, so the script from the wrongly signed zip did not run.
		assertFalse(new File(update, "other.txt").exists());

		server.queue("command", "SET_LOADER", "url", base + "ds-loader.apk");
		assertTrue(device.runUntil(() -> !device.started.isEmpty(), 15000));
		Intent install = device.started.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The install intent carries the download URL, while the file is also saved locally.
		assertEquals(base + "ds-loader.apk", install.getDataString());
		assertTrue(new File(Device.context().getFilesDir(), "ds-loader.apk").isFile());
		assertTrue(Device.log().contains("Signature for " + base + "ds-loader.apk verified."));
	}

	private static void zip(File file, String... namesAndContents) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		// Names and contents alternate, so i steps by two; an odd count would fail at i + 1.
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes());
		}
		// Closing writes the zip's central directory, and without it the file could not be read
		// back as a zip.
		zip.close();
	}
}

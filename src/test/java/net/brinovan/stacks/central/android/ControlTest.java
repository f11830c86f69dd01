/*
 * Sends control commands from the stub server and checks how each one ends the management loop.
 * STOP and REBOOT leave no restart alarm, while RESTART and STANDBY schedule one. SHOW_ERROR waits
 * until its dialog is dismissed, and CLEAR_DATA leads to empty player and data directories. The
 * loops field counts the loops that have finished. endLoop relaunches the activity when needed,
 * queues a command and then calls awaitEnd, which compares log counts and the device's kill count
 * against loops before raising it.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;

import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	private ContentServer server;
	private Device device;
	/**
	 * Number of loops already ended; while a loop runs, the count of started lines is loops + 1,
	 * and once it ends the stopped lines and kills are too.
	 */
	private int loops;

	@Test
	public void serverCommandsEndTheLoopWithTheirRestartAlarmRebootErrorAndDataClearing() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		server = new ContentServer(0, 0, dir, dir, 1);
		device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		device.launch();
		assertTrue(device.runUntil(() -> "Ready".equals(device.status()) && server.lastUdpPayload() != null, 20000));

		endLoop("command", "STOP");
		assertNull(Device.nextAlarm());
		// STOP destroys the activity and sets no alarm.
		assertTrue(device.loader.get().isDestroyed());

		endLoop("command", "RESTART");
		long alarm = Device.nextAlarm();
		// The RESTART alarm must lie above 3000 and at most 5000 milliseconds ahead.
		assertTrue(String.valueOf(alarm), alarm > 3000 && alarm <= 5000);
		// No launch is called here, so the new loop must come from the restart alarm firing.
		assertTrue(device.runUntil(() -> count("management loop started.") == loops + 1, 10000));

		endLoop("command", "STANDBY", "standbyPeriod", "600000");
		alarm = Device.nextAlarm();
		// A standbyPeriod of 600000 puts the alarm within the ten seconds just below ten minutes.
		assertTrue(String.valueOf(alarm), alarm > 590000 && alarm <= 600000);

		endLoop("command", "REBOOT");
		// REBOOT asks the power manager to reboot exactly once.
		assertEquals(1, shadowOf((PowerManager) Device.context().getSystemService(Context.POWER_SERVICE)).getTimesRebooted());
		assertNull(Device.nextAlarm());

		// The command is queued directly rather than through endLoop, because the loop only ends
		// after the dialog is answered.
		device.launch();
		server.queue("command", "SHOW_ERROR", "title", "Oops", "message", "Disk full");
		assertTrue(device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops", shadowOf(dialog).getTitle());
		assertEquals("Disk full", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitEnd("SHOW_ERROR");
		assertNull(Device.nextAlarm());

		File player = Device.context().getDir("player", Context.MODE_PRIVATE);
		File data = Device.context().getDir("data", Context.MODE_PRIVATE);
		// One-byte files make both directories non-empty, so that their clearing can be seen.
		Files.write(new File(player, "player.jar").toPath(), new byte[1]);
		Files.write(new File(data, "store").toPath(), new byte[1]);
		endLoop("command", "CLEAR_DATA");
		// Right after the loop ends only the flag is set; the files go later, after which the flag
		// reads false.
		assertTrue(Device.prefs().getBoolean("clearData", false));
		assertTrue(device.runUntil(() -> player.list().length == 0 && data.list().length == 0, 10000));
		assertFalse(Device.prefs().getBoolean("clearData", true));
	}

	/** Sends a command to a running loader and waits until its loop has ended. */
	private void endLoop(String... command) throws Exception {
		// A loop that finished the activity needs a fresh launch, while after RESTART the alarm
		// has already started one.
		if (device.loader.get().isFinishing()) {
			device.launch();
		}
		assertTrue(device.runUntil(() -> count("management loop started.") == loops + 1, 5000));
		server.queue(command);
		// command[1] is the command name, because every caller passes "command" as the first key.
		awaitEnd(command[1]);
	}

	/** Waits until the loader's loop has ended and its process was killed. */
	private void awaitEnd(String command) {
		assertTrue(command, device.runUntil(() -> count("management loop stopped.") == loops + 1 && device.kills == loops + 1, 10000));
		// Raising loops aims the next wait at the next loop.
		loops++;
	}

	private static int count(String text) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one equals the match count even
		// when the text ends the log; "a x b x" split on "x" gives three pieces, so two matches.
		return Device.log().split(text, -1).length - 1;
	}
}

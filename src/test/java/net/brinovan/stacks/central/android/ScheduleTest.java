/*
 * Sets a time zone override together with exit times at the current minute and the next one in
 * that zone, plus a reboot time that cannot be parsed. It checks that the loop keeps running
 * through its first seconds, stops after a 61-second skip with the scheduled exit applied, and
 * leaves no alarm.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.brinovan.stacks.central.stubs.ContentServer;
import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Test
	public void exitTimeInTheOverrideZoneEndsTheLoopAfterItsFirstMinuteAndMalformedEntriesAreLogged() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		ContentServer server = new ContentServer(0, 0, dir, dir, 1);
		Device device = new Device("00:11:22:aa:bb:cc");
		device.useServer(server, 0);
		String zone = "Pacific/Kiritimati";
		Calendar now = new GregorianCalendar(TimeZone.getTimeZone(zone));
		// Times are taken from the override zone's clock, so they only match if the loader reads
		// the schedule in that zone.
		String entries = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
		now.add(Calendar.MINUTE, 1);
		// The second entry is one minute later, the minute reached after the 61-second skip below.
		entries += ", " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
		device.settings("timeZoneOverride=" + zone, "rebootTime=noon", "exitTime=" + entries);
		device.launch();
		device.run(3000);
		// Three seconds in, the first entry already matches the current minute, yet the loop must
		// still be running.
		assertFalse(Device.log().contains("management loop stopped."));

		device.skip(61000);
		assertTrue(device.runUntil(() -> Device.log().contains("management loop stopped."), 10000));
		// "noon" is not a valid entry, so it is logged and the run goes on.
		assertTrue(Device.log().contains("Failed to parse rebootTime"));
		assertTrue(Device.log().contains("Applying scheduled exit command: EXIT"));
		assertNull(Device.nextAlarm());
	}
}

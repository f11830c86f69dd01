/*
 * Opens the settings activity and checks that it titles the mac preference with the stored MAC and
 * writes default values. It also checks that the HTTP port is stored as an int and stays 80 for
 * empty text. Finally, pausing must set a 60-second restart alarm only while autoStart is on.
 */
package net.brinovan.stacks.central.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.EditTextPreference;

import net.brinovan.stacks.central.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void showsMacTakesDefaultsKeepsPortOnTextThatIsNoNumberAndSetsRestartAlarmOnlyWithAutoStart() {
		Device.prefs().edit().putString("mac", "001122AABBCC").commit();
		ActivityController<LoaderSettingsActivity> screen = Robolectric.buildActivity(LoaderSettingsActivity.class).setup();
		assertEquals("001122AABBCC", screen.get().findPreference("mac").getTitle());
		assertEquals("stacks.example", Device.prefs().getString("serverAddress", null));
		assertEquals(9091, Device.prefs().getInt("serverUdpPort", 0));
		assertEquals("None", Device.prefs().getString("proxyType", null));

		EditTextPreference port = (EditTextPreference) screen.get().findPreference("serverHttpPort");
		port.setText("");
		// Empty text is not a number, so the stored int stays at 80.
		assertEquals(80, Device.prefs().getInt("serverHttpPort", 0));
		port.setText("8080");
		assertEquals(8080, Device.prefs().getInt("serverHttpPort", 0));

		screen.pause();
		// autoStart was never set here, so its default lets the pause schedule the alarm.
		assertEquals(Long.valueOf(60000), Device.nextAlarm());
		Device.prefs().edit().putBoolean("autoStart", false).commit();
		screen.resume().pause();
		assertNull(Device.nextAlarm());
	}
}

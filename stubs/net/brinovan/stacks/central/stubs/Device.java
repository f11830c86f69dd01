package net.brinovan.stacks.central.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.brinovan.stacks.central.R;
import net.brinovan.stacks.central.android.LoaderActivity;
import net.brinovan.stacks.central.android.LoaderDreamService;
import net.brinovan.stacks.central.android.LoaderSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for the device that hosts the loader, on Robolectric: settings entered in the settings screen,
 * a WiFi MAC, a screen-off timeout, a main looper and clock that move with real time, alarms that fall due
 * and relaunch the loader, and finished activities taken down (the loader's too when its process is killed),
 * as Android would do them.
 */
public class Device {

	private static final int[] SCREEN = { R.id.topMacView, R.id.hardwareInfo, R.id.screenResolutionInfo, R.id.keyInfo,
			R.id.httpInfoView, R.id.udpInfoView, R.id.proxyInfoView, R.id.versionView, R.id.lastCommsView,
			R.id.statusView, R.id.playerInfo };

	public ActivityController<LoaderActivity> loader;
	public Window window;
	public LoaderDreamService dream;
	/** Activities other than the loader that were started, in order. */
	public final List<Intent> started = new ArrayList<Intent>();
	/** How many times the loader's process was killed. */
	public int kills;
	private long realTime;

	/** A device that has been up a while, with the given WiFi MAC (or none). */
	public Device(String wifiMac) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// WifiInfo reports the MAC given here. Android 6 and later report 02:00:00:00:00:00 to
		// apps without a system permission.
		shadowOf(info).setMacAddress(wifiMac);
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		realTime = System.currentTimeMillis();
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Enters "key=value" settings in the settings screen as a user would. */
	public void settings(String... settings) {
		ActivityController<LoaderSettingsActivity> screen = Robolectric.buildActivity(LoaderSettingsActivity.class).setup();
		for (String setting : settings) {
			int equals = setting.indexOf('=');
			Preference preference = screen.get().findPreference(setting.substring(0, equals));
			String value = setting.substring(equals + 1);
			if (preference instanceof EditTextPreference) {
				((EditTextPreference) preference).setText(value);
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(value));
			}
		}
		screen.pause().stop().destroy();
	}

	/** Points the settings at a content server on this machine. */
	public void useServer(ContentServer server, int keyId) {
		settings("serverAddress=127.0.0.1", "serverHttpPort=" + server.httpPort(), "customServerUdp=true",
				"serverUdpAddress=127.0.0.1", "serverUdpPort=" + server.udpPort(), "keyId=" + keyId, "key=" + server.publicKey(keyId));
	}

	/** Launches the loader as the launcher, or an alarm, does: a new activity, or a new intent to a running one. */
	public void launch(Intent intent) {
		if (loader != null && !loader.get().isFinishing() && !loader.get().isDestroyed()) {
			loader.newIntent(intent);
		} else {
			loader = Robolectric.buildActivity(LoaderActivity.class, intent).setup();
			window = loader.get().getWindow();
		}
	}

	public void launch() {
		launch(new Intent(context(), LoaderActivity.class));
	}

	/**
	 * Starts the loader's daydream as the system does: the dream manager (a proxy here) is asked to start the
	 * DreamActivity, whose window the dream then uses.
	 */
	public void startDream() throws Exception {
		dream = Robolectric.buildService(LoaderDreamService.class).create().get();
		final Intent[] activity = new Intent[1];
		Class<?> manager = Class.forName("android.service.dreams.IDreamManager");
		Object proxy = Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[] { manager }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("startDreamActivity")) {
					activity[0] = (Intent) args[0];
				}
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		Field field = DreamService.class.getDeclaredField("mDreamManager");
		field.setAccessible(true);
		field.set(dream, proxy);
		Method attach = DreamService.class.getDeclaredMethod("attach", IBinder.class, boolean.class, boolean.class, IRemoteCallback.class);
		attach.setAccessible(true);
		attach.invoke(dream, new Binder(), false, false, new IRemoteCallback.Stub() {
			public void sendResult(Bundle data) {
			}
		});
		Robolectric.buildActivity(DreamActivity.class, activity[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		window = dream.getWindow();
	}

	/** Ends the daydream as the system does when it wakes up. */
	public void stopDream() throws Exception {
		Method detach = DreamService.class.getDeclaredMethod("detach");
		detach.setAccessible(true);
		detach.invoke(dream);
	}

	/** Moves the clock on at once by the given milliseconds, running what falls due. */
	public void skip(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper with the clock moving in real time, for the given milliseconds. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs the device until the condition holds; false if it does not within the given milliseconds. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	private void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - realTime));
		realTime = now;
		boolean killed = ShadowProcess.wasKilled(Process.myPid());
		ShadowProcess.clearKilledProcesses();
		if (killed) {
			kills++;
		}
		// Only the loader activity is taken down when its process is killed. Static fields and all
		// other objects live on, unlike Android, where the whole process and its memory go.
		if (loader != null && (killed || loader.get().isFinishing()) && !loader.get().isDestroyed()) {
			print(killed ? "process killed: loader activity taken down" : "loader activity finished");
			loader.pause().stop().destroy();
		}
		Long alarm = nextAlarm();
		if (alarm != null && alarm <= 0) {
			print("alarm falls due");
			ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
			// At most one alarm fires per step, even when several are due, whereas Android fires
			// every alarm that has fallen due.
			alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		}
		for (Intent intent = shadowOf(context()).getNextStartedActivity(); intent != null; intent = shadowOf(context()).getNextStartedActivity()) {
			ComponentName component = intent.getComponent();
			if (component != null && component.getClassName().equals(LoaderActivity.class.getName())) {
				print("launching the loader");
				launch(intent);
			} else {
				print("activity started: " + intent);
				started.add(intent);
			}
		}
	}

	/** The status screen's text lines. */
	public List<String> screen() {
		List<String> lines = new ArrayList<String>();
		if (window != null) {
			for (int id : SCREEN) {
				View view = window.findViewById(id);
				if (view != null) {
					lines.add(view.getResources().getResourceEntryName(id) + ": " + ((TextView) view).getText());
				}
			}
		}
		return lines;
	}

	/** Milliseconds until the next alarm falls due, or null if none is set; alarms whose intent was cancelled are dropped, as the system drops them. */
	public static Long nextAlarm() {
		AlarmManager manager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isCanceled()) {
				manager.cancel(alarm.operation);
			} else {
				return alarm.triggerAtTime - SystemClock.elapsedRealtime();
			}
		}
		return null;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/** What the loader has logged so far (the file Robolectric writes the log to). */
	public static String log() {
		try {
			return new String(Files.readAllBytes(Paths.get(System.getProperty("robolectric.logging"))), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String status() {
		return window == null ? null : ((TextView) window.findViewById(R.id.statusView)).getText().toString();
	}

	static void print(String message) {
		System.out.println("[device] " + message);
	}
}

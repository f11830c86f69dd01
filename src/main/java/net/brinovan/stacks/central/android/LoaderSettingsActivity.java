/*
 * Shows the loader's settings screen and keeps its stored settings complete. initDefaultSettings
 * fills in every missing setting, and the first time it runs it takes the defaults from a bundled
 * properties resource; the screen calls it before inflating its preference layout. While the
 * screen is in front, the loader's exit command is set to preserve the process. When the screen is
 * left, a restart of LoaderActivity is scheduled through two alarms if autoStart is on; otherwise
 * any pending restart is cancelled. Both PendingIntents are cached in static fields shared by
 * scheduleRestart and cancelRestart.
 */
package net.brinovan.stacks.central.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

import net.brinovan.stacks.central.R;

@SuppressLint("InlinedApi")
public class LoaderSettingsActivity extends PreferenceActivity {

  /**
   * Distinct request codes keep the two restart PendingIntents apart. With one shared code,
   * FLAG_UPDATE_CURRENT would return the same intent and the second alarm would replace the first.
   */
  private static final int PENDING_RESTART_ID = 32142;
  private static final int FAILSAFE_PENDING_RESTART_ID = 32143;

  /**
   * The default* fields start with built-in values. They are overwritten from the properties
   * resource only on a run where defaultSettingsApplied is still false.
   */
  private static String defaultServerAddress = "stacks.example";

  private static int defaultServerHttpPort = 80;
  public static final int DEFAULT_UDP_PORT = 9091;
  private static boolean defaultServerUdpEnabled = true;
  private static String defaultServerUdpAddress = defaultServerAddress;
  private static int defaultServerUdpPort = DEFAULT_UDP_PORT;

  private static int defaultKeyId = 0;
  private static String defaultKey = "-----BEGIN PUBLIC KEY-----MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvtLKfBSsY8uKj6VnNTDghat0wcsf2ib2uxGfMiy2GVp+yot3t8ZuwC2dxboXPyip2pl4N2GnO+SjP8Mdrk1qryCrzJhvWq5MOWUPHJ56ZliLQqPpV9aU+Fa5666e1fxE9oKZeB911lzgEWfsPGEhRudBUZc1K+oDAmQlG6XbwLr1Ob4pmksNneqD1CFPhO+FBTuLHnf27Eh8IjkE4ka371rGPTK38SZGQAxISTGB5LRVpzNjyMFcJxbMRgvWToj2ft8ZrroXdVj/lMBtpYRgwRtlbNhOIJdd8/9hqXU0t9Q93FGBx1tyFGQkSXkYZWhl0tcvhmu1Dh64OOY4mTFQfQIDAQAB-----END PUBLIC KEY-----";
  private static boolean defaultCustomServerUdp;

  private static String defaultProxyType = "None";
  private static String defaultProxyAddress = "192.168.0.1";
  private static int defaultProxyPort = 8080;
  private static boolean defaultProxyAuthenticationEnabled = false;
  private static String defaultProxyUsername = null;
  private static String defaultProxyPassword = null;
  private static boolean defaultAutoStart = true;

  private static PendingIntent pendingRestartIntent;
  private static PendingIntent failSafePendingRestartIntent;

  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fills in any missing settings before the layout is inflated from them.
    SharedPreferences preferences = initDefaultSettings(this);

    addPreferencesFromResource(R.xml.settings);

    EditTextPreference mac = (EditTextPreference) findPreference("mac");

    if (mac != null) {
      // The MAC setting's title shows the stored address, or "Unknown" if none has been stored
      // yet.
      mac.setTitle(preferences.getString("mac", "Unknown"));
    }
  }

  /** Loads the defaults from the 'defaults.properties' resource on first run and stores a default for every setting
   * that is not yet set. */
  public static SharedPreferences initDefaultSettings(Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // The resource is read only while this flag is false. The flag is set below on every call, so
    // later calls, in this or a later process, use the built-in defaults for any key that is still
    // missing.
    if (!preferences.getBoolean("defaultSettingsApplied", false)) {
      try {
        Log.d("LoaderSettingsActivity", "Loading default settings from default.properties");
        Properties globalProperties = new Properties();
        // Resolved relative to this class's package. If the resource is missing or a value does
        // not parse as a number, the catch below turns the failure into a RuntimeException without
        // its cause.
        InputStream defaults = LoaderSettingsActivity.class.getResourceAsStream("defaults.properties");
        try {
          globalProperties.load(defaults);
        } finally {
          defaults.close();
        }

        defaultAutoStart = Boolean.parseBoolean(globalProperties.getProperty("autoStart", String.valueOf(defaultAutoStart)));

        defaultServerAddress = globalProperties.getProperty("serverAddress", defaultServerAddress);
        defaultServerHttpPort = Integer.parseInt(globalProperties.getProperty("serverHttpPort", String.valueOf(defaultServerHttpPort)));
        defaultServerUdpEnabled = Boolean.parseBoolean(globalProperties.getProperty("serverUdpEnabled", String.valueOf(defaultServerUdpEnabled)));
        defaultServerUdpAddress = globalProperties.getProperty("serverUdpAddress", defaultServerUdpAddress);
        defaultServerUdpPort = Integer.parseInt(globalProperties.getProperty("serverUdpPort", String.valueOf(defaultServerUdpPort)));

        // Marks UDP as custom when its address differs from the server address or its port is not
        // 9091. For example, the same address with port 9092 gives true.
        defaultCustomServerUdp = (!defaultServerAddress.equals(defaultServerUdpAddress) || defaultServerUdpPort != DEFAULT_UDP_PORT);

        defaultKeyId = Integer.parseInt(globalProperties.getProperty("keyId", String.valueOf(defaultKeyId)));
        defaultKey = globalProperties.getProperty("key", defaultKey);

        defaultProxyType = globalProperties.getProperty("proxyType", defaultProxyType);
        defaultProxyAddress = globalProperties.getProperty("proxyAddress", defaultProxyAddress);
        defaultProxyPort = Integer.parseInt(globalProperties.getProperty("proxyPort", String.valueOf(defaultProxyPort)));
        defaultProxyAuthenticationEnabled = Boolean.parseBoolean(globalProperties.getProperty("proxyAuthenticationEnabled", String.valueOf(defaultProxyAuthenticationEnabled)));
        defaultProxyUsername = globalProperties.getProperty("proxyUsername", defaultProxyUsername);
        defaultProxyPassword = globalProperties.getProperty("proxyPassword", defaultProxyPassword);
      } catch (Exception e) {
        throw new RuntimeException("Failed to load default properties");
      }
    }

    // Only missing keys are written, so values the user has already set are never overwritten.
    SharedPreferences.Editor editor = preferences.edit();
    if (!preferences.contains("autoStart"))
      editor.putBoolean("autoStart", defaultAutoStart);
    if (!preferences.contains("serverAddress"))
      editor.putString("serverAddress", defaultServerAddress);
    if (!preferences.contains("serverHttpPort"))
      editor.putInt("serverHttpPort", defaultServerHttpPort);
    if (!preferences.contains("serverUdpEnabled"))
      editor.putBoolean("serverUdpEnabled", defaultServerUdpEnabled);
    if (!preferences.contains("customServerUdp"))
      editor.putBoolean("customServerUdp", defaultCustomServerUdp);
    if (!preferences.contains("serverUdpAddress"))
      editor.putString("serverUdpAddress", defaultServerUdpAddress);
    if (!preferences.contains("serverUdpPort"))
      editor.putInt("serverUdpPort", defaultServerUdpPort);
    if (!preferences.contains("proxyType"))
      editor.putString("proxyType", defaultProxyType);
    if (!preferences.contains("proxyAddress"))
      editor.putString("proxyAddress", defaultProxyAddress);
    if (!preferences.contains("proxyPort"))
      editor.putInt("proxyPort", defaultProxyPort);
    if (!preferences.contains("proxyAuthenticationEnabled"))
      editor.putBoolean("proxyAuthenticationEnabled", defaultProxyAuthenticationEnabled);
    if (!preferences.contains("proxyUsername"))
      editor.putString("proxyUsername", defaultProxyUsername);
    if (!preferences.contains("proxyPassword"))
      editor.putString("proxyPassword", defaultProxyPassword);
    if (!preferences.contains("keyId"))
      editor.putInt("keyId", defaultKeyId);
    if (!preferences.contains("key"))
      editor.putString("key", defaultKey);
    // Unlike the other settings, allowBack is forced to true on every call.
    editor.putBoolean("allowBack", true);
    editor.putBoolean("defaultSettingsApplied", true);
    editor.commit();
    return preferences;
  }

  @Override
  public void onResume() {
    // The field is static on LoaderCore, so this value applies to every loader core in the
    // process.
    LoaderCore.exitCommand = LoaderCore.ExitCommand.PRESERVE_PROCESS;
    super.onResume();
  }

  @SuppressLint("CommitPrefEdits")
  @Override
  public void onPause() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Leaving the screen with autoStart on (true if unset) arranges a relaunch in 60 s, with the
    // fail-safe at 120 s. With autoStart off, any pending relaunch is cancelled.
    if (preferences.getBoolean("autoStart", true)) {
      scheduleRestart(this, 60 * 1000);
    }
    else {
      cancelRestart(this);
    }
    super.onPause();
  }

  public static void scheduleRestart(Context context, long delay) {
    // Uses the elapsed-realtime clock with WAKEUP, so the alarms fire even while the device sleeps
    // and ignore wall-clock changes. For example, a delay of 60000 places the alarms 60 s and 120
    // s from now.
    long nextTrigger = SystemClock.elapsedRealtime() + delay;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
    // AlarmManager.set replaces any alarm already set for the same PendingIntent, so repeated
    // calls push the restart later rather than stacking alarms.
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTrigger, getPendingRestart(context));
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTrigger + 60 * 1000, getFailSafePendingRestart(context));
  }

  public static void cancelRestart(Context context) {
    // Fetching creates the intent if none is cached, so cancel always has a target. The fields are
    // then cleared so the next schedule builds fresh intents.
    getPendingRestart(context).cancel();
    pendingRestartIntent = null;
    Log.d("LoaderSettingsActivity", "Cancelled pending restart intent");
    getFailSafePendingRestart(context).cancel();
    failSafePendingRestartIntent = null;
    Log.d("LoaderSettingsActivity", "Cancelled failsafe pending restart intent");
  }

  /**
   * Lazily caches the PendingIntent in a static field; FLAG_UPDATE_CURRENT reuses the system's
   * matching intent for this request code.
   */
  private static PendingIntent getPendingRestart(Context context) {
    if (pendingRestartIntent == null) {
      pendingRestartIntent = PendingIntent.getActivity(context, PENDING_RESTART_ID, new Intent(context, LoaderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingRestartIntent;
  }

  /**
   * Same caching as getPendingRestart, under the fail-safe request code.
   */
  private static PendingIntent getFailSafePendingRestart(Context context) {
    if (failSafePendingRestartIntent == null) {
      failSafePendingRestartIntent = PendingIntent.getActivity(context, FAILSAFE_PENDING_RESTART_ID, new Intent(context, LoaderActivity.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return failSafePendingRestartIntent;
  }
}

/*
 * Finds a stable hardware MAC address for the device and asks the server whether that address is
 * already registered. getMac returns the address cached under the "mac" preference; failing that,
 * it tries several sources in turn. Each source goes through formatMac, which reduces it to twelve
 * uppercase hex digits or turns a bad or blocked value into null, and the first non-null result is
 * cached for later calls. isMacInUse queries the server's screen endpoint for such an address,
 * using the loader's connection and logger.
 */
package net.brinovan.stacks.central.android;

import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.brinovan.stacks.central.client.loader.MacAddressTool;

public class AndroidMacAddressTool {
  
  /**
   * Returns false only when the server answers 404 for /api/screen/<mac>. Any other status, and
   * any exception such as a bad host or no network, counts as in use, so a failed check never
   * reports the address as free.
   */
  public static boolean isMacInUse(LoaderCore loader, String macAddress) {
    HttpURLConnection connection = null;
    try {
      String host = loader.getServerHttpAddress();
      int port = loader.getServerHttpPort();
      String file = "/api/screen/" + macAddress;
      URL url = new URL("http", host, port, file);
      loader.getLoaderLogger().i("Connecting to " + url.toExternalForm() + " to check if MAC in use.");
      connection = (HttpURLConnection) loader.openConnection(url);
      if (connection.getResponseCode() == 404)
        return false;
    } catch (Exception e) {
      loader.getLoaderLogger().e("Failed to check to see if MAC is in use", e);
      return true;
    } finally {
      // Runs on every path. If the connection was never opened, disconnect throws and the empty
      // catch swallows it.
      try {
        connection.disconnect();
      } catch (Exception e) {
      }
    }
    return true;
  }

  /** Obtains and stores MAC address */
  public static String getMac(SharedPreferences preferences, WifiManager wifiManager, AndroidDsLoaderLogger androidDsLoaderLogger) {
    // A cached value wins, so once stored the address stays fixed even if the hardware sources
    // later report another.
    String macAddress = preferences.getString("mac", null);
    if (macAddress != null)
      return macAddress;

    // Try to read ethernet MAC for CE series
    if (macAddress == null && isCESeries()) {
      try {
        macAddress = formatMac(MacAddressTool.getMacAddress("eth0", androidDsLoaderLogger), androidDsLoaderLogger);
      } catch (Throwable e) {
        androidDsLoaderLogger.e("Failed to read hardware MAC address from eth0", e);
      }
    }
    // Attempt to extract MAC using Android API
    if (macAddress == null) {
      try {
        macAddress = formatMac(wifiManager.getConnectionInfo().getMacAddress(), androidDsLoaderLogger);
      } catch (Throwable e) {
        androidDsLoaderLogger.e("Failed to read hardware MAC address from wlan0", e);
      }
    }
    // Then try to read hardware MAC from wlan0.
    if (macAddress == null) {
      try {
        macAddress = formatMac(MacAddressTool.getMacAddress("wlan0", androidDsLoaderLogger), androidDsLoaderLogger);
      } catch (Throwable e) {
        androidDsLoaderLogger.e("Failed to read hardware MAC address from wlan0", e);
      }
    }
    // Then try to read hardware MAC from eth0.
    if (macAddress == null) {
      try {
        macAddress = formatMac(MacAddressTool.getMacAddress("eth0", androidDsLoaderLogger), androidDsLoaderLogger);
      } catch (Throwable e) {
        androidDsLoaderLogger.e("Failed to read hardware MAC address from eth0", e);
      }
    }
    // Finally try to read hardware MAC from active connection.
    if (macAddress == null) {
      try {
        macAddress = formatMac(MacAddressTool.getMacAddressOfActiveConnection(androidDsLoaderLogger), androidDsLoaderLogger);
      } catch (Throwable e) {
        androidDsLoaderLogger.e("Failed to read hardware MAC address from active connection", e);
      }
    }
    // Only a valid address is stored. When every source fails, null is returned and the next call
    // searches again.
    if (macAddress != null)
      preferences.edit().putString("mac", macAddress).commit();
    return macAddress;
  }

  /**
   * Strips separators and uppercases, then rejects anything that is not a usable address. For
   * example "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF", while "02:00:00:00:00:00" becomes
   * "020000000000" and is rejected for its 02 prefix.
   */
  private static String formatMac(String macAddress, AndroidDsLoaderLogger logger) {
    if (macAddress == null)
      return null;
    if (macAddress.contains(":"))
      macAddress = macAddress.replace(":", "");
    if (macAddress.contains("-"))
      macAddress = macAddress.replace("-", "");
    macAddress = macAddress.toUpperCase(Locale.ENGLISH);
    // Length is checked after the separators are removed, so it counts hex digits; "AABBCCDDEE",
    // with ten digits, is rejected here.
    if (macAddress.length() != 12) {
      logger.e("Invalid MAC address (not 12 bytes): " + macAddress);
      return null;
    }
    for (char c : macAddress.toCharArray()) {
      if (c >= '0' && c <= '9')
        continue;
      if (c >= 'A' && c <= 'F')
        continue;
      logger.e("Invalid MAC address (non hex character): " + macAddress);
      return null;
    }
    if (macAddress.startsWith("02")) {
      logger.e("Invalid MAC address (02 prefix): " + macAddress);
      return null;
    }
    if (macAddress.equals("000000000000")) {
      logger.e("Invalid MAC address: " + macAddress);
      return null;
    }
    // Commonly duplicated MAC address.
    if (macAddress.equals("525400123456")) {
      logger.e("Invalid MAC address (blocked due to common duplicate): " + macAddress);
      return null;
    }
    // MAC address reported by buggy firmware.
    if (macAddress.equals("00904C112233")) {
      logger.e("Invalid MAC address (blocked due to buggy firmware): " + macAddress);
      return null;
    }
    // MAC address reported by buggy firmware.
    if (macAddress.equals("0002B1000001")) {
      logger.e("Invalid MAC address (blocked due to buggy firmware): " + macAddress);
      return null;
    }
    return macAddress;
  }
  
  /**
   * Delegates to MacAddressTool; the result does not pass through formatMac.
   */
  public static String generateRandomMacAddress() {
    return MacAddressTool.generateRandomMacAddress();
  }
  
  public static boolean isCESeries() {
    return Build.MODEL.equals("CE440") || Build.MODEL.equals("CE420") || Build.MODEL.equals("CE220");
  }
}

/*
 * Sends loader log messages to Android's Log under the single tag "DsLoader", with one method per
 * level and Throwable variants for errors and warnings.
 */
package net.brinovan.stacks.central.android;

import android.util.Log;

import net.brinovan.stacks.central.client.loader.DsLoaderLogger;

public class AndroidDsLoaderLogger implements DsLoaderLogger {
  
  private static final String TAG = "DsLoader";
  
  public void d(String msg) {
    Log.d(TAG, msg);
  }

  public void e(String msg) {
    Log.e(TAG, msg);
  }
  
  public void e(String msg, Throwable t) {
    Log.e(TAG, msg, t);
  }

  public void i(String msg) {
    Log.i(TAG, msg);
  }

  public void w(String msg) {
    Log.w(TAG, msg);
  }
  
  public void w(String msg, Throwable t) {
    Log.w(TAG, msg, t);
  }
}

/*
 * Hosts the loader as a normal activity by forwarding each lifecycle callback, new intents,
 * configuration changes and back presses to a LoaderCore. The core runs after the framework's own
 * setup in onCreate, onStart and onResume, and before the framework's teardown in onPause, onStop
 * and onDestroy.
 */
package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class LoaderActivity extends Activity implements SupportsGetWindow, SupportsFinish {
  
  /**
   * Static, so every instance of this activity in the process shares one core; each onCreate
   * points that core at the current instance.
   */
  private static final LoaderCore core = new LoaderCore();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    core.setContext(this);
    core.onCreate();
  }
  
  @Override
  public void onStart() {
    Log.i("LoaderActivity", "onStart");
    super.onStart();
    core.onStart();
  }
  
  @Override
  public void onStop() {
    Log.i("LoaderActivity", "onStop");
    core.onStop();
    super.onStop();
  }
  
  @Override
  public void onPause() {
    Log.i("LoaderActivity", "onPause");
    core.onPause();
    super.onPause();
  }
  
  @Override
  public void onResume() {
    Log.i("LoaderActivity", "onResume");
    super.onResume();
    core.onResume();
  }
  
  @Override
  public void onDestroy() {
    Log.i("LoaderActivity", "onDestroy");
    core.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.i("LoaderActivity", "onNewIntent");
    core.onNewIntent(intent);
  }
  
  @TargetApi(5)
  @Override
  public void onBackPressed() {
    Log.i("LoaderActivity", "onBackPressed");
    // When the core reports the back press as handled, the default back behaviour is skipped.
    if (core.back())
      Log.i("LoaderActivity", "Back handled by player");
    else
      super.onBackPressed();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Log.i("LoaderActivity", "onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
    core.onConfigurationChanged(newConfig);
  }
}

/*
 * Runs a LoaderCore as a full-screen, non-interactive screen saver. It packs the activity
 * lifecycle into two callbacks: create, start and resume when dreaming starts, then pause, stop
 * and destroy when it stops.
 */
package net.brinovan.stacks.central.android;

import android.annotation.TargetApi;
import android.service.dreams.DreamService;

@TargetApi(17)
public class LoaderDreamService extends DreamService implements SupportsGetWindow, SupportsFinish {
  
  private static final LoaderCore core = new LoaderCore();
  
  @Override
  public void onDreamingStarted() {
    super.onDreamingStarted();
    setInteractive(false);
    setFullscreen(true);
    core.setContext(this);
    core.onCreate();
    core.onStart();
    core.onResume();
  }

  @Override
  public void onDreamingStopped() {
    super.onDreamingStopped();
    core.onPause();
    core.onStop();
    core.onDestroy();
  }
}

/*
 * Fetches a player package from a URL into the app's private "player" directory and instantiates a
 * named class from it with a DexClassLoader. The file is cached under the last segment of the URL,
 * so an existing file is reused without downloading. A file that fails to produce a player is
 * deleted, so the next call downloads it again. Progress and failures are reported through the
 * loader's updateStatus, and the synchronized entry point keeps two calls from working on the same
 * file at once.
 */
package net.brinovan.stacks.central.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.net.URL;

import net.brinovan.stacks.central.client.loader.DownloadMonitor;

public class PlayerLoader {
  
  private final static String TAG = "PlayerLoader";
  
  private Context context;
  
  private LoaderCore loader;

  public PlayerLoader(Context context, LoaderCore loader) {
    this.context = context;
    this.loader = loader;
  }

  /** Downloads the package from the server if needed and instantiates the player. */
  public synchronized ReflectedDsPlayer loadPlayer(String sourcefile, String playerClassName) {
    // If URL is not specified, bail out.
    if (sourcefile == null)
      return null;
    // The local file name is taken from the last segment of the URL.
    File path = context.getDir("player", Context.MODE_PRIVATE);
    String filename = getFilename(sourcefile);
    File file = new File(path, filename);
    // Download the file, if it's not already existing.
    if (!file.exists()) {
      try {
        DownloadMonitor loaderDownloadMonitor = new DownloadMonitor() {
          int contentLength = -1;
          
          long updateTime;
          
          @Override
          public void setPosition(int position) {
            long time = System.currentTimeMillis();
            // Status is updated at most once a second. Because updateTime starts at 0, the first
            // position is always reported.
            if (time > updateTime + 1000) {
              String status;
              if (contentLength > 0) {
                // Multiplying as a long keeps large sizes from overflowing int; for example,
                // 512000 of 1024000 bytes shows 50%.
                status = "Downloading... " + position * 100L / contentLength;
                status += "%";
              } else {
                status = "Downloading... " + position + " bytes";
              }
              loader.updateStatus(status);
              updateTime = time;
            }
          }
          
          @Override
          public void setContentLength(int contentLength) {
            this.contentLength = contentLength;
          }
        };
        // A failed download is only logged. Loading is still tried, and it fails if no usable file
        // exists.
        loader.getLoaderComms().download(new URL(sourcefile), file, loader.getKeyId(), loader.getKey(), loaderDownloadMonitor);
      } catch (Exception e) {
        Log.e(TAG, "Failed to download software package.", e);
      }
    }
    ReflectedDsPlayer player = null;
    try {
      loader.updateStatus("Loading...");
      player = loadPlayer(file, playerClassName);
    } catch (Exception e) {
      Log.e(TAG, "Loading failed!", e);
      loader.updateStatus("Loading failed!");
      try {        
        // Keeps the failure message on screen for 10 seconds, blocking the calling thread.
        Thread.sleep(1000 * 10);
      } catch (InterruptedException e1) {
      }
    }
    if (player == null) {
      // Loading failed, delete the file, so it is re-downloaded next time.
      file.delete();
    }
    return player;
  }

  /** Instantiates player class from the specified DEX file. */
  @SuppressLint("NewApi")
  private ReflectedDsPlayer loadPlayer(File file, String playerClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InterruptedException {
    Log.i("Loader", "Loading " + file + " - " + playerClassName);
    File outDir = context.getDir("outdex", Context.MODE_PRIVATE);
    // Optimized output goes to the private "outdex" directory, and the app's class loader is the
    // parent.
    DexClassLoader cl = new DexClassLoader(file.getAbsolutePath(), outDir.getAbsolutePath(), null,
        context.getClassLoader());
    Class<?> clazz = cl.loadClass(playerClassName);
    // Needs an accessible no-argument constructor; the class and the new instance are both passed
    // to ReflectedDsPlayer.
    Object instance = clazz.newInstance();
    return new ReflectedDsPlayer(clazz, instance);
  }

  private String getFilename(String sourcefile) {
    if (sourcefile.contains("/"))
      sourcefile = sourcefile.substring(sourcefile.lastIndexOf('/') + 1, sourcefile.length());
    return sourcefile;
  }
}

/*
 * Turns a received broadcast's extras into a Payload, reading each extra as a String under its own
 * key. It then hands the Payload, with the LoaderCore bound at construction, to
 * LoaderPayloadTool.process.
 */
package net.brinovan.stacks.central.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.brinovan.stacks.central.client.loader.LoaderPayloadTool;
import net.brinovan.stacks.central.client.loader.Payload;

public class PlayerBroadcastReceiver extends BroadcastReceiver {
  
  private LoaderCore loader;

  public PlayerBroadcastReceiver(LoaderCore loader) {
    this.loader = loader;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    Payload payload = new Payload();
    for (String key : extras.keySet()) {
      payload.put(key, extras.getString(key));
    }
    LoaderPayloadTool.process(payload, loader);
  }
}

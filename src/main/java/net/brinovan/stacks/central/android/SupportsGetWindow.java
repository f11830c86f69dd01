package net.brinovan.stacks.central.android;

import android.view.Window;

/**
 * Exposes only the Window, so callers can adjust it without holding the whole Activity.
 */
public interface SupportsGetWindow {
    Window getWindow();
}

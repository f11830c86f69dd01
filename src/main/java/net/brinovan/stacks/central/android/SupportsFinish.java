package net.brinovan.stacks.central.android;

/**
 * Lets code close a screen through this one method without depending on a concrete Activity.
 */
public interface SupportsFinish {
    void finish();
}

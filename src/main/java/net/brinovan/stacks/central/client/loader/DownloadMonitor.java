/*
 * Receives download progress as a total content length and a current position, both ints.
 */
package net.brinovan.stacks.central.client.loader;

public interface DownloadMonitor {
	public void setContentLength(int maxProgress);
	public void setPosition(int progress);
}

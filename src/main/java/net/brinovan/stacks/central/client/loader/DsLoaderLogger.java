/*
 * Four log levels from least to most severe; warning and error can also record a Throwable.
 */
package net.brinovan.stacks.central.client.loader;

/**
 * Common interface for loader logging.
 */
public interface DsLoaderLogger {
	public void d(String msg);
	public void i(String msg);
	public void w(String msg);
	public void w(String msg, Throwable t);
	public void e(String msg);
	public void e(String msg, Throwable t);
}

/*
 * Sends loader log calls to one static java.util.logging Logger named after this class, with d as
 * FINE and e as SEVERE.
 */
package net.brinovan.stacks.central.client.loader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaUtilLoaderLogger implements DsLoaderLogger {

	private static final Logger log = Logger.getLogger(JavaUtilLoaderLogger.class.getName());
	
	@Override
	public void d(String msg) {
		// FINE is below the default INFO threshold, so debug messages are dropped unless the
		// logger's level is lowered.
		log.fine(msg);
	}

	@Override
	public void i(String msg) {
		log.info(msg);
	}

	@Override
	public void w(String msg) {
		log.warning(msg);
	}

	@Override
	public void w(String msg, Throwable t) {
		log.log(Level.WARNING, msg, t);
	}

	@Override
	public void e(String msg) {
		log.severe(msg);
	}

	@Override
	public void e(String msg, Throwable t) {
		log.log(Level.SEVERE, msg, t);
	}

}

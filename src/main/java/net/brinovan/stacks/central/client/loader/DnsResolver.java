/*
 * Resolves one host name when run, so a caller can run it on another thread and poll get(), which
 * stays null until lookup succeeds.
 */
package net.brinovan.stacks.central.client.loader;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver implements Runnable {

	private String domain;
	private InetAddress inetAddr;

	public DnsResolver(String domain) {
		this.domain = domain;
	}

	public void run() {
		try {
			set(InetAddress.getByName(domain));
		} catch (UnknownHostException e) {
			// Leave the address unset if the host can't be resolved.
		}
	}

	/**
	 * Synchronized with get() so the resolving thread's write is visible to the caller.
	 */
	private synchronized void set(InetAddress inetAddress) {
		this.inetAddr = inetAddress;
	}

	public synchronized InetAddress get() {
		return inetAddr;
	}

}

package net.brinovan.stacks.central.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/** Keeps the most recent lines of the device log and posts them to the server. */
public class LogCatWatcher implements Runnable {

	/**
	 * Past this count the oldest line is dropped, so a posted log holds at most the last 2000
	 * lines.
	 */
	private static final int MAX_LINES = 2000;

	private LoaderCore loader;

	/**
	 * Locked on itself rather than on the watcher, because the reader thread and post() use it
	 * while startWatching and stopWatching hold the watcher's lock.
	 */
	private final LinkedList<String> lines = new LinkedList<String>();

	private Process process;

	public LogCatWatcher(LoaderCore loader) {
		this.loader = loader;
	}

	public synchronized void startWatching() {
		// A call while a process is running starts no second process or reader.
		if (process != null) {
			return;
		}
		try {
			process = Runtime.getRuntime().exec("logcat");
			Thread thread = new Thread(this);
			thread.setName("ds-loader-logcat");
			thread.setDaemon(true);
			thread.start();
		} catch (Exception e) {
			loader.getLoaderLogger().w("Failed to start watching the log", e);
		}
	}

	public synchronized void stopWatching() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}

	public void run() {
		// Read once into a local, so a later stopWatching that nulls the field does not affect
		// this loop. Destroying the process ends the stream instead.
		Process p = process;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				synchronized (lines) {
					lines.add(line);
					// This keeps the list at MAX_LINES: every line past that drops one from the
					// front.
					if (lines.size() > MAX_LINES) {
						lines.removeFirst();
					}
				}
			}
		} catch (Exception e) {
			// The stream ends when the log process is destroyed.
		}
	}

	/** Sends the kept lines to http://host:port/api/log/mac on a thread of its own. */
	public void post(String host, int port, String mac) {
		StringBuilder log = new StringBuilder();
		// The copy is made under the lock, so the reader can go on appending while the upload
		// runs.
		synchronized (lines) {
			for (String line : lines) {
				log.append(line).append('\n');
			}
		}
		try {
			// This returns at once, because send does the network work on its own thread.
			send(loader, new URL("http", host, port, "/api/log/" + mac), "text/plain; charset=UTF-8", log.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			loader.getLoaderLogger().e("Failed to post log", e);
		}
	}

	/** POSTs a body to the server on a thread of its own, through the loader's connection settings. */
	static void send(final LoaderCore loader, final URL url, final String contentType, final byte[] body) {
		// Each call gets a new thread, so a caller on the main thread never waits on the network.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) loader.openConnection(url);
					connection.setDoOutput(true);
					// A fixed length sends Content-Length and streams the body without buffering
					// it again.
					connection.setFixedLengthStreamingMode(body.length);
					connection.setRequestProperty("Content-Type", contentType);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
					// getResponseCode waits for the reply. The status is only logged, and any code
					// counts as posted.
					loader.getLoaderLogger().i("Posted " + body.length + " bytes to " + url + ": HTTP " + connection.getResponseCode());
					connection.disconnect();
				} catch (Exception e) {
					loader.getLoaderLogger().e("Failed to post to " + url, e);
				}
			}
		}).start();
	}
}

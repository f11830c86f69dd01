/*
 * Keeps a loader in contact with its server: each doComms call builds a status payload and sends
 * it over HTTP or UDP, and server replies pass through handlePayload to LoaderPayloadTool. Replies
 * can come from an HTTP response body or as packets caught by a background receiver thread. The
 * first contact, and any contact after the server has been silent too long, goes over HTTP; once
 * replies arrive regularly, UDP is used. The caller thread and the receiver thread share
 * lastResponseTime, lastServerTime and lastUdpCommsTime. It also sends one-shot start and stop
 * notifications and downloads files with optional signature checks.
 */
package net.brinovan.stacks.central.client.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class LoaderComms implements Runnable {

	/**
	 * How far past the comms period the last reply may be before doComms falls back to HTTP.
	 */
	public static final int UDP_TIMEOUT = 10000;
	/**
	 * Pause taken after a failed send, before doComms returns false.
	 */
	public static final int NETWORK_FAILURE_RETRY_DELAY = 10000;
	
	private static final int DNS_TIMEOUT = 5000;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;
	private static final int PACKET_BUFFER_SIZE = 8192;
	/**
	 * Used after a failed packet in run(), so a persistent socket error does not spin the loop at
	 * full speed.
	 */
	private static final int LOOP_ERROR_DELAY = 100; // milliseconds
	
	public static final String PATH = "/api/loader/";

	private DsLoader loader;
	private PayloadSerialization serialization;

	/**
	 * Elapsed-realtime stamp of the last handled reply. It is zero until the first reply, which
	 * makes createPayload add LOADER_START and keeps doComms on HTTP. It is volatile because the
	 * receiver thread writes it.
	 */
	private volatile long lastResponseTime;
	/**
	 * Server time carried by the last UDP packet, echoed back to the server as udpMillis in later
	 * payloads.
	 */
	private volatile long lastUdpCommsTime;
	/**
	 * Server time from the last reply, handed to the decoding of the next reply.
	 */
	private volatile long lastServerTime;

	private DatagramSocket udpSocket;
	private Thread udpReceiveThread;
	
	public LoaderComms(DsLoader loader) {
		this.loader = loader;
		serialization = new PayloadSerialization();
	}
	
	public long lastResponseTime() {
		return lastResponseTime;
	}
	
	
	public boolean isDnsWorking() {
		if (loader.isProxyEnabled()) { // assume ok if proxy enabled
			return true;
		}
		String serverHttpAddress = loader.getServerHttpAddress();
		try {
			long start = System.nanoTime();
			DnsResolver r = new DnsResolver(serverHttpAddress);
			Thread t = new Thread(r);
			t.start();
			// Waits at most DNS_TIMEOUT (5 s) for the lookup thread, then reads whatever the
			// resolver holds; a null address counts as failure.
			t.join(DNS_TIMEOUT);
			InetAddress a = r.get();
			// Nanoseconds to milliseconds, e.g. 2,500,000,000 ns gives 2500 ms.
			long ms = (System.nanoTime() - start) / 1000000;
			if (a != null) {
				loader.getLoaderLogger().d("DNS lookup success after " + ms + "ms");
				return true; // success
			}
			loader.getLoaderLogger().d("DNS lookup failure after " + ms + "ms");
			return false; // failure
		} catch (InterruptedException e) {
			// thread was interrupted
			return false;
		}
	}
	
	public boolean doComms() {
		// setup listener for UDP communications
		if (udpSocket == null && loader.getUdpEnabled()) {
			try {		
				udpSocket = new DatagramSocket();
				udpReceiveThread = new Thread(this);
				udpReceiveThread.setPriority(Thread.MAX_PRIORITY);
				udpReceiveThread.start();
			} catch (Exception e) {
				loader.getLoaderLogger().e("Failed to create DatagramSocket for loader comms.", e);
			}
		}
		return doComms(createPayload());
	}
	
	/**
	 * Synchronized on the same monitor as handlePayload, so a payload is not built while a reply
	 * is being applied. Null or blank settings are left out because Payload.put drops them.
	 */
	private synchronized Payload createPayload() {
		Payload payload = new Payload();
		payload.keyId = loader.getKeyId();
		if (lastResponseTime == 0) {
			payload.put(PayloadConstants.KEY_ACTION, PayloadConstants.VALUE_LOADER_START);
		}
		payload.put(PayloadConstants.KEY_MAC, loader.getMac());
		payload.put(PayloadConstants.KEY_SERVER_ADDRESS, loader.getServerHttpAddress());
		payload.putInt(PayloadConstants.KEY_SERVER_HTTP_PORT, loader.getServerHttpPort());
		payload.put(PayloadConstants.KEY_SERVER_UDP_ADDRESS, loader.getServerUdpAddress());
		payload.putInt(PayloadConstants.KEY_SERVER_UDP_PORT, loader.getServerUdpPort());
		payload.putLong(PayloadConstants.KEY_UDP_COMMS_MILLIS, lastUdpCommsTime);
		payload.put(PayloadConstants.KEY_VERSION, loader.getLoaderVersion());
		payload.put(PayloadConstants.KEY_PLATFORM, loader.getPlatform());
		return payload;
	}
	
	private boolean doComms(Payload payload) {
		// add player data, if available
		addPlayerData(payload);
		
		// if UDP is enabled and we've had a response payload at some stage (use HTTP for initial registration)
		// and if the last payload we received was some time in the last <comms period> minutes plus some grace, send via UDP
		boolean useHttp = true;
		// Example: with a comms period of 60000 and the last reply 65000 ago (same units as
		// getElapsedRealtime), 65000 <= 70000 so UDP is used; at 75000 it goes back to HTTP until
		// a reply arrives.
		if (loader.getUdpEnabled() && lastResponseTime != 0) {
			long delay = loader.getElapsedRealtime() - lastResponseTime;		 
			if (delay <= loader.getCommsPeriod() + UDP_TIMEOUT) {
				useHttp = false;
			}
		}
		
		if (useHttp) {			
			loader.getLoaderLogger().d("Sending loader comms over HTTP.");
			try {
				sendHttpPayload(payload);
				return true;
			} catch (Exception e) {
				loader.getLoaderLogger().e("Failed to send HTTP loader payload.", e);
				sleep(NETWORK_FAILURE_RETRY_DELAY); // sleep for a moment if HTTP error or exception occurred
				return false;
			}
		} else {
			try {
				sendUdpPayload(payload);
				return true;
			} catch (Exception e) {
				loader.getLoaderLogger().e("Failed to send UDP loader payload.", e);
				sleep(NETWORK_FAILURE_RETRY_DELAY); // sleep for a moment if UDP exception occurs
				return false;
			}
		}
	}
	
	/**
	 * Tells the server the player has started, sent once through notifyServer with no retry.
	 */
	public void notifyStarted() {
		Map<String, String> data = new HashMap<String, String>();
		data.put(PayloadConstants.KEY_ACTION, PayloadConstants.VALUE_PLAYER_START);
		addPlayerData(data);
		notifyServer(data);
	}
	
	public void notifyStopped() {
		Map<String, String> data = new HashMap<String, String>();
		data.put(PayloadConstants.KEY_ACTION, PayloadConstants.VALUE_STOP);
		addPlayerData(data);
		notifyServer(data);
	}
	
	/**
	 * Streams the URL into dest plus .tmp, checks the X-Signature header against that file when
	 * keyId is at least 0 and publicKey is given, and only then replaces dest. A failed check
	 * deletes the temp file and throws SecurityException, leaving dest as it was.
	 */
	public void download(URL url, File dest, int keyId, String publicKey, DownloadMonitor monitor) throws IOException {
		BufferedInputStream bis = null;
		OutputStream out = null;
		try {
			loader.getLoaderLogger().i("Downloading " + url);
			URLConnection con = loader.openConnection(url);
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			// The key id header is sent only under the same condition as the signature check
			// below.
			if (keyId > -1 && publicKey != null) {
				con.setRequestProperty("X-Key-ID", String.valueOf(keyId));
			}
			con.addRequestProperty("Cache-Control", "no-transform");
			File tmpFile = new File(dest.getPath() + ".tmp");
			bis = new BufferedInputStream(con.getInputStream());
			out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			byte[] buf = new byte[32768];
			if (monitor != null) {
				// getContentLength is passed as is, which is -1 when the server sends no length.
				monitor.setContentLength(con.getContentLength());
			}
			int read = bis.read(buf);
			int pos = 0;
			while (read > 0) { // negative at end of stream
				out.write(buf, 0, read);
				if (monitor != null) {
					// pos is the running byte total, e.g. reads of 32768 and 1000 bytes report
					// 32768 then 33768.
					pos += read;
					monitor.setPosition(pos);
				}
				read = bis.read(buf);
			}
			// Closed before verifying so every buffered byte is on disk when the file is read
			// back.
			out.close();
			if (keyId > -1 && publicKey != null) {
				try {
					boolean ok = PayloadSecurity.verifySignatureBase64(publicKey, tmpFile, con.getHeaderField("X-Signature"));
					if (!ok) {
						throw new SecurityException();
					}
					loader.getLoaderLogger().i("Signature for " + url + " verified."); // only get here if sig verifies
				} catch (Exception e) {
					tmpFile.delete();
					throw new SecurityException("Failed to verify signature!", e);
				}
			}
			dest.delete();
			tmpFile.renameTo(dest);
		} finally {
			// close resources
			try { out.close(); } catch (Exception ignore) {}
			// Either stream may still be null if opening failed; that exception and any close
			// error are swallowed, and on success out is closed a second time here.
			try { bis.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Adds the player name only when a player is loaded; a null name is later dropped when copied
	 * into a Payload.
	 */
	private void addPlayerData(Map<String, String> data) {
		if (loader.getPlayer() != null) {
			data.put(PayloadConstants.KEY_PLAYER, loader.getPlayerName());
		}
	}
	
	/**
	 * Sends one extra payload: the standard fields from createPayload, then each entry of data,
	 * which overrides same-named fields. Unlike doComms, it uses UDP whenever UDP is enabled, even
	 * before any reply, and every failure, including a missing UDP socket, is only logged.
	 */
	public void notifyServer(Map<String, String> data) {
		try {
			Payload payload = createPayload();
			for (Map.Entry<String, String> e : data.entrySet()) {
				payload.put(e.getKey(), e.getValue());
			}
			if (loader.getUdpEnabled()) {
				sendUdpPayload(payload);
			} else {
				sendHttpPayload(payload);
			}
		} catch (Throwable t) {
			loader.getLoaderLogger().e("Failed to send notification payload.", t);
		}
	}
	
	private void sendUdpPayload(Payload payload) throws IOException {
		// These IllegalStateExceptions are caught and logged by doComms and notifyServer.
		if (loader.getServerUdpAddress() == null || loader.getServerUdpPort() == 0) {
			throw new IllegalStateException("Server UDP address not configured");
		}
		if (udpSocket == null) {
			throw new IllegalStateException("UDP communication is not available");
		}
		InetSocketAddress d = new InetSocketAddress(loader.getServerUdpAddress(), loader.getServerUdpPort());
		loader.getLoaderLogger().d("Sending UDP: " + payload + " to " + d);
		payload.put(PayloadConstants.KEY_MAC, loader.getMac());
		byte[] b = serialization.toByteArray(payload, false);
		DatagramPacket packet = new DatagramPacket(b, b.length, d);
		// Fire and forget: any reply arrives as a separate packet in the loop in run().
		udpSocket.send(packet);			
	}
	
	private void sendHttpPayload(Payload payload) throws IOException {
		// retry when an EOFException is thrown while posting or reading the reply
		for (int i = 0; i < 5; i++) {
			try {
				sendHttpPayloadImpl(payload);
				return;
			} catch (EOFException e) {
				loader.getLoaderLogger().w("POST data failed with EOFException. Probably HTTP keep alive bug. Retrying...");
			}
		}
		throw new IOException("Failed to send loader payload via HTTP");
	}
	
	private void sendHttpPayloadImpl(Payload payload) throws IOException {
		// contact the server
		if (loader.getServerHttpAddress() == null || loader.getServerHttpPort() == 0) {
			throw new IllegalStateException("Server address not configured");
		}
		URL url = null;
		InputStream in = null;
		try {
			payload.put(PayloadConstants.KEY_MAC, loader.getMac());
			// The request goes over plain http to the configured host and port, with PATH followed
			// by the MAC as its path.
			url = new URL("http", loader.getServerHttpAddress(), loader.getServerHttpPort(), LoaderComms.PATH + loader.getMac());
			loader.getLoaderLogger().d("Sending HTTP: " + payload + " to " + url);
			HttpURLConnection con = (HttpURLConnection) loader.openConnection(url);
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setDoOutput(true);
			byte[] b = serialization.toByteArray(payload, false);
			// Fixed-length mode sends the exact serialized byte count up front instead of chunking
			// the body.
			con.setFixedLengthStreamingMode(b.length);
			con.setRequestProperty("Content-Type", "application/targetr-loader");
			con.getOutputStream().write(b);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			in = con.getInputStream();
			byte[] buf = new byte[1024];
			// Collects the whole reply before decoding; reading stops at the first read that
			// returns 0 or -1.
			for (int read = in.read(buf); read > 0; read = in.read(buf)) { // negative at end of stream
				baos.write(buf, 0, read); // append each chunk to the stream
			}
			byte[] responseBytes = baos.toByteArray();			
			// Decoding is given the device key, the MAC and the server time of the previous reply.
			Payload responsePayload = serialization.toPayload(responseBytes, loader.getKey(), loader.getMac(), lastServerTime);
			loader.getLoaderLogger().d("Received HTTP: " + responsePayload + " from " + url);
			handlePayload(responsePayload);
		} finally {
			// close resources
			try { in.close(); } catch (Exception ignore) {}
		}
	}
	
	@Override
	public void run() {
		// Runs on the receiver thread started by doComms and never returns on its own.
		loader.getLoaderLogger().d("Listening for UDP data on port " + udpSocket.getLocalPort());
		byte[] buf = new byte[PACKET_BUFFER_SIZE]; // reused for every packet
		while (true) {
			try {
				// A fresh packet each round resets its length to the full 8192-byte buffer.
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udpSocket.receive(packet); // blocks until packet is received
				loader.getLoaderLogger().d("Received UDP data from " + packet.getSocketAddress());
				Payload payload = serialization.toPayload(packet.getData(), loader.getKey(), loader.getMac(), lastServerTime);
				loader.getLoaderLogger().d("Received UDP: " + payload + " from " + packet.getSocketAddress());
				// A missing or unparsable time gives 0.
				lastUdpCommsTime = payload.getLong(PayloadConstants.KEY_TIME_MILLIS, 0L);
				handlePayload(payload);
			} catch (Exception e) {
				loader.getLoaderLogger().w("Failed to process packet.", e);
				sleep(LOOP_ERROR_DELAY);
			}
		}
	}
	
	/**
	 * Called from both the HTTP sender and the receiver thread; synchronized so replies are
	 * applied one at a time. A reply without a time sets lastServerTime to 0.
	 */
	private synchronized void handlePayload(Payload payload) {
		lastServerTime = payload.getLong(PayloadConstants.KEY_TIME_MILLIS, 0L);
		lastResponseTime = loader.getElapsedRealtime();
		LoaderPayloadTool.process(payload, loader);
	}
	
	public long getLastServerTime() {
		return lastServerTime;
	}
	
	/**
	 * An interrupt just ends the wait early; the method never throws.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ignore) {
			// doesn't matter if we're woken early
		}
	}	
	
}

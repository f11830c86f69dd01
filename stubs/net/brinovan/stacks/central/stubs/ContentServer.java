package net.brinovan.stacks.central.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import net.brinovan.stacks.central.client.loader.LoaderComms;
import net.brinovan.stacks.central.client.loader.Payload;
import net.brinovan.stacks.central.client.loader.PayloadConstants;
import net.brinovan.stacks.central.client.loader.PayloadSecurity;
import net.brinovan.stacks.central.client.loader.PayloadSerialization;

/**
 * Stand-in for the content server that commands the loader: a plain one on loopback, not a rebuild of the
 * real server. It makes its own RSA keys (key id N is the Nth), answers each loader payload over HTTP or UDP
 * with a signed payload (mac, an always increasing time and the next queued command), serves signed files
 * from a folder, stores posted logs and screenshots, and prints what it sees.
 */
public class ContentServer {

	private final HttpServer http;
	private final DatagramSocket udp;
	private final File files;
	private final File out;
	private final PayloadSerialization serialization = new PayloadSerialization();
	private final List<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
	private final List<String> publicKeys = new ArrayList<String>();
	private final List<Payload> received = Collections.synchronizedList(new ArrayList<Payload>());
	private final Queue<Payload> commands = new ConcurrentLinkedQueue<Payload>();
	private final Set<String> seenMacs = ConcurrentHashMap.newKeySet();
	private volatile Payload lastUdpPayload;
	private volatile SocketAddress lastUdpAddress;
	private long lastTime;

	public ContentServer(int httpPort, int udpPort, File files, File out, int keyCount) throws Exception {
		this.files = files;
		this.out = out;
		out.mkdirs();
		List<File> keyFiles = new ArrayList<File>();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		for (int i = 0; i < keyCount; i++) {
			KeyPair pair = generator.generateKeyPair();
			File keyFile = File.createTempFile("server-key-" + i, ".pk8");
			keyFile.deleteOnExit();
			Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
			keyFiles.add(keyFile);
			privateKeys.add(pair.getPrivate());
			publicKeys.add("-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded())
					+ "-----END PUBLIC KEY-----");
		}
		serialization.setPrivateKeyFiles(keyFiles);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handleHttp(exchange);
				} catch (Exception e) {
					print("HTTP error: " + e);
					exchange.sendResponseHeaders(500, -1);
				} finally {
					exchange.close();
				}
			}
		});
		http.start();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				receiveUdp();
			}
		}, "content-server-udp");
		thread.setDaemon(true);
		thread.start();
		print("listening on http://" + loopback.getHostAddress() + ":" + httpPort() + " and udp " + udpPort());
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	/** The public key of the given key id as PEM text, for the device's "key" setting. */
	public String publicKey(int keyId) {
		return publicKeys.get(keyId);
	}

	/** Queues a command payload for the loader; it goes out at once over UDP once the loader has used UDP. */
	public void queue(Map<String, String> command) throws IOException {
		Payload payload = new Payload();
		payload.putAll(command);
		commands.add(payload);
		print("queued " + payload);
		Payload last = lastUdpPayload;
		if (last != null) {
			sendUdp(reply(last), lastUdpAddress);
		}
	}

	/** Queues a command payload given as keys and values. */
	public void queue(String... keysAndValues) throws IOException {
		Payload command = new Payload();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			command.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		queue(command);
	}

	/** The first loader payload so far that holds the given key and value, or null. */
	public Payload find(String key, String value) {
		synchronized (received) {
			for (Payload payload : received) {
				if (value.equals(payload.get(key))) {
					return payload;
				}
			}
		}
		return null;
	}

	/** The last payload the loader sent over UDP. */
	public Payload lastUdpPayload() {
		return lastUdpPayload;
	}

	public void stop() {
		http.stop(0);
		udp.close();
	}

	private void handleHttp(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		String last = path.substring(path.lastIndexOf('/') + 1);
		if ("POST".equals(method) && path.startsWith(LoaderComms.PATH)) {
			Payload reply = reply(read(body, body.length, "HTTP"));
			respond(exchange, 200, serialization.toByteArray(reply, true));
			print("HTTP -> " + reply);
		} else if ("GET".equals(method) && path.startsWith("/api/screen/")) {
			respond(exchange, seenMacs.contains(last) ? 200 : 404, new byte[0]);
		} else if ("GET".equals(method) && path.startsWith("/files/") && new File(files, last).isFile()) {
			File file = new File(files, last);
			String keyId = exchange.getRequestHeaders().getFirst("X-Key-ID");
			PrivateKey key = privateKeys.get(keyId == null ? 0 : Integer.parseInt(keyId));
			exchange.getResponseHeaders().add("X-Signature", PayloadSecurity.generateSignatureBase64(key, file));
			print("serving " + file);
			respond(exchange, 200, Files.readAllBytes(file.toPath()));
		} else if ("POST".equals(method) && (path.startsWith("/api/log/") || path.startsWith("/api/screenshot/"))) {
			String name = path.startsWith("/api/log/") ? "log-" + last + ".txt" : "screenshot-" + last + ".png";
			FileOutputStream stream = new FileOutputStream(new File(out, name));
			stream.write(body);
			stream.close();
			print("stored " + name + ": " + body.length + " bytes");
			respond(exchange, 200, new byte[0]);
		} else if ("POST".equals(method) && "/queue".equals(path)) {
			Payload command = new Payload();
			for (String field : new String(body, "UTF-8").split("&")) {
				int equals = field.indexOf('=');
				if (equals > 0) {
					command.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
				}
			}
			queue(command);
			respond(exchange, 200, "queued\n".getBytes("UTF-8"));
		} else {
			respond(exchange, 404, new byte[0]);
		}
	}

	private void receiveUdp() {
		byte[] buf = new byte[8192];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				udp.receive(packet);
				Payload payload = read(packet.getData(), packet.getLength(), "UDP");
				lastUdpAddress = packet.getSocketAddress();
				lastUdpPayload = payload;
				sendUdp(reply(payload), lastUdpAddress);
			} catch (Exception e) {
				if (!udp.isClosed()) {
					print("UDP error: " + e);
				}
			}
		}
	}

	private Payload read(byte[] bytes, int count, String via) throws IOException {
		Payload payload = serialization.toPayload(bytes, 0, count, null, null, null);
		print(via + " <- " + payload);
		if (payload.get(PayloadConstants.KEY_MAC) != null) {
			seenMacs.add(payload.get(PayloadConstants.KEY_MAC));
		}
		received.add(payload);
		return payload;
	}

	private synchronized Payload reply(Payload to) {
		Payload reply = new Payload();
		reply.keyId = to.keyId;
		reply.put(PayloadConstants.KEY_MAC, to.get(PayloadConstants.KEY_MAC));
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		reply.putLong(PayloadConstants.KEY_TIME_MILLIS, lastTime);
		Payload command = commands.poll();
		if (command != null) {
			reply.putAll(command); // a queued mac or time is sent as it is
		}
		return reply;
	}

	private void sendUdp(Payload payload, SocketAddress address) throws IOException {
		byte[] bytes = serialization.toByteArray(payload, true);
		udp.send(new DatagramPacket(bytes, bytes.length, address));
		print("UDP -> " + payload);
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(body);
		stream.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int read = in.read(buf); read > 0; read = in.read(buf)) {
			bytes.write(buf, 0, read);
		}
		return bytes.toByteArray();
	}

	private static void print(String message) {
		System.out.println("[server] " + message);
	}
}

/*
 * Signs a payload with a freshly generated RSA key and checks when toPayload accepts it. It must
 * be read back only under the matching PEM public key, for the same MAC and with a time newer than
 * the last one seen. A flipped byte, another MAC or an equal time raise MalformedPayloadException,
 * while an unsigned payload raises SecurityException.
 */
package net.brinovan.stacks.central.client.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

public class PayloadSerializationTest {

	@Test
	public void signedPayloadReadsBackOnlyWhenSignedUnchangedForThisMacAndNewer() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		File keyFile = File.createTempFile("key", ".pk8");
		Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
		// The PEM is built with no line breaks around the Base64 body.
		String pem = "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + "-----END PUBLIC KEY-----";
		PayloadSerialization serialization = new PayloadSerialization();
		serialization.setPrivateKeyFiles(Collections.singletonList(keyFile));
		Payload payload = new Payload();
		payload.put("mac", "001122AABBCC");
		payload.putLong("time", 1000L);
		payload.put("command", "NOOP");
		byte[] signed = serialization.toByteArray(payload, true);

		Payload read = serialization.toPayload(signed, pem, "001122AABBCC", 999L);
		assertEquals(payload, read);

		byte[] changed = signed.clone();
		// The int at offset 1 is the map's length, so with the map starting at offset 5, index 4 +
		// length is its last byte; a length of 60 flips byte 64.
		changed[4 + ByteBuffer.wrap(signed, 1, 4).getInt()] ^= 1; // the last byte of the map
		refused(serialization, changed, pem, "001122AABBCC", 999L);
		refused(serialization, signed, pem, "001122AABBCD", 999L);
		// A lastTime equal to the payload time of 1000 is refused while 999 was accepted, so the
		// time must be strictly newer.
		refused(serialization, signed, pem, "001122AABBCC", 1000L);
		try {
			serialization.toPayload(serialization.toByteArray(payload, false), pem, "001122AABBCC", 999L);
			fail("unsigned payload accepted");
		} catch (SecurityException expected) {
		}
	}

	private static void refused(PayloadSerialization serialization, byte[] bytes, String pem, String mac, long lastTime) throws Exception {
		try {
			serialization.toPayload(bytes, pem, mac, lastTime);
			fail("payload accepted");
		} catch (MalformedPayloadException expected) {
		}
	}
}

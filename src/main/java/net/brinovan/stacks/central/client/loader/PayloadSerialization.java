/*
 * Serializes string-map payloads into a binary frame and parses them back, optionally signing the
 * map bytes with an RSA private key chosen by the payload's key id and verifying them against a
 * PEM public key. toByteArray builds the frame with getMapBytes, and toPayload reads it back with
 * readMap. toPayload then checks the MAC address, the timestamp ordering and the signature, in
 * that order, before returning. setPrivateKeyFiles must run before signed serialization, since the
 * key map starts empty.
 */
package net.brinovan.stacks.central.client.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayloadSerialization {

    /**
     * Upper bound applied on read to both the map length and the signature length, so a corrupt
     * length field cannot force a huge allocation.
     */
    private static final int MAX_BYTE_COUNT = 32768;

    /**
     * Keyed by position in the list given to setPrivateKeyFiles; a payload's keyId picks its
     * signing key by that index.
     */
    private Map<Integer, PrivateKey> privateKeys = new HashMap<Integer, PrivateKey>();

    public void setPrivateKeyFiles(List<File> privateKeyFiles) throws IOException {

        // Keys from an earlier call never survive; if a file fails to load partway, only the keys
        // loaded before it remain.
        privateKeys.clear();

        for (int i = 0; i < privateKeyFiles.size(); i++) {
            PrivateKey pk = PayloadSecurity.loadPrivateKey(privateKeyFiles.get(i));
            privateKeys.put(i, pk);
        }

    }

    public byte[] toByteArray(Payload payload, boolean signed) throws IOException {

        // layout: key id byte, map length, map bytes, signature length, signature bytes
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        DataOutputStream dos = new DataOutputStream(baos);

        // Only the low eight bits of keyId are written, so ids above 255 wrap on the round trip.
        dos.write(payload.keyId);

        // Example: an unsigned payload with keyId 0 and no entries yields 13 bytes: one id byte,
        // map length 4, map size 0, then signature length 0.
        byte[] mapBytes = getMapBytes(payload);
        dos.writeInt(mapBytes.length);
        dos.write(mapBytes);

        if (signed) {
            try {

                // The signature covers only the map bytes, not the key id byte; an id with no
                // loaded key passes null, and any signing failure surfaces as a RuntimeException.
                byte[] signatureBytes = PayloadSecurity.generateSignatureBytes(privateKeys.get(payload.keyId), mapBytes);

                dos.writeInt(signatureBytes.length);
                dos.write(signatureBytes);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // A zero signature length marks the frame unsigned, which toPayload rejects whenever a
            // public key is supplied.
            dos.writeInt(0);
        }

        dos.close();

        return baos.toByteArray();
    }

    public Payload toPayload(byte[] payloadBytes, String publicKey, String macAddress, long lastTime) throws IOException {

        // The primitive lastTime is boxed, so the replay check always runs through this overload.
        return toPayload(payloadBytes, 0, payloadBytes.length, publicKey, macAddress, lastTime);
    }

    public Payload toPayload(byte[] payloadBytes, int offset, int count, String publicKey, String macAddress, Long lastTime) throws IOException {

        if (payloadBytes == null) {
            throw new MalformedPayloadException("Payload data required");
        }

        try {

            Payload payload = new Payload();

            ByteArrayInputStream bais = new ByteArrayInputStream(payloadBytes, offset, count);
            DataInputStream dis = new DataInputStream(bais);

            // Yields -1 on an empty frame rather than throwing.
            payload.keyId = dis.read();

            int length = dis.readInt();
            if (length < 0 || length > MAX_BYTE_COUNT)
                throw new MalformedPayloadException("Payload too large.");
            byte[] mapBytes = new byte[length];
            dis.readFully(mapBytes);

            readMap(mapBytes, payload);

            String m = payload.getString(PayloadConstants.KEY_MAC, null);

            // A null macAddress skips this check; a payload with no MAC entry fails any non-null
            // expected address.
            if (macAddress != null && !macAddress.equals(m)) {
                throw new MalformedPayloadException("MAC address does not match.");
            }

            // A missing time reads as 0. Example: with lastTime 1000, t of 1000 is rejected and
            // 1001 passes.
            long t = payload.getLong(PayloadConstants.KEY_TIME_MILLIS, 0L);
            if (lastTime != null && t <= lastTime) {
                throw new MalformedPayloadException("Time has not increased. Delayed or duplicate packet, possible replay attack.");
            }

            // Read even when no key is given, so a frame cut off before it still fails as
            // incomplete.
            length = dis.readInt();

            // With no public key the signature bytes are left unread and unchecked.
            if (publicKey != null) {

                if (length == 0) {
                    throw new SecurityException("Payload not signed.");
                } else if (length < 0 || length > MAX_BYTE_COUNT) {
                    throw new MalformedPayloadException("Payload too large.");
                }

                byte[] signatureBytes = new byte[length];
                dis.readFully(signatureBytes);

                try {

                    if (!PayloadSecurity.verifySignatureBytes(publicKey, mapBytes, signatureBytes)) {
                        throw new MalformedPayloadException("Signature incorrect, payload can not be verified.");
                    }

                } catch (MalformedPayloadException ex) {
                    // Rethrown unchanged so its specific message is not wrapped as a generic
                    // verification failure.
                    throw ex;
                } catch (Exception ex) {
                    throw new MalformedPayloadException("Signature verification failed.", ex);
                }

            }

            return payload;

        } catch (EOFException e) {
            // Any short read ends here, including truncated strings inside readMap.
            throw new MalformedPayloadException("Payload data incomplete");
        }
    }

    private byte[] getMapBytes(Map<String, String> map) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String k = entry.getKey();
            // Null keys and values are written as empty strings, and readMap turns empty strings
            // back into null, so an empty value comes back as null.
            if (k == null) {
                k = "";
            }
            // writeUTF prefixes each string with a two-byte length and fails when its modified
            // UTF-8 form exceeds 65535 bytes.
            dos.writeUTF(k);
            String v = entry.getValue();
            if (v == null) {
                v = "";
            }
            dos.writeUTF(v);
        }
        dos.close();
        return baos.toByteArray();

    }

    private Map<String, String> readMap(byte[] mapBytes, Map<String, String> map) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(mapBytes);
        DataInputStream dis = new DataInputStream(bais);
        // The count comes from the data; if too few bytes follow, the loop ends with an
        // EOFException.
        int size = dis.readInt();
        for (int i = 0; i < size; i++) {
            String k = dis.readUTF();
            if (k.length() == 0) {
                k = null;
            }
            String v = dis.readUTF();
            if (v.length() == 0) {
                v = null;
            }
            // Entries go straight into the given payload; a repeated key keeps the last value.
            map.put(k, v);
        }

        return map;
    }

}

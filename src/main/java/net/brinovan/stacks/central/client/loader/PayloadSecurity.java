package net.brinovan.stacks.central.client.loader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import net.iharder.Base64;

/**
 * Static helpers for RSA signing and verification. Every sign and verify path uses the same
 * "MD5WithRSA" algorithm name, so a signature made here verifies only through these same methods.
 */
public class PayloadSecurity {

    /**
     * Loads a PKCS#8 encoded RSA private key from a file
     *
     * @param file the file to load
     * @return the parsed PrivateKey
     * @throws IOException
     */
    public static PrivateKey loadPrivateKey(File file) throws IOException {

        DataInputStream dis = null;

        try {

            dis = new DataInputStream(new FileInputStream(file));
            // The whole file is taken as one binary PKCS#8 key, so it must hold raw encoded key
            // bytes, not PEM text.
            byte[] keyBytes = new byte[(int) file.length()];
            // readFully throws EOFException if fewer bytes arrive than the file length reported.
            dis.readFully(keyBytes);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(spec);

        } catch (InvalidKeySpecException e) {
            // Key format and algorithm errors become unchecked, so callers only have to handle
            // IOException.
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the returned key or the
                // exception already thrown.
                dis.close();
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Sign a small piece of data and get a Base64 encoded signature
     *
     * @param pk   the key to use
     * @param data the data to sign
     * @return the Base64 encoded signature
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static String generateSignatureBase64(PrivateKey pk, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return Base64.encodeBytes(generateSignatureBytes(pk, data));
    }

    /**
     * Sign a small piece of data and get a byte signature
     *
     * @param pk   the key to use
     * @param data the data to sign
     * @return the byte signature
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public static byte[] generateSignatureBytes(PrivateKey pk, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Must stay the same algorithm as in verifySignatureBytes, or every verification of this
        // output returns false.
        Signature signer = Signature.getInstance("MD5WithRSA");
        signer.initSign(pk);
        signer.update(data);
        return signer.sign();
    }

    /**
     * Sign a file and get a Base64 encoded signature
     *
     * @param pk   the key to use
     * @param file the file to sign
     * @return the Base64 encoded signature
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException
     */
    public static String generateSignatureBase64(PrivateKey pk, File file) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
        return Base64.encodeBytes(generateSignatureBytes(pk, file));
    }

    /**
     * Sign a file and get a byte signature
     *
     * @param pk   the key to use
     * @param file the file to sign
     * @return the byte encoded signature
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws IOException
     */
    public static byte[] generateSignatureBytes(PrivateKey pk, File file) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
        Signature signer = Signature.getInstance("MD5WithRSA");
        signer.initSign(pk);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Reads in 32 KB chunks so large files are hashed without being held in memory whole.
            byte[] bytes = new byte[32768];
            int len = fis.read(bytes);
            while (len > 0) {
                // Only len bytes are fed in, because the last read usually fills just part of the
                // buffer.
                signer.update(bytes, 0, len);
                len = fis.read(bytes);
            }
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }
        // The signature covers the file bytes in read order; the verifying overload must feed them
        // in the same order.
        return signer.sign();
    }

    /**
     * Just load the contents of a text file
     *
     * @param file the file to load
     * @return the contents of the file
     * @throws IOException
     */
    public static String loadPemFile(File file) throws IOException {

        InputStream fis = null;
        try {

            fis = new FileInputStream(file);
            byte[] bytes = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            int len = fis.read(bytes);
            while (len > 0) {
                baos.write(bytes, 0, len);
                len = fis.read(bytes);
            }
            // Uses the platform default charset; PEM text is ASCII, so the result is the same text
            // on any platform.
            return baos.toString();

        } finally {

            try {
                fis.close();
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Turns a public key in .pem format to a PublicKey object
     *
     * @param pemFileContents the contents of a .pem file
     * @return the public key
     */
    public static PublicKey loadPublicKey(String pemFileContents) {

        try {

            // Only the public key header and footer are removed; trim then drops the line breaks
            // around the Base64 body.
            String publicKeyPEM = pemFileContents.replace("-----BEGIN PUBLIC KEY-----", "");
            publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
            // An IOException from decoding ends up as a RuntimeException, like the key errors
            // below.
            byte[] encoded = Base64.decode(publicKeyPEM.trim());

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(keySpec);

        } catch (InvalidKeySpecException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Verifies a small bit of data with a Base64 encoded signature
     *
     * @param pemFileContents the contents of the .pem file
     * @param data            the bit of data
     * @param signatureBase64 the Base64 encoded signature
     * @return true if the signature is valid for the data
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     */
    public static boolean verifySignatureBase64(String pemFileContents, byte[] data, String signatureBase64) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException {

        // A null signature is reported as a SignatureException, so callers handle it together with
        // other signature failures.
        if (signatureBase64 == null) {
            throw new SignatureException("Missing signature");
        }

        byte[] signatureBytes = Base64.decode(signatureBase64);

        return verifySignatureBytes(pemFileContents, data, signatureBytes);
    }

    /**
     * Verifies a small bit of data with a byte signature
     *
     * @param pemFileContents the contents of the .pem file
     * @param data            the bit of data
     * @param signatureBytes  the byte signature
     * @return true if the signature is valid for the data
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static boolean verifySignatureBytes(String pemFileContents, byte[] data, byte[] signatureBytes) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // The PEM text is parsed again on every call; for repeated checks, parse once and use the
        // PublicKey overload.
        PublicKey publicKey = loadPublicKey(pemFileContents);
        return verifySignatureBytes(publicKey, data, signatureBytes);
    }

    /**
     * Verifies a small bit of data with a byte signature
     *
     * @param publicKey      the key to use
     * @param data           the bit of data
     * @param signatureBytes the byte signature
     * @return true if the signature is valid for the data
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public static boolean verifySignatureBytes(PublicKey publicKey, byte[] data, byte[] signatureBytes) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        Signature signer = Signature.getInstance("MD5WithRSA");
        signer.initVerify(publicKey);
        signer.update(data);
        // Returns false for a signature that does not match; badly encoded signature bytes can
        // throw SignatureException instead.
        return signer.verify(signatureBytes);
    }

    /**
     * Verifies a file with a Base64 encoded signature
     *
     * @param pemFileContents the contents of the .pem file
     * @param file            the file
     * @param signatureBase64 the Base64 encoded signature
     * @return true if the signature is valid for the file
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     */
    public static boolean verifySignatureBase64(String pemFileContents, File file, String signatureBase64) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException {

        if (signatureBase64 == null) {
            throw new SignatureException("Missing signature");
        }

        byte[] signatureBytes = Base64.decode(signatureBase64);

        return verifySignatureBytes(pemFileContents, file, signatureBytes);
    }

    /**
     * Verifies a file with a byte signature
     *
     * @param pemFileContents the contents of the .pem file
     * @param file            the file
     * @param signatureBytes  the byte signature
     * @return true if the signature is valid for the file
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     */
    public static boolean verifySignatureBytes(String pemFileContents, File file, byte[] signatureBytes) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        PublicKey publicKey = loadPublicKey(pemFileContents);
        return verifySignatureBytes(publicKey, file, signatureBytes);
    }

    /**
     * Verifies a file with a byte signature
     *
     * @param publicKey      the key to use
     * @param file           the file
     * @param signatureBytes the byte signature
     * @return true if the signature is valid for the file
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws IOException
     */
    public static boolean verifySignatureBytes(PublicKey publicKey, File file, byte[] signatureBytes) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        Signature signer = Signature.getInstance("MD5WithRSA");
        signer.initVerify(publicKey);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Same 32 KB chunked read as the file signing method, so both sides hash identical
            // byte sequences.
            byte[] bytes = new byte[32768];
            int len = fis.read(bytes);
            while (len > 0) {
                signer.update(bytes, 0, len);
                len = fis.read(bytes);
            }
        } finally {
            try {
                fis.close();
            } catch (Exception ignored) {
            }
        }

        // The stream is fully consumed and closed before the result is computed.
        return signer.verify(signatureBytes);
    }

}

/*
 * Hashes text to fixed-width lower-case hex with a digest chosen by enum; MD5 is the only type,
 * and its name is the algorithm name that MessageDigest looks up.
 */
package com.telvofen.mobspr.services.websocket;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RGHashUtil {

    public enum DigestType {
        MD5
    }

    /**
     * Lower-case hex of the digest of the text's UTF-8 bytes.
     */
    public static String hash(DigestType digestType, String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(digestType.name()).digest(text.getBytes(StandardCharsets.UTF_8));
        // The width is twice the digest length, which restores the leading zeros BigInteger drops:
        // a 16-byte MD5 gives "%032x", so always 32 characters.
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }
}

package hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of data, to compare values without keeping them.
 */
public final class Hasher {

    private Hasher() {
    }

    /** The SHA-256 digest of the bytes, in lower-case hexadecimal. */
    public static String hash(byte[] data) throws NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            out.append(String.format("%02x", b));
        return out.toString();
    }
}

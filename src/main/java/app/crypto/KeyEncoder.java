/*
 * Derives a one-way key: the encoder's key text is put before the value, run through PBKDF2 with
 * HMAC-SHA1 over the salt, and returned as Base64. Set the strength and key through the chained
 * setters before calling encode.
 */
package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives a one-way key from a value and a salt (PBKDF2 with HMAC-SHA1, strength = iterations),
 * mixed with the encoder's own key.
 */
public class KeyEncoder {
    int strength = 1000;
    String key = "";

    public KeyEncoder setStrength(int strength) {
        this.strength = strength;
        return this;
    }

    public KeyEncoder setKey(String key) {
        // Null becomes empty, or string concatenation in encode would prefix the literal "null".
        this.key = key != null ? key : "";
        return this;
    }

    public String encode(String value, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Math.max keeps the iteration count at least 1, which PBEKeySpec requires; 256 bits give
        // 32 bytes, encoded as 43 characters without padding.
        PBEKeySpec spec = new PBEKeySpec((key + value).toCharArray(), salt.getBytes(StandardCharsets.UTF_8), Math.max(1, strength), 256);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}

package com.quasatro.core.security;

import android.util.Base64;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.Bundle;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two protections of a package.
 * <ul>
 * <li>Encryption (user password): the questionnaire entry is encrypted with AES, under a key
 * derived from the password (PBKDF2, own salt). The summary keeps the salt and a digest of the
 * key, so a wrong password is told before any decryption.</li>
 * <li>Permission (owner password): the summary keeps a salted PBKDF2 digest of the password;
 * giving it grants the permission flags asked (63 = all; 20 = edit and import).</li>
 * </ul>
 * Passwords themselves are never written.
 */
public final class SecurityManager {
    public static final int PERMISSION_ALL = 63;
    /**
     * Needed to change (save) a permission-protected package.
     */
    public static final int PERMISSION_EDIT = 4;

    static final String KEY_ENCRYPTION = "encryption";
    static final String KEY_PERMISSION = "permission";
    static final int ITERATIONS = 1300000;
    static final int KEY_BITS = 256;
    static final String CIPHER = "AES/CBC/PKCS5Padding";

    private SecurityManager() {
    }

    /**
     * A protection refused what was asked.
     */
    public static class SecurityException extends RuntimeException {
        public SecurityException(String message) {
            super(message);
        }

        public SecurityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The questionnaire could not be decrypted: no user password given, or a wrong one.
     */
    public static class EncryptionException extends SecurityException {
        public EncryptionException(String message) {
            super(message);
        }

        public EncryptionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Encrypts the questionnaire text with the user password and records in the summary what
     * checking that password later needs.
     */
    public static byte[] encrypt(QSummary summary, String password, byte[] plain) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16], iv = new byte[16];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] key = deriveKey(password, salt);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            Bundle record = new Bundle();
            record.put("salt", encode(salt));
            record.put("check", encode(digest(key)));
            record.put("iterations", ITERATIONS);
            summary.getProtection().put(KEY_ENCRYPTION, record);
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("The questionnaire could not be encrypted", e);
        }
    }

    /**
     * Decrypts the questionnaire entry; a wrong password fails with EncryptionException.
     */
    public static byte[] decrypt(QSummary summary, String password, byte[] data) {
        byte[] key = checkedKey(summary, password);
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | IndexOutOfBoundsException e) {
            throw new EncryptionException("The questionnaire could not be decrypted", e);
        }
    }

    /**
     * Fails with EncryptionException unless the password opens the encryption of the summary's
     * package.
     */
    public static void checkUserPassword(QSummary summary, String password) {
        checkedKey(summary, password);
    }

    static byte[] checkedKey(QSummary summary, String password) {
        Bundle record = summary.getProtection().getBundle(KEY_ENCRYPTION);
        if (record == null)
            throw new EncryptionException("The package is not encrypted");
        if (password == null || password.isEmpty())
            throw new EncryptionException("A user password is required");
        try {
            byte[] key = deriveKey(password, decode(record.getString("salt")), record.getInt("iterations", ITERATIONS));
            if (!MessageDigest.isEqual(digest(key), decode(record.getString("check"))))
                throw new EncryptionException("Wrong user password");
            return key;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("The user password could not be checked", e);
        }
    }

    /**
     * Protects the package with the owner password; whoever gives it gets every permission.
     */
    public static void protectPermission(QSummary summary, String password) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            Bundle record = new Bundle();
            record.put("salt", encode(salt));
            record.put("hash", encode(deriveKey(password, salt)));
            record.put("iterations", ITERATIONS);
            summary.getProtection().put(KEY_PERMISSION, record);
            summary.grantPermissions(PERMISSION_ALL);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("The owner password could not be recorded", e);
        }
    }

    /**
     * Whether the password is the owner password of the summary's package.
     */
    public static boolean checkOwnerPassword(QSummary summary, String password) {
        Bundle record = summary.getProtection().getBundle(KEY_PERMISSION);
        if (record == null || password == null || password.isEmpty()) return false;
        try {
            byte[] hash = deriveKey(password, decode(record.getString("salt")), record.getInt("iterations", ITERATIONS));
            return MessageDigest.isEqual(hash, decode(record.getString("hash")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Grants the flags when the owner password is right; false otherwise.
     */
    public static boolean requestPermission(QSummary summary, String password, int flags) {
        if (!summary.isPermissionProtected()) return true;
        if (!checkOwnerPassword(summary, password)) return false;
        summary.grantPermissions(flags);
        return true;
    }

    /**
     * Removes the owner password; fails with SecurityException when the password is wrong.
     */
    public static void disablePermissionProtection(QSummary summary, String password) {
        if (!summary.isPermissionProtected()) return;
        if (!checkOwnerPassword(summary, password))
            throw new SecurityException("Wrong owner password");
        summary.getProtection().remove(KEY_PERMISSION);
        summary.getConfig().setOwnerPassword(null);
    }

    public static void removeEncryption(QSummary summary) {
        summary.getProtection().remove(KEY_ENCRYPTION);
    }

    static byte[] deriveKey(String password, byte[] salt) throws GeneralSecurityException {
        return deriveKey(password, salt, ITERATIONS);
    }

    static byte[] deriveKey(String password, byte[] salt, int iterations) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    static byte[] digest(byte[] key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(key);
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        if (text == null) throw new IllegalArgumentException("No value recorded");
        return Base64.decode(text, Base64.NO_WRAP);
    }
}

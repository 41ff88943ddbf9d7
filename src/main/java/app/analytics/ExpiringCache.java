package app.analytics;

import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.promise.Formatter;
import app.security.CipherException;
import app.storage.FileStorageBase;
import utils.StringUtils;

/**
 * Caches strings keyed by the decoder's output for a package. Storage holds each value plus an
 * "expiration_time_" + key entry, and memory mirrors both unless the mode is DISABLE.
 */
public class ExpiringCache implements Formatter<QPackage> {

    public Decoder defaultDecoder = new Decoder() {
        public String decodeUri(QPackage in) {
            return in.getUriString();
        }

        @Override
        public Object decode(Object in) {
            return decodeUri((QPackage) in);
        }
    };

    HashMap<String, String> values = new HashMap<>();
    HashMap<String, Long> expirations = new HashMap<>();
    Decoder decoder = defaultDecoder;
    FileStorageBase store;
    CheckMode checkMode = CheckMode.CHECK_FIRST;

    public ExpiringCache(FileStorageBase storage) {
        this.store = storage;
    }

    @Override
    public String format(QPackage in) {
        return getCached(in);
    }

    /**
     * Returns null for null input, for an expired entry, or when any exception is raised during
     * lookup. Exceptions are printed and not rethrown.
     */
    public String getCached(QPackage in) {
        if (in == null) return null;
        try {
            final String key = (String) decoder.decode(in);
            final long now = System.currentTimeMillis();
            final CheckMode modCheck = this.checkMode;

            if (modCheck == CheckMode.CHECK_FIRST) {
                // memory first, then storage
                final Long fileExpiration = expirations.get(key);
                // An expired memory timestamp deletes the stored value and its expiration, then
                // returns null without reading the memory value.
                if (fileExpiration != null && fileExpiration < now) {
                    store.remove(key);// remove it
                    store.remove("expiration_time_" + key);// remove it
                    return null;
                }// check has expired, return null

                String value = values.get(key);

                if (!StringUtils.isEmpty(value)) return value;
                // A missing storage expiration defaults to now, so entries saved without a
                // duration always count as valid. An expiration equal to now is also still valid.
                long fullExp = store.getLong("expiration_time_" + key, now);
                if (fullExp >= now) {// this value is at least a valid one
                    value = store.getString(key);
                    return value;
                }
                //  case both cache and storage failed
                store.remove(key);// remove it
                store.remove("expiration_time_" + key);// remove it
                return null;// check has expired, return null

            } else if (modCheck == CheckMode.CHECK_SECOND) {
                // storage first, then memory
                long fileExpiration = store.getLong("expiration_time_" + key, now);
                // check if the expiration has passed
                if (fileExpiration < now) {
                    store.remove(key);// remove it
                    store.remove("expiration_time_" + key);// remove it
                    return null;
                }// check has expired, return null

                // The storage value wins here. Memory is read only when storage holds an empty
                // value.
                final String value = store.getString(key);
                if (!StringUtils.isEmpty(value)) return value;
                // if not check the caching facilities expiration time
                final Long cacheExpiration = expirations.get(key);
                if (cacheExpiration != null && cacheExpiration < now) {
                    // remove it then return null
                    store.remove(key);
                    store.remove("expiration_time_" + key);// remove it
                    return null;
                }// check has expired, return null


                // Reached only when memory has no expiration for the key or it has not passed yet.
                return values.get(key);

            } else {
                // storage only
                long fileExpiration = store.getLong("expiration_time_" + key, now);
                // check if the expiration has passed
                if (fileExpiration >= now) {
                    final String value = store.getString(key);
                    return value;

                }// check has expired, return null
                store.remove(key);// remove it
                store.remove("expiration_time_" + key);// remove it
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param in   to be used to find the value
     * @param data to be cached
     */
    public String put(QPackage in, String data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, CipherException {
        return putWithFlag(in, data, true);
    }

    /**
     * @param in   to be used to find the cached String value
     * @param data to be cached or remove the cached data
     * @param save whether to put or remove
     */
    public String putWithFlag(QPackage in, String data, boolean save) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, CipherException {
        // Saves with no duration, so the entry never expires.
        return putInternal((String) decoder.decode(in), data, save, null);
    }

    /**
     * put the value with an associated expiry date
     */
    public String putWithExpiry(QPackage in, String data, boolean save, Long duration) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, CipherException {
        if (in == null) return null;
        return putInternal((String) decoder.decode(in), data, save, duration);
    }

    /**
     * Internal method placing values into storage/memory
     */
    public String putInternal(String key, String data, boolean save, Long duration) {
        // An empty key or empty data changes nothing and returns null, even when save is false.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(data)) return null;
        // compute the expiration
        Long expiration = duration != null
                ? System.currentTimeMillis() + duration
                : null;

        final String expKey = "expiration_time_" + key;
        String previous = null;
        if (save) {
            previous = store.getString(key);
            store.putString(key, data);
            if (expiration != null) store.putLong(expKey, expiration);
            else store.remove(expKey);
        } else {
            store.remove(key);
            store.remove(expKey);
        }

        if (checkMode != CheckMode.DISABLE) {
            if (expiration != null && save) {
                expirations.put(key, expiration);
            } else {
                expirations.remove(key);
            }
            String mem = save ? values.put(key, data) : values.remove(key);
            // The previous value from storage takes precedence. The memory value is used only when
            // storage had none.
            if (previous == null) previous = mem;
        }
        return previous;
    }

    public boolean remove(String key) {
        if (StringUtils.isEmpty(key)) return false;
        // Only the value key is removed, not its expiration entry. The result tells whether
        // storage held the key before removal.
        boolean has = store.contains(key);
        store.remove(key);
        values.remove(key);
        return has;
    }

    /**
     * set the order in which memory and storage are checked
     */
    public void setCheckMode(CheckMode checkMode) {
        this.checkMode = checkMode;
    }

    /**
     * set the internal decoder
     */
    public void setDecoder(Decoder decoder) {
        // Null restores the default decoder, so decoder is never null.
        this.decoder = decoder == null ? defaultDecoder : decoder;
    }

    public enum CheckMode {DISABLE, CHECK_FIRST, CHECK_SECOND}
}

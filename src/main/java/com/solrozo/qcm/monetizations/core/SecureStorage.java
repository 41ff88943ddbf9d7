/*
 * Stores values encrypted in a named key-value store from QcmMaker, keyed by a hash of a per-store
 * instance id. The instance id is read from the store's "instanceId" entry, or derived from the
 * device id and saved there, and then cached. put turns numbers and text into strings, turns other
 * values into Gson JSON, and encrypts the result. The typed getters decrypt through getString2 and
 * convert the string with IconUtils or Gson, returning null when that fails. Static helpers also
 * turn text into a token: Base64 output interleaved with length markers.
 */
package com.solrozo.qcm.monetizations.core;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import async.AsyncTask;
import app.cache.BackgroundTask;
import app.crypto.CryptoHelper;
import hashing.Hasher;
import network.NetworkUtils;
import app.promise.Task2;
import app.storage.FileStorageBase;
import store.KeyValueStore;
import utils.IconUtils;
import utils.StringUtils;
import worker.WorkerTask;

import com.solrozo.qcm.engines.QcmMaker;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("ALL")

/**
 * Secure storage
 */
public abstract class SecureStorage {


    private CryptoHelper crypto = new CryptoHelper();

    Context context;
    private String storeName;
    /**
     * Null until getInstanceId loads the id or assignInstanceId sets it.
     */
    private String cachedInstanceId = null;
    /**
     * Each entry's index is the count it stands for. encodeToken only uses indices 1 to 9, because
     * randomInt(1, 10) never returns 0 or 10.
     */
    static final String[] TOKENS = new String[]
            {"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};


    public static String decodeToken(String encoded) {
        char[] chars = encoded.toCharArray();
        int skip = 0;
        int jump = 0;
        String result = "";
        List tokens = Arrays.asList(TOKENS);
        for (char aChar : chars) {
            // skip counts the characters consumed so far and jump is where the next marker sits.
            // For example, "2wx3yz" reads marker 2, takes "wx", reads marker 3, takes "yz", and
            // decodes Base64 "wxyz".
            if (skip == jump) {
                // marker char: digit or token giving how many payload chars follow
                skip++;
                String c = "" + chars[jump++];
                int r = c.matches("\\d") ? Integer.parseInt(c) : tokens.indexOf(c);
                jump += r;
            } else {
                skip++;
                result += aChar;
            }
        }
        return new String(Base64.decode(result, Base64.NO_WRAP));
    }

    public static String encodeToken(String result) {
        // getBytes uses the platform default charset, and decodeToken rebuilds the text with the
        // same default.
        char[] chars = Base64.encodeToString(result.getBytes(), Base64.NO_WRAP).toCharArray();
        int skip = 0;
        int jump = 0;
        String token = "";
        Random random = new Random();
        for (char aChar : chars) {
            if (skip == jump) {
                // insert a marker (digit or token) telling the payload length up to the next marker
                int r = randomInt(1, 10);
                jump += r;
                if (random.nextBoolean()) {
                    token += r;
                } else {
                    token += TOKENS[r];
                }
            }
            skip++;
            token += aChar;
        }
        return token;
    }

    public static String base64Decode(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }




    /**
     * Gets the device id
     *
     * @param context The android context.
     *
     * @return The id of the device.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        if (context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtils.isEmpty(id) && context != null) {
            id = NetworkUtils.getInstallId();
        }
        // The random UUID is not saved here, so a context without either id gives a different
        // value on each call; loadInstanceId saves the result to keep it stable.
        return StringUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /** The id of this device (see {@link #getDeviceId(Context)}), as the activation server knows it. */
    public String getDeviceId() {
        return getDeviceId(context);
    }

    private static String hash(String id) throws IOException, NoSuchAlgorithmException {
        return Hasher.hash(id.getBytes());
    }

    /**
     * Load storage instance id
     *
     * @param context   given android context
     * @param storeName name of the storage file
     *
     * @return instance id
     */
    public static String loadInstanceId(Context context, String storeName) {
        KeyValueStore s = QcmMaker.getInstance().getStorage(storeName);
        String id = s.getString("instanceId");
        // The id is derived only when none is stored yet, and is saved at once so later loads
        // return the same value.
        if (StringUtils.isEmpty(id)) {
            id = getDeviceId(context);
            s.put("instanceId", id);
        }
        return id;
    }

    /**
     * The result is in [min, max): nextInt(max) draws from 0 to max - 1, and draws below min are
     * retried, so min must be below max.
     */
    public static int randomInt(int min, int max) {
        Random r = new Random();
        int i1 = -1;
        do {
            i1 = r.nextInt(max);
        } while (i1 < min);
        return i1;
    }


    protected SecureStorage(Context context, String storeName) {
        this.context = context;
        this.storeName = storeName;
    }

    public Task2 putAsync(String key, Object value) {
        return BackgroundTask.execute(new WorkerTask() {
            @Override
            protected Void doInBackground(AsyncTask.PromiseArgs args) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
                    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                SecureStorage.this.put(key, value);
                return null;
            }
        });
    }

    /**
     * A null value removes the key. Anything else is encrypted with the hashed instance id, so
     * changing the instance id later leaves older entries unreadable through getString2.
     */
    protected synchronized void put(String key, Object value) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyValueStore s = getPrefs();
        if (value == null) {
            s.remove(key);
        } else {
            String sv;
            if (value instanceof Number || value instanceof CharSequence) {
                sv = value.toString();
            } else {
                sv = new Gson().toJson(value);
            }
            sv = crypto.encrypt(sv, getHashedInstanceId());
            s.put(key, sv);
        }
    }

    protected boolean getBoolean(String key) {
        return IconUtils.toBoolean(getString2(key));
    }

    public Context getContext() {
        return context;
    }

    protected double getDouble(String key) {
        return IconUtils.toDouble(getString2(key));
    }

    /**
     * Gets instanceId
     *
     * @return storage id
     */
    public String getInstanceId() {
        if (cachedInstanceId != null) {
            return cachedInstanceId;
        }
        return cachedInstanceId = loadInstanceId(context, storeName);
    }

    protected int getInt(String key) {
        return IconUtils.toInt(getString2(key));
    }

    protected long getLong(String key) {
        return IconUtils.toLong(getString2(key));
    }

    protected FileStorageBase getPrefs() {
        return QcmMaker.getInstance().getStorage(storeName);
    }

    /**
     * Get the decrypted string stored under the given key
     *
     * @param key given key
     *
     * @return string
     */
    protected String getString2(String key) {
        try {
            KeyValueStore prefs = getPrefs();
            String data = prefs.getString(key);
            // Empty or missing data is returned as stored, without decrypting. Any failure,
            // including decrypting with a different instance id, yields null.
            return TextUtils.isEmpty(data) ? data : crypto.decrypt(data, getHashedInstanceId());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Primitive and boxed types are converted by IconUtils from the decrypted string; any other
     * type is parsed as Gson JSON. Exceptions give null.
     */
    protected Object getValue(String key, Class valueType) {
        try {
            if (valueType == String.class) {
                return getString2(key);
            }
            if (valueType == int.class || valueType == Integer.class) {
                return new Integer(getInt(key));
            }
            if (valueType == long.class || valueType == Long.class) {
                return new Long(getLong(key));
            }
            if (valueType == boolean.class || valueType == Boolean.class) {
                return new Boolean(getBoolean(key));
            }
            if (valueType == double.class || valueType == Double.class) {
                return new Double(getDouble(key));
            }
            String s = getString2(key);
            return new Gson().fromJson(s, valueType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected Object getGeneric(final String key, final Type type) {
        try {
            String s = getString2(key);
            return new Gson().fromJson(s, type);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected Task2 getValueAsync(final String key, final Class valueType) {
        return BackgroundTask.execute(new WorkerTask() {
            @Override
            protected Object doInBackground(AsyncTask.PromiseArgs args) {
                return SecureStorage.this.getValue(key, valueType);
            }
        });
    }

    protected Task2 getGenericAsync(final String key, final Type type, final Class valueType) {
        return BackgroundTask.execute(new WorkerTask() {
            @Override
            protected Object doInBackground(AsyncTask.PromiseArgs args) {
                return SecureStorage.this.getGeneric(key, type);
            }
        });
    }

    protected double increment(String key, double value) {
        // The sum is returned even when putSafe fails to store it.
        double n = getDouble(key) + value;
        putSafe(key, n);
        return n;
    }

    protected boolean contains(String key) {
        return getPrefs().contains(key);
    }

    public String getHashedInstanceId() throws IOException, NoSuchAlgorithmException {
        return hash(getInstanceId());
    }

    public void setInstanceId(String instanceId) {
        assignInstanceId(instanceId, true);
    }

    /**
     * Import id into the storage
     *
     * @param instanceId given storage instance id
     * @param replace    whether to also persist the id in the storage
     */
    public void assignInstanceId(String instanceId, boolean replace) {
        // The id is cached even when replace is false, so keys for later reads and writes come
        // from it without it being saved.
        cachedInstanceId = instanceId;
        if (replace) {
            getPrefs().put("instanceId", StringUtils.isEmpty(instanceId) ? getInstanceId() : instanceId);
        }
    }

    /**
     * Exceptions from encryption or storage are swallowed and reported only as false.
     */
    protected boolean putSafe(String key, Object value) {
        try {
            put(key, value);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /** The text without its control characters and surrounding blanks; null stays null. */
    public static String sanitize(String text) {
        // For example, " a\tb\n" loses the tab and the newline and is trimmed to "ab".
        return text == null ? null : text.replaceAll("\\p{Cntrl}", "").trim();
    }
}

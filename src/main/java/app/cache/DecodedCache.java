/*
 * Keeps each entry as a string in a file-backed store whose namespace is the cache name. One
 * Decoder turns values into stored strings on put, and the other turns stored strings back into
 * objects on get. Both put and remove first call get, so they can return the previous decoded
 * value. Exceptions are printed and reported as null.
 */
package app.cache;

import android.content.Context;

import app.storage.FileStorageBase;

import com.quasatro.core.interfaces.Decoder;

import java.util.Collection;

import store.FlagStore;

public class DecodedCache implements FlagStore {

    final FileStorageBase store;
    final Decoder decoder, encoder;
    private final String cacheName;

    /**
     * The encoder argument comes before the decoder.
     */
    public DecodedCache(Context context, String cacheName, Decoder encoder, Decoder decoder) {
        super();
        this.cacheName = cacheName;
        this.decoder = decoder;
        this.encoder = encoder;
        this.store = new FileStorageBase(context);
        this.store.setNamespace(cacheName);
    }


    @Override
    public Object get(String key) {
        try {
            // Any exception from reading or decoding is caught, so null can mean either a failure
            // or a stored null.
            final String json = store.read(key);
            return decoder.decode(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object remove(String key) {

        try {
            // The old value is read before deletion, because it could not be read afterwards.
            final Object result = get(key);
            store.remove(key);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Object put(String key, Object value) {

        try {
            final Object result = get(key);
            // the encoder turns the value into the stored string
            final String content = (String) encoder.decode(value);

           store.putString(key, content);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int clear() {
        // The count is taken before clearing, so the result is the number of entries removed.
        final int s = size();
        store.clear();
        return s;
    }

    @Override
    public boolean contains(String key) {
        return store.contains(key);
    }


    @Override
    public boolean isEmpty() {
        return store.count() <= 0;
    }

    @Override
    public int size() {
        return store.count();
    }

    @Override
    public Collection values() {
        throw new RuntimeException("Not yet supported");
    }
}

/*
 * Keeps entities as text in the key-value store under getId and, when a cache is given, the read
 * objects in it under the same id. add writes the JSON text first and then caches the entity.
 * getItem and read look in the cache before parsing, and every successful parse fills the cache,
 * so each stored text is parsed at most once while it stays cached. findAll goes through every
 * stored entry by way of read, and remove clears the cache before the store.
 */
package data;

import android.content.Context;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.promise.ItemStore;
import repository.OrderedRepository;
import storage.PolicySerializer;
import storage.ReorderableStore;
import store.FlagStore;
import store.KeyValueStore;

/**
 * A persisted collection of entities of one class, kept by id in a named key-value store (their
 * JSON: toJson()/fromJson(JSONObject) when the class has them). The read entities are kept in
 * the cache given. The id of an entity is its key (getKey) unless a subclass says otherwise.
 */
public abstract class BaseRepository implements ItemStore, PolicySerializer, ReorderableStore<Integer> {
    protected final Context context;
    protected final Class type;
    protected final KeyValueStore store;
    protected final FlagStore cache;

    protected BaseRepository(Context context, String name, Class type, FlagStore cache) {
        this.context = context;
        this.type = type;
        this.store = new KeyValueStore(context).open(name);
        this.cache = cache;
    }

    @Override
    public abstract Object getKey(Object entity);

    @Override
    public Object getId(Object entity) {
        // A null key becomes the text "null", so all entities without a key share one entry.
        return String.valueOf(getKey(entity));
    }

    public int count() {
        return store.size();
    }

    @Override
    public List findAll() {
        List all = new ArrayList();
        for (Map.Entry<String, Object> entry : store.getAll().entrySet()) {
            Object entity = read(entry.getKey(), (String) entry.getValue());
            // Entries that read turns into null are left out, so findAll can return fewer entities
            // than count reports.
            if (entity != null)
                all.add(entity);
        }
        return all;
    }

    public void add(Object entity) {
        String id = (String) getId(entity);
        store.put(id, write(entity));
        if (cache != null)
            cache.put(id, entity);
    }

    public void save(Object entity) {
        add(entity);
    }

    @Override
    public void putItem(Object item) {
        add(item);
    }

    @Override
    public Object getItem(String key) {
        // A cache hit returns without touching the store. A miss parses the stored text, and read
        // caches the result.
        Object cached = cache != null ? cache.get(key) : null;
        if (cached != null)
            return cached;
        Object value = store.get(key);
        return value != null ? read(key, value.toString()) : null;
    }

    @Override
    public boolean containsKey(String keyId) {
        return keyId != null && store.contains(keyId);
    }

    public boolean remove(String key) {
        // The cache is cleared first, so getItem cannot return the removed entity from the cache.
        if (cache != null)
            cache.remove(key);
        return store.remove(key);
    }

    /** Exchanges the places of the entities at two positions (an OrderedRepository keeps them). */
    @Override
    public void move(Integer from, Integer to) {
        // Only an OrderedRepository reorders. In every other subclass, move does nothing.
        if (this instanceof OrderedRepository)
            ((OrderedRepository) this).swap(from, to);
    }

    String write(Object entity) {
        try {
            // Needs a public no-argument toJson. If the method is missing, inaccessible or throws,
            // Gson serializes the fields instead.
            Method toJson = entity.getClass().getMethod("toJson");
            return String.valueOf(toJson.invoke(entity));
        } catch (ReflectiveOperationException e) {
            return new com.google.gson.Gson().toJson(entity);
        }
    }

    Object read(String id, String text) {
        if (text == null)
            return null;
        Object cached = cache != null ? cache.get(id) : null;
        if (cached != null)
            return cached;
        Object entity;
        try {
            Method fromJson = type.getMethod("fromJson", JSONObject.class);
            // fromJson is invoked without a target, so it must be static and take a JSONObject.
            // When it is missing, Gson maps the text onto the class. Any other failure, such as
            // invalid JSON text, is printed and gives null.
            entity = fromJson.invoke(null, new JSONObject(text));
        } catch (NoSuchMethodException e) {
            entity = new com.google.gson.Gson().fromJson(text, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (cache != null && entity != null)
            cache.put(id, entity);
        return entity;
    }
}

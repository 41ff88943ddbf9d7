/*
 * Keeps one CacheFactory per name in a static concurrent map, creating it on the first request;
 * later requests for that name return the same object. Every getter without a name returns the
 * instance named default.
 */
package async;

import java.util.concurrent.ConcurrentHashMap;

import app.manager.ManagerBase;

/**
 * The shared, named task caches of the application. The default one serves callers that name
 * none.
 */
public class CacheFactory extends ManagerBase {
    static final String DEFAULT_NAME = "default";
    static final ConcurrentHashMap<String, CacheFactory> instances = new ConcurrentHashMap<>();

    CacheFactory(String name) {
        super(name);
    }

    public static CacheFactory getInstance(String name) {
        // computeIfAbsent creates at most one instance per name, even when threads ask at the same
        // time.
        return instances.computeIfAbsent(name, CacheFactory::new);
    }

    public static CacheFactory getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static CacheFactory getDefault() {
        return getInstance();
    }

    public static CacheFactory getDefaultCache() {
        return getInstance();
    }

    public static CacheFactory getExecutor() {
        return getInstance();
    }

    public static CacheFactory getRegistry() {
        return getInstance();
    }
}

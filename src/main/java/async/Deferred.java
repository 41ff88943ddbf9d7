package async;

import app.cache.DeferredPromise;

/**
 * A DeferredPromise under the name the monetization code gives it.
 */
public class Deferred<T> extends DeferredPromise {
}

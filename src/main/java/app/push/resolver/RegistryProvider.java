package app.push.resolver;

import keys.LookupKey;

/**
 * Finds the registry of a business, loading it when asked to and absent.
 */
public interface RegistryProvider {
    Registry resolve(LookupKey business, boolean loadIfAbsent);
}

package app.push.resolver;

import keys.LookupKey;

/**
 * Registre unique, exposé par un résolveur fixe.
 */
public class PusherRegistry implements Registry {

    /** Instance unique du registre. */
    static final PusherRegistry instance = new PusherRegistry();

    /**
     * One resolver for the whole process, so every caller of getResolver gets the same object.
     */
    private static final RegistryProvider resolver =
            new FixedResolver();

    /** @return le résolveur partagé. */
    public static RegistryProvider getResolver() {
        return resolver;
    }

    /**
     * Résolveur fixe : retourne toujours la même instance, peu importe le business.
     */
    public static class FixedResolver implements RegistryProvider {

        /**
         * Every business key resolves to the same instance and loadIfAbsent has no effect, so all
         * callers share one registry.
         */
        @Override
        public Registry resolve(LookupKey business, boolean loadIfAbsent) {
            return instance;
        }

    }

}

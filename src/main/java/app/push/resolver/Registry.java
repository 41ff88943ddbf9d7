package app.push.resolver;

/**
 * A registry a {@link RegistryProvider} resolves (PusherRegistry: the pushers of survey results).
 */
public interface Registry {
}

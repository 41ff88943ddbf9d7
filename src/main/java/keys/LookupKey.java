package keys;

/**
 * The key a registry is looked up by (the business it serves).
 */
public interface LookupKey {
}

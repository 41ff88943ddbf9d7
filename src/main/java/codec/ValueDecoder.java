package codec;

/**
 * Turns a value into another (a position into its hint, a file into whether it is outdated, a
 * template into its text).
 */
public interface ValueDecoder<R, P> {
    R decode(P value);
}

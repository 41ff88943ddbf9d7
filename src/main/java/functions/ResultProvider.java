package functions;

/**
 * Gives a result when asked (a completion that may run now or later).
 */
public interface ResultProvider {
    Object get();
}

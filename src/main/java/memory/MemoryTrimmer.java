package memory;

/**
 * Frees memory around a large allocation: prepare() before it (runs the collector so the
 * allocation finds room), release() after an OutOfMemoryError (runs the collector once more).
 */
public final class MemoryTrimmer {
    private MemoryTrimmer() {
    }

    public static void prepare() {
        System.gc();
    }

    public static void release() {
        Runtime.getRuntime().gc();
    }
}

package work;

/**
 * Log tags of the background work: the worker's name after a common prefix, kept within the 23
 * characters a log tag may have.
 */
public final class WorkLogger {

    static final String PREFIX = "Work:";
    static final int MAX_TAG_LENGTH = 23;

    private WorkLogger() {
    }

    public static String tagWithPrefix(String tag) {
        String full = PREFIX + tag;
        return full.length() > MAX_TAG_LENGTH ? full.substring(0, MAX_TAG_LENGTH) : full;
    }
}

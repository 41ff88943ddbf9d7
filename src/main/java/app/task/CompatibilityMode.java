package app.task;

/**
 * Whether a package is converted to play in compatibility mode (for older readers) or back to the
 * current format.
 */
public enum CompatibilityMode {
    COMPAT_ENABLED,
    COMPAT_DISABLED
}

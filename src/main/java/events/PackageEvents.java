package events;

/**
 * Names of the package events dispatched on the app's event bus (app.events.Analytics).
 * PACKAGE_OPENING: a premium package is about to open; variables (Deferred allowing the opening,
 * the QPackage).
 */
public final class PackageEvents {
    public static final String PACKAGE_OPENING = "package_opening";

    private PackageEvents() {
    }
}

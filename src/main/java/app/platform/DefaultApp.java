package app.platform;

import com.google.firebase.FirebaseApp;

/**
 * The app's default Firebase app.
 */
public final class DefaultApp {

    private DefaultApp() {
    }

    public static FirebaseApp get() {
        return FirebaseApp.getInstance();
    }
}

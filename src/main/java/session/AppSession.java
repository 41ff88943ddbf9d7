package session;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.engines.QSystem;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import java.io.File;

import app.core.AnalyticsProvider;
import app.core.PreviewOptions;
import app.image.ImageLoader;
import app.cache.PackageImageLoader;

/**
 * The state of the running app that the screens share: whether the user is premium (a licence
 * held, as Monetizer tells), the packages' source of the app (its runtime), and the play state
 * kept per package.
 */
public class AppSession {
    static final AppSession INSTANCE = new AppSession();
    static Runtime runtime;

    public static AppSession getInstance() {
        return INSTANCE;
    }

    public static boolean isPremium() {
        return Monetizer.isPremium();
    }

    public static Runtime getRuntime() {
        if (runtime == null)
            runtime = new Runtime();
        return runtime;
    }

    /** Forgets the play state kept for the package (a paused play resumes from the start). */
    public void clearPlayState(String uri) {
        if (uri != null)
            AnalyticsProvider.getStorage("play_state").remove(uri);
    }

    /**
     * The app's own source of packages (the default one), and the storage system of its files:
     * packages of another system cannot be moved or copied from the screens.
     */
    public static class Runtime implements PreviewOptions {
        PreviewOptions source() {
            return AnalyticsProvider.getDefault();
        }

        public QSystem getSystem() {
            File dir = AnalyticsProvider.getInstance().getFilesDir();
            return Quasatro.resolveQSystem(dir.toURI().toString());
        }

        @Override
        public void addPackageEventListener(PackageEventListener listener) {
            source().addPackageEventListener(listener);
        }

        @Override
        public void removePackageEventListener(PackageEventListener listener) {
            source().removePackageEventListener(listener);
        }

        @Override
        public ImageLoader getImageLoader(QPackage pack) {
            return source().getImageLoader(pack);
        }

        @Override
        public PackageImageLoader getPackageImageLoader() {
            return source().getPackageImageLoader();
        }
    }
}

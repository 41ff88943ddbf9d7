package app.analytics;

import android.content.Context;

import com.quasatro.core.io.QPackage;

/**
 * The play actions of QcmFileActions under the name the lists and viewers use; play gives the
 * package's user password, when known, so that a protected package opens without asking it.
 */
public abstract class PackagePlayer extends QcmFileActions {

    public static boolean play(Context context, QPackage qPackage, String source, String settingsName, String password) {
        return playPackageChecked(context, qPackage, source, settingsName, password);
    }
}

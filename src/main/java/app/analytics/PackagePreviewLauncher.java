/*
 * Opens a package for viewing. Packages already in the project manager go to the project viewer
 * editor, and all others go to the previewer play flow. Both methods return true once the start
 * call returns, and false after printing any exception thrown along the way.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import app.core.AnalyticsProvider;
import com.android.qmaker.core.app.editor.PlayFlow;

import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public abstract class PackagePreviewLauncher {

    public static final boolean previewPackage(Context context, QPackage qPackage) {
        return previewPackageWithSettings(context, qPackage, null);
    }

    public static final boolean previewPackageWithSettings(Context context, QPackage qPackage, String configuratorName) {
        try {
            // Known projects open in the project viewer, other packages in the previewer
            if (AnalyticsProvider.getProjectManager().contains(qPackage)) {
                QcmMaker.getInstance()
                        .createEditorBuilder()
                        .setActivityClass(ProjectViewerActivity.class)
                        .setPackage(qPackage)
                        .start(context);
            } else {
                PlayFlow mapping = QcmMaker.getInstance()
                        .createPlayFlow()
                        .setPackage(qPackage)
                        .setActivityClass(PreviewerActivity.class)
                        .setMode(PlayFlow.Mode.PREVIEWER);
                // The configurator name goes into the previewer extras under
                // play_setting_configurator_name. A null name adds no extras, and the project
                // viewer path does not use the name at all.
                if (configuratorName != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("play_setting_configurator_name", configuratorName);
                    mapping.setExtras(bundle);
                }
                mapping.start(context);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

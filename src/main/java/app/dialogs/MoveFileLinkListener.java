/*
 * Handles the link in the copy-location dialog built by OpenEditorCopyTask. A click hands the
 * package loaded by ProjectViewerActivity, not the copy, to AppUtils.canOpenPackage; long clicks
 * do nothing.
 */
package app.dialogs;

import android.app.Activity;

import app.analytics.AppUtils;
import app.text.ClickableLinkMovement;

import com.quasatro.core.io.QPackage;

class MoveFileLinkListener implements ClickableLinkMovement.LinkClickListener {
    final OpenEditorCopyTask task;
    final Activity activity;
    final QPackage file;

    MoveFileLinkListener(OpenEditorCopyTask task, Activity activity, QPackage file) {
        this.task = task;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onLinkClicked(String linkId, ClickableLinkMovement.LinkInfo linkInfo, String linkText) {
        AppUtils.canOpenPackage(this.activity, this.file);
    }

    @Override
    public void onLongClick(String linkId) {
    }
}

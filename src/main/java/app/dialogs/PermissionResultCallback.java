/*
 * Unwraps the Boolean passed to onComplete and builds a ButtonSpec from it. A false result, or a
 * missing callback, ends without calling anything.
 */
package app.dialogs;

import android.net.Uri;

import app.cache.ButtonSpec;
import app.cache.PermissionUtils.PersistResult;
import app.promise.CompletionCallback;
import app.bootstrap.WorkspaceStorage.UriAlternatives;

import com.quasatro.core.io.QPackage;

/**
 * On confirmation, hands the callback a result carrying the file's uri, marked as persisted.
 */
class PermissionResultCallback implements CompletionCallback {
    final CompletionCallback callback;
    final UriAlternatives alternatives;
    final QPackage packageFile;

    PermissionResultCallback(CompletionCallback callback, UriAlternatives alternatives, QPackage packageFile) {
        this.callback = callback;
        this.alternatives = alternatives;
        this.packageFile = packageFile;
    }

    public void onResult(Boolean confirmed) {
        if (confirmed) {
            if (this.callback != null) {
                // The alternatives' file uri is preferred; only without it is the package's uri
                // string parsed.
                Uri uri = this.alternatives.hasFileUri() ? this.alternatives.getFileUri() : Uri.parse(this.packageFile.getUriString());
                // The uri goes in first, the slot that GrantedAccessRunnable and
                // UriAccessCheckCallback read as a Uri.
                ButtonSpec spec = new ButtonSpec(uri, 3, PersistResult.PERSISTED);
                this.callback.onComplete(spec);
            }
        }
    }

    @Override
    public void onComplete(Object result) {
        this.onResult((Boolean) result);
    }
}

package com.android.qmaker.core.app.editor;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.util.List;

import app.host.PreviewHost;

/**
 * A screen that edits a package (ProjectViewerActivity): the file being edited and the resources
 * added to or taken out of it since the last save.
 */
public interface PackageEditor extends PreviewHost {
    QcmFile getFile();

    /** URIs of the resources put in the package since the last save. */
    List getPendingAppendUris();

    /** URIs of the resources to delete from the package on the next save. */
    List getPendingDeleteUris();

    boolean hasPendingResources();

    EditorOptions.Provider getEditorOptions();

    Bundle getBundle();

    @Override
    default QPackage getQPackage() {
        return getFile();
    }
}

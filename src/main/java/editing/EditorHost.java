package editing;

import com.android.qmaker.core.app.editor.Snapshots;
import com.quasatro.core.interfaces.QcmProvider;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.util.List;

/**
 * The screen that edits a questionnaire, as its pages, its saves and its snapshots see it: the
 * file being edited, its questions, the editor's metadata and the resources added or removed
 * since the last save.
 */
public interface EditorHost extends QcmProvider {
    QcmFile getEditingFile();

    /** Rebinds the pages and the dashboard after a change of the questions. */
    void refresh();

    /** The snapshot session of this editor, or null. */
    Snapshots.Shooter getSnapshotShooter();

    Bundle getEditorMetadata();

    /** URIs of the resources put in the package by the pages since the last save. */
    List getAppendedResources();

    /** URIs of the resources the pages took out since the last save, to delete on save. */
    List getDeletedResources();

    boolean hasUnsavedChanges();

    Object removePageAt(int index);
}

package migration;

import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.List;

import app.qcm.ProjectStore;
import app.qcm.QcmManager;
import worker.WorkerTask;

/**
 * Copies the projects of the DUAL mode's project store into the workspace, as the switch to the
 * SINGLE workspace mode needs; the result counts what was copied and what failed.
 */
public class WorkspaceMigrationTask extends WorkerTask {

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        ProjectStore store = (ProjectStore) args.get(0);
        MigrationResult result = new MigrationResult();
        for (QProject project : store.isSilent() ? store.getProjects() : new ArrayList<QProject>()) {
            try {
                if (!(project instanceof QcmFile))
                    throw new IllegalArgumentException(project.getUriString());
                QcmManager.getWorkspace().writeQcm((QcmFile) project, ((QcmFile) project).getTitle(), null);
                result.migrated.add(project.getUriString());
            } catch (Exception e) {
                result.failed.add(project.getUriString());
            }
        }
        notifySuccess(result);
    }

    @Override
    public MigrationResult getResult() {
        return (MigrationResult) super.getResult();
    }

    /** The projects copied into the workspace and those that could not be. */
    public static class MigrationResult {
        public final List<String> migrated = new ArrayList<>();
        public final List<String> failed = new ArrayList<>();

        @Override
        public String toString() {
            return migrated.size() + " migrated, " + failed.size() + " failed";
        }
    }
}

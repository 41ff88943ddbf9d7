package app.task;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;

import worker.WorkerTask;

/**
 * A task working through a list of packages (projects), telling its listeners about each one on
 * the main thread: its index and the result of the action on it (1 done, 0 failed).
 */
public abstract class ProjectTask<T> extends WorkerTask<T> {
    /** Flag of a migration run: packages already in the destination are left out. */
    public static final int MIGRATION_FILTER = 1;

    public interface ProjectListener {
        void onPackageProcessed(List projectList, QPackage project, int index, int actionResult);
    }

    final List<ProjectListener> listeners = new ArrayList<>();

    public ProjectTask addListener(ProjectListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        return this;
    }

    protected void notifyProcessed(List projects, QPackage project, int index, int actionResult) {
        List<ProjectListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        postTask(() -> {
            for (ProjectListener listener : copy)
                listener.onPackageProcessed(projects, project, index, actionResult);
        });
    }
}

package app.task;

import com.quasatro.core.io.QProject;

import java.util.ArrayList;
import java.util.List;

import app.qcm.ProjectStore;
import worker.WorkerTask;

/**
 * Removes every project of a ProjectStore (argument 0); the result tells which were removed and
 * which could not be.
 */
public class ClearTask extends WorkerTask {

    @Override
    protected void execute(PromiseArgs args) throws Exception {
        ProjectStore store = (ProjectStore) args.get(0);
        Result result = new Result();
        for (QProject project : store.getProjects()) {
            if (store.delete(project))
                result.removed.add(project);
            else
                result.kept.add(project);
        }
        notifySuccess(result);
    }

    /** The outcome of a clearing: the projects removed and those that stayed. */
    public static class Result {
        final List<QProject> removed = new ArrayList<>();
        final List<QProject> kept = new ArrayList<>();

        @Override
        public String toString() {
            return removed.size() + " removed, " + kept.size() + " kept";
        }
    }
}

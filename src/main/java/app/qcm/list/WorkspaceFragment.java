package app.qcm.list;

/**
 * The single page of HomeActivity: the quizzes of the user's workspace.
 */
public class WorkspaceFragment extends PackageBrowserFragment {

    public static WorkspaceFragment newInstance() {
        return new WorkspaceFragment();
    }
}

package app.qcm.list;

/**
 * The quiz page of MySpaceActivity (page 0): the quizzes of the user's space.
 */
public class PackageListFragment extends PackageBrowserFragment {

    public static PackageListFragment newInstance() {
        return new PackageListFragment();
    }
}

package app.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import java.util.List;

public abstract class FragmentFinder {
    /**
     * Returns the first fragment that is an DialogFragment, or null when none is attached.
     */
    public static DialogFragment findFragment(FragmentActivity activity) {
        List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
        if (fragmentList != null)
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof DialogFragment) {
                    return (DialogFragment) fragment;
                }
            }
        return null;
    }

}

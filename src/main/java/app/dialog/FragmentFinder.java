package app.dialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.e_2;

import java.util.List;

public abstract class FragmentFinder {
    /**
     * Returns the first fragment that is an e_2, or null when none is attached.
     */
    public static e_2 findFragment(FragmentActivity activity) {
        List<Fragment> fragmentList = activity.getSupportFragmentManager().getFragments();
        if (fragmentList != null)
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof e_2) {
                    return (e_2) fragment;
                }
            }
        return null;
    }

}

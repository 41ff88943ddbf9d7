/*
 * Gives fragments by position, plus the page count and the current position.
 */
package app.promise;

import androidx.fragment.app.Fragment;

public interface FragmentPager {
    Fragment getFragment(int pos);
    int getPageCount();
    int getCurrentPosition();
}

/*
 * Checks MainPagerAdapter inside a ViewPager on a Robolectric activity. The pager must start on
 * page 0, and page 1's title must come from page_title_second. Moving to page 1 must show the
 * fragment that getFirstFragment returns, with its view placed in the pager. The pager gets its id
 * before the adapter is set, and the main looper is idled after each change so that fragment
 * transactions finish before the checks.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResIdsBlockF;
import app.resources.ResourceIds;

/** The home pager pages from the quiz library (page 0) to the projects (page 1), one list fragment each. */
@RunWith(RobolectricTestRunner.class)
public class MainPagerAdapterTest {

    @Test
    public void pagesFromTheLibraryToTheProjects() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // Fragment pager adapters attach page fragments into a container found by id, so the pager
        // needs an id before the adapter is set.
        pager.setId(ResIdsBlockF.view_pager);
        activity.setContentView(pager);
        MainPagerAdapter adapter = new MainPagerAdapter(activity);
        pager.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, pager.getCurrentItem());
        // While page 0 is current, the fragment from getSecondFragment is expected to be attached
        // already.
        assertTrue(adapter.getSecondFragment().isAdded());
        assertEquals(activity.getString(ResourceIds.page_title_second), adapter.getPageTitle(1).toString());

        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // getItem(1) must be the same object getFirstFragment returns, and that fragment's view
        // must sit directly inside the pager.
        assertSame(adapter.getFirstFragment(), adapter.getItem(1));
        assertSame(pager, adapter.getFirstFragment().getView().getParent());
    }
}

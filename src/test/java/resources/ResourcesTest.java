/*
 * Robolectric tests that the app's resources resolve: a string by its holder field and by a fixed
 * numeric id, a colour by a literal id, and two items of the settings menu after inflation. After
 * each test, it waits for the start-up checks to end.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res2.ColorRes;
import app.resources.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    @Test
    public void stringsResolveByHolderNameAndByPinnedNumber() {
        Context context = RuntimeEnvironment.getApplication();
        // 2131951893 is app_name's id in the first commit's R; public.xml keeps it.
        assertEquals(context.getString(Strings.app_name), context.getString(2131951893));
        assertEquals("15 points used.", context.getString(ResourceIds.Ka, 15));
        // ColorRes.idAccent holds its literal id; the colour pinned there is the accent.
        assertEquals(0xFFFF4081, context.getColor(ColorRes.idAccent));
    }

    @Test
    public void settingsMenuHasTheItemsThePlayerSettingsRead() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The PopupMenu serves only to supply an empty Menu to inflate into; the decor view is
        // just the anchor it needs.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.getMenuInflater().inflate(Menus.settings, menu);
        assertNotNull(menu.findItem(Ids.action_reset));
        // getTitle gives a CharSequence, so it is turned into a String for assertEquals.
        assertEquals("Help", menu.findItem(Ids.action_help).getTitle().toString());
    }
}

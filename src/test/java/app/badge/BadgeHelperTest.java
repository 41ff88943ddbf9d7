/*
 * Checks BadgeHelper and CountBadge under Robolectric. Attaching to a drawable that already
 * carries a badge must reuse that badge. A negative count must be refused.
 */
package app.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeHelperTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        // Runs after each test and may block, which is why the method declares
        // InterruptedException.
        host.StartUp.settle();
    }

    @Test
    public void attachingTwiceReusesTheBadgeLayer() {
        CountBadge.Factory factory = new CountBadge.Factory(
                BadgeShape.circle(0.5f, Gravity.TOP | Gravity.END), Color.RED, Color.WHITE);
        BadgeHelper first = BadgeHelper.attach(new ColorDrawable(Color.BLUE), factory);
        // The second attach gets the LayerDrawable that the first attach produced. It must find
        // the existing badge and keep two layers, the base and the badge, rather than stacking a
        // third.
        BadgeHelper second = BadgeHelper.attach(first.drawable, factory);

        assertSame(first.badge, second.badge);
        assertEquals(2, ((LayerDrawable) second.drawable).getNumberOfLayers());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeCountIsRefused() {
        // A count of -1 must throw IllegalArgumentException.
        new CountBadge(BadgeShape.circle(0.5f, Gravity.TOP), Color.RED, Color.WHITE).setCount(-1);
    }
}

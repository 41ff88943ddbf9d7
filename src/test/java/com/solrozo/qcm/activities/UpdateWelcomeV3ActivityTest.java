/*
 * Drives the update tour with its next button. Two clicks move the pager from page 0 to page 2,
 * where the button shows the done label and nothing has been started yet. A third click starts the
 * home screen and finishes the tour. Each click is followed by idling the main looper, so posted
 * page changes and starts run before the assertions.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update tour pages with its next button to its last page, then opens home. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWelcomeV3ActivityTest {

    @Test
    public void nextPagesToTheEndThenOpensHome() {
        UpdateWelcomeV3Activity tour = Robolectric.buildActivity(UpdateWelcomeV3Activity.class).setup().get();
        // The fast-paging warning was already given once: paging goes on without it.
        tour.fastSlideWarned = true;
        TextView next = tour.findViewById(R.id.nextButton);

        assertEquals(0, tour.pager.getCurrentItem());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, tour.pager.getCurrentItem());
        assertEquals(tour.getString(R.string.doneLabel), next.getText().toString());
        // getNextStartedActivity consumes the intent it returns, so null here shows that reaching
        // the last page started nothing, and the later read sees only the third click's start.
        assertNull(shadowOf(tour).getNextStartedActivity());

        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent home = shadowOf(tour).getNextStartedActivity();
        assertNotNull(home);
        assertEquals(QcmMaker.getHomeActivityClass().getName(), home.getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }
}

/*
 * Checks ContributionAdapter inside a real RecyclerView with a LinearLayoutManager in a
 * Robolectric activity. Two contributions must become two child rows whose author_name views show
 * the authors' names in order. A click listener set afterwards must receive the clicked item, the
 * very object getItem returns, together with its position. The list is set as the activity content
 * and the main looper idled, so layout creates the rows before they are inspected.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Author;
import com.solrozo.qcm.entities.Contribution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.resources.ViewIds;

/** The contributions list (as AuthorContributionDialog joins it) shows one row per contribution. */
@RunWith(RobolectricTestRunner.class)
public class ContributionAdapterTest {

    @Test
    public void showsTwoContributionsAndReportsTheClickedOne() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Wrapping in an ArrayList hands the adapter a resizable list instead of the fixed-size
        // one that Arrays.asList returns.
        ContributionAdapter adapter = new ContributionAdapter(new ArrayList<>(Arrays.asList(
                new Contribution(new Author("a1", "Alice"), 60), new Contribution(new Author("a2", "Bob"), 40))));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getChildCount());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(ViewIds.author_name)).getText().toString());
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(ViewIds.author_name)).getText().toString());

        Object[] clicked = new Object[2];
        // The listener is set after layout, and the test expects clicks on the rows already bound
        // to reach it.
        adapter.setOnContributionClickListener((v, contribution, position) -> { clicked[0] = contribution; clicked[1] = position; });
        // Clicking the second row's clickable view should report position 1 and the second
        // contribution.
        list.getChildAt(1).findViewById(ViewIds.clickable).performClick();
        assertSame(adapter.getItem(1), clicked[0]);
        assertEquals(1, clicked[1]);
    }
}

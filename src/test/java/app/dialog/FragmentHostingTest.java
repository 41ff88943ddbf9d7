/*
 * Uses the plain androidx fragment APIs in a Robolectric AppCompatActivity. A fragment added by
 * tag must get its view placed in the given container and be resumed with the activity. It must
 * lose its view and its activity when the activity is destroyed. LabelFragment records its
 * lifecycle calls in order.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The screens' fragment frame: a fragment's view sits in its container and follows the activity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostingTest {

    public static class LabelFragment extends Fragment {
        /**
         * Each lifecycle call appends its name here, so the test can assert both which calls ran
         * and in what order.
         */
        final StringBuilder calls = new StringBuilder();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView label = new TextView(inflater.getContext());
            // Arguments must be set before the fragment is added, because getArguments returns
            // null otherwise.
            label.setText(getArguments().getString("label"));
            return label;
        }

        @Override
        public void onResume() {
            calls.append("resume ");
        }

        @Override
        public void onDestroyView() {
            calls.append("destroyView");
        }
    }

    @Test
    public void addedFragmentIsAttachedToItsContainerAndFollowsTheActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        // The transaction finds its container by id inside the content view, so the new
        // FrameLayout needs an id.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        LabelFragment fragment = new LabelFragment();
        Bundle args = new Bundle();
        args.putString("label", "Quizzes");
        fragment.setArguments(args);

        // commit only schedules the transaction; idling the main looper runs it.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment, "list").commit();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(fragment, activity.getSupportFragmentManager().findFragmentByTag("list"));
        // The fragment's view must be the container's first child.
        assertSame(fragment.getView(), container.getChildAt(0));
        assertEquals("Quizzes", ((TextView) fragment.getView()).getText().toString());
        assertTrue(fragment.isResumed());

        // Driving the activity to destroyed must remove the view from the container and detach the
        // fragment. The calls read "resume destroyView", so onResume ran once before the view was
        // destroyed.
        controller.pause().stop().destroy();
        assertEquals("resume destroyView", fragment.calls.toString());
        assertEquals(0, container.getChildCount());
        assertNull(fragment.getActivity());
    }
}

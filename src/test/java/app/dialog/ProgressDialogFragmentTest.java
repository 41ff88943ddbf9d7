/*
 * Shows a ProgressDialogFragment through createAndShow, then idles the main looper so the fragment
 * transaction runs. It reads the message through the dialog's shadow, and checks that dismiss
 * removes the fragment from the manager.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A dialog fragment of the app shows its dialog through the activity's fragment manager until dismissed. */
@RunWith(RobolectricTestRunner.class)
public class ProgressDialogFragmentTest {

    @Test
    public void showsItsProgressDialogUntilDismissed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        ProgressDialogFragment fragment = ProgressDialogFragment.createAndShow(activity, "Saving...");
        // Fragment transactions are posted to the main looper, so the dialog exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment.isDialogShowing());
        // The fragment's dialog is a platform ProgressDialog, which is why the shadow can return
        // the message.
        assertEquals("Saving...", shadowOf((ProgressDialog) fragment.getDialog()).getMessage().toString());

        fragment.dismiss();
        // dismiss also goes through a transaction and needs the looper idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(fragment.isAdded());
        // No fragment may remain in the activity's manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}

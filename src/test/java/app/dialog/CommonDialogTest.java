/*
 * Drives CommonDialog inside a Robolectric activity. A test configures it through setters, shows
 * it under a tag, and advances the main looper so the delayed view setup runs. It then inspects
 * the views or presses buttons.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quasatro.quizzer.core.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's common dialog: shows its title, message and buttons and reports the button pressed. */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    @Test
    public void twoButtonDialogCallsBackThePressedButtonAndCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Integer> pressed = new ArrayList<>();
        CommonDialog dialog = new CommonDialog();
        dialog.setTitle("Delete quiz");
        dialog.setMessage("Delete this quiz?");
        dialog.setButtonTexts("Delete", "Keep");
        // The listener records the which-constant of every button press.
        dialog.addButtonListener((d, which) -> pressed.add(which));

        dialog.showDialog(activity, "confirm");
        // The dialog fills its views 50 ms after it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(dialog.isDialogShowing());
        assertEquals("Delete quiz", ((TextView) dialog.getContentView().findViewById(R.id.my_dialog_title)).getText().toString());
        assertEquals("Delete this quiz?", dialog.getMessageString());
        // setButtonTexts takes the positive text first and the negative second, so "Keep" is on
        // the negative button.
        Button keep = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Keep", keep.getText().toString());

        // After the click the looper is idled so posted work runs. The listener must then have
        // exactly one BUTTON_NEGATIVE entry, and the dialog must be closed.
        keep.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pressed.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) pressed.get(0));
        assertFalse(dialog.isDialogShowing());
    }

    /** A prefilled input that fits the dialog's pattern (with no hint) opens with OK enabled. */
    @Test
    public void aPrefilledInputThatFitsThePatternEnablesOk() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CommonDialog dialog = new CommonDialog();
        dialog.setTitle("Points");
        dialog.setInputText("42");
        // The text is set before the pattern, so this tests that the check also covers prefilled
        // input: "42" matches \d+.
        dialog.setInputRegex("\\d+");
        dialog.setButtonTexts("OK", "Cancel");

        dialog.showDialog(activity, "points");
        // Idling for 100 ms covers the dialog's 50 ms delayed setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}

/*
 * Hands a CommonDialog to DialogActivity.showDialog from the application context, takes the intent
 * that call starts from the shadow application, and builds the activity from it. The main looper
 * is then idled so the dialog shows. The same dialog object is asserted on throughout, so the
 * activity must show the instance it was handed, both on first start and after recreate.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.dialog.CommonDialog;

/** DialogActivity shows, from any context, the dialog it is handed, and closes with it. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void showsTheDialogItIsHandedAndFinishesWhenItCloses() {
        Application app = RuntimeEnvironment.getApplication();
        CommonDialog dialog = new CommonDialog();
        dialog.setTitle("Licence");
        dialog.setMessage("The licence could not be registered.");
        dialog.setButtonTexts("OK", null);

        assertTrue(DialogActivity.showDialog(app, dialog));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());

        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
        // 100 ms of looper time lets the work posted on the main looper run before isDialogShowing
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog.isDialogShowing());
        assertEquals("The licence could not be registered.", dialog.getMessageString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, after which the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedActivityShowsTheDialogAgain() {
        Application app = RuntimeEnvironment.getApplication();
        CommonDialog dialog = new CommonDialog();
        dialog.setMessage("The licence could not be registered.");
        dialog.setButtonTexts("OK", null);
        DialogActivity.showDialog(app, dialog);

        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // a rotation
        DialogActivity recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertFalse("the recreated activity finished without its dialog", recreated.isFinishing());
        // The recreated activity shows the very dialog object handed at the start.
        assertTrue(dialog.isDialogShowing());
        assertEquals("The licence could not be registered.", dialog.getMessageString());
    }
}

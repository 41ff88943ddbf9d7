package com.android.qmaker.creator.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The editor's premium gate, for a user who bought nothing: the "Order" question type is not
 * applied. (The gates attach to the first application of a test JVM only, so this class holds
 * one test.)
 */
@RunWith(RobolectricTestRunner.class)
public class EditorOrderTypeGateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theOrderTypeIsNotAppliedForAnUnpaidUser() throws Exception {
        EditorActivity activity = EditorQuitDialogTest.openQuiz(folder.getRoot());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the gate attaches to the editor
        assertNotNull(Monetizer.getOrchestrator().getSession(activity));

        PopupWindow popup = activity.getCurrentPage().showQcmTypePopup().first;
        if (popup.isShowing()) // the gate may leave the popup to offer the locked types
            ((ViewGroup) popup.getContentView()).getChildAt(5).performClick(); // "Order"

        assertNotEquals("put_in_order", activity.getCurrentPage().getQcm().getType());
        assertFalse(activity.hasUnsavedChanges());
    }
}

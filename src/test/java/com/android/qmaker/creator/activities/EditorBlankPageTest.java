package com.android.qmaker.creator.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.quizzer.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.premium.PremiumOrchestrator;

/**
 * An empty quiz opens on a blank page, and each question typed gets a blank page after it, with
 * the premium gates of an unpaid user watching the pages shown (their own class: the gates take
 * in only the first editor of the process).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorBlankPageTest {

    @org.junit.After
    public void letStartUpEnd() throws InterruptedException {
        host.StartUp.settle();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachQuestionTypedGetsABlankPageAfterIt() throws Exception {
        String uri = "file://" + folder.getRoot().getAbsolutePath() + "/quiz.qcm";
        Quasatro.newQcmFile(uri, null, "quiz", new QSummary.Config(), new Bundle()).save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).setData(Uri.parse(uri));
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        for (int i = 0; i < 100 && PremiumOrchestrator.getInstance().getSession(activity) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertNotNull(PremiumOrchestrator.getInstance().getSession(activity));
        EditorActivityTest.waitFor(() -> activity.getCurrentPage() != null && activity.getCurrentPage().getView() != null);

        EditorActivityTest.type(activity.getCurrentPage(), "Capital of France?", "+Paris", "-Lyon");
        activity.next(null);
        EditorActivityTest.waitFor(() -> activity.getCurrentPosition() == 1 && activity.getCurrentPage() != null && activity.getCurrentPage().getView() != null);
        assertTrue(activity.getCurrentPage().getQcm().isBlank());
        EditorActivityTest.type(activity.getCurrentPage(), "2 + 2?", "-3", "+4");
        // On the last page, next appends a blank page and moves to it 500 ms later.
        activity.next(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        EditorActivityTest.waitFor(() -> activity.getCurrentPosition() == 2 && activity.getCurrentPage() != null);
        assertEquals(4, activity.getPageCount());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        EditorActivityTest.waitFor(() -> !activity.hasUnsavedChanges());

        assertEquals(2, Quasatro.read(uri).getQuestionnaire().getQuestionCount());
    }
}

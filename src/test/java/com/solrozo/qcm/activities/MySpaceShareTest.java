package com.solrozo.qcm.activities;

import static com.solrozo.qcm.activities.PreviewerActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.quizzer.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import app.dialog.CommonDialog;
import app.qcm.ProjectStore;

/**
 * A share from a list: My Space's project list shares a project from its row menu ("Share", a
 * publish share, where a failed share deletes the file).
 */
@RunWith(RobolectricTestRunner.class)
public class MySpaceShareTest {

    /** Writes a project (one question) at quiz, opens My Space's project list on it and its row's menu. */
    static MySpaceActivity openProjectMenu(File quiz, String title) throws Exception {
        quiz.getParentFile().mkdirs();
        QcmFile file = Quasatro.newQcmFile(quiz.toURI().toString(), null, title, new QSummary.Config(), new Bundle());
        Qcm qcm = new Qcm("Capital of France?");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        file.getQuestionnaire().getQcms().add(qcm);
        file.save();

        MySpaceActivity mySpace = Robolectric.buildActivity(MySpaceActivity.class, new Intent("action_goto_page").putExtra("page_index", 1)).setup().get();
        RecyclerView list = mySpace.getCurrentAdapter().getFirstFragment().getRecyclerView();
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.action).performClick();
        return mySpace;
    }

    @Test
    public void aListShareReportsSuccessAndTheQuizFileStays() throws Exception {
        // a device where the user granted storage
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File quiz = new File(ProjectStore.getInstance().getDirectory(), "shared.qcm");
        MySpaceActivity mySpace = openProjectMenu(quiz, "Shared quiz");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_load, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // the notice before the first share, then its Share button
        CommonDialog notice = (CommonDialog) mySpace.getSupportFragmentManager().findFragmentByTag("message");
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // the share ends as a success: its progress dialog closes and no failure shows
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(quiz.exists());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(quiz.toPath()), in.readAllBytes());
        }
    }
}

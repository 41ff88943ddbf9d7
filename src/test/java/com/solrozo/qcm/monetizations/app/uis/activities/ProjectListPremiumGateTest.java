/*
 * Writes a one-question quiz into the project store's directory, then builds the home pager in a
 * bare AppCompatActivity and moves it to the projects page, where the quiz appears as a row. Once
 * the list holds exactly one row and the premium orchestrator's isPremium returns true, it opens
 * the row's action popup and triggers Edit. A dialog showing the unlock or go-premium text is then
 * required, and any started activity must not be the editor.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import static com.solrozo.qcm.monetizations.app.uis.activities.MonetizationScreensTest.dialogShows;
import static com.solrozo.qcm.monetizations.app.uis.activities.MonetizationScreensTest.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.qmaker.creator.activities.EditorActivity;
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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import app.premium.PremiumOrchestrator;
import app.qcm.ProjectStore;
import app.ui.MainPagerAdapter;

/**
 * Without a licence, "Edit" on a project of the projects page (which names no screen to open)
 * shows the unlock offer instead of opening the editor. (The gates are process-wide, hence a class
 * of its own.)
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectListPremiumGateTest {

    @Test
    public void editingAProjectWithoutLicenceShowsTheUnlockOffer() throws Exception {
        File projects = ProjectStore.getInstance().getDirectory();
        // mkdirs lets save write into the directory on a fresh run; its result is ignored because
        // it is false when the directory already exists.
        projects.mkdirs();
        QcmFile file = Quasatro.newQcmFile(new File(projects, "quiz.qcm").toURI().toString(), null, "quiz", new QSummary.Config(), new Bundle());
        Qcm qcm = new Qcm("Capital of France?");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        // One question with one correct proposition goes into the questionnaire's list before
        // save, so the stored project is not empty.
        file.getQuestionnaire().getQcms().add(qcm);
        file.save();
        // The home pager's page 1 is the projects page.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(R.id.view_pager);
        activity.setContentView(pager);
        MainPagerAdapter adapter = new MainPagerAdapter(activity);
        pager.setAdapter(adapter);
        // false moves to the page without a scroll animation.
        pager.setCurrentItem(1, false);
        // The list is taken right after the page is set, while its rows come later, hence the wait
        // on the child count.
        RecyclerView list = adapter.getFirstFragment().getRecyclerView();
        // The premium gates are set up once billing, licences and trial have answered.
        idleUntil(() -> list.getChildCount() == 1 && PremiumOrchestrator.getInstance().isPremium());

        // The row's action view opens a PopupMenu; ShadowPopupMenu keeps the latest one shown, so
        // its Edit item can be triggered by id.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.action_edit, 0);
        String unlock = activity.getString(R.string.action_unlock), goPremium = activity.getString(R.string.action_go_premium);
        idleUntil(() -> dialogShows(unlock, goPremium));

        assertTrue(dialogShows(unlock, goPremium));
        // The application's shadow is read here; either nothing was started, or whatever started
        // is not the editor.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started == null || !EditorActivity.class.getName().equals(started.getComponent().getClassName()));
    }
}

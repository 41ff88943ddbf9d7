/*
 * Drives the editor's initial load: execute asks EditorActivity.loadQuestionnaire for a promise,
 * and on success applyQuestionnaire hands the questions to the pager adapter and dashboard, sets a
 * title of up to 20 characters and selects the starting page. The task succeeds at once for a
 * target of 0 or below, and through InitialPageListener when the pager reports the selection of a
 * later page. Errors and cancellation of the inner promise fail or cancel this task, and when it
 * finishes the requested orientation is reset unless the activity is finishing.
 */
package com.android.qmaker.creator.activities;

import android.content.pm.ActivityInfo;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.quasatro.core.entities.Questionnaire;

import utils.IconUtils;

import app.promise.Task2;

import async.AsyncTask;

class QuestionnaireLoadTask extends AsyncTask {
    final EditorActivity activity;
    Task2 loadRequest;
    ViewPager.OnPageChangeListener pageListener;

    QuestionnaireLoadTask(EditorActivity activity) {
        this.activity = activity;
    }

    private void applyQuestionnaire(Questionnaire questionnaire) {
        if (questionnaire != null) {
            activity.pagerAdapter.setQuestionnaire(questionnaire);
            String title = IconUtils.truncate(questionnaire.getTitle(), 20);
            activity.setTitle(IconUtils.orDefault(title, ""));
        } else Log.w("EditorActivity", "onPrepare: questionnaire is NULL");

        int targetPage;
        boolean allLocked = true;

        // After recreation the saved pageIndex, 0 when absent, and startCount are used, and no
        // blank pages are added.
        if (activity.hasSavedState()) {
            targetPage = activity.savedState.getInt("pageIndex");
            activity.startCount = activity.savedState.getInt("startCount", 0);
        } else {
            if (questionnaire == null) targetPage = 0;
            else {
                int count = questionnaire.getQuestionCount();
                allLocked = count <= 0;
                // A fresh open targets the last question; with zero questions the target is -1,
                // with no questionnaire it is 0, and in both cases two blank pages are added.
                targetPage = count - 1;
            }
            if (allLocked)
                activity.pagerAdapter.addBlankPages(2);
        }


        if (questionnaire != null) {
            activity.dashBoard.setup(questionnaire.getQcms(), activity);
        }

        activity.pagerAdapter.notifyDataSetChanged();

        // Loading completes once the target page has been selected
        if (targetPage > 0) {
            // Only a target above 0 waits for the listener; smaller targets succeed right after
            // setCurrentItem.
            this.pageListener = new InitialPageListener(this);
            activity.pager.addOnPageChangeListener(pageListener);
        }

        try {
            activity.pager.setCurrentItem(targetPage, false);
            activity.updatePageCounter();
            if (targetPage <= 0) setSuccess();
        } catch (Exception e) {
            // A failure detaches the listener so it cannot complete the failed task later.
            if (pageListener != null)
                activity.pager.removeOnPageChangeListener(pageListener);
            fail(e);
        }
    }

    private void cancelLoad(Void questionnaire) {
        cancel();
    }

    @Override
    protected void onCancelled() {
        // Cancelling also cancels the inner load promise and detaches a pending page listener.
        if (loadRequest != null) loadRequest.cancel();
        if (pageListener != null)
            activity.pager.removeOnPageChangeListener(pageListener);
    }

    @Override
    protected void execute(PromiseArgs args) {
        loadRequest = activity.loadQuestionnaire();
        loadRequest.onSuccess(result -> applyQuestionnaire((Questionnaire) result));
        // The inner promise's error becomes this task's failure, and its cancellation cancels this
        // task.
        loadRequest.onError(throwable -> handleLoadError(this, (Throwable) throwable))
                .onCancel(result -> cancelLoad((Void) result));
    }

    private static void handleLoadError(QuestionnaireLoadTask questionnaireLoadTask, Throwable error) {
        questionnaireLoadTask.fail(error);
    }

    @Override
    protected void onFinished(int state, Object result, Throwable error) {
        restoreOrientation(state, (Questionnaire) result, (Exception) error);
    }

    protected void restoreOrientation(int state, Questionnaire result, Exception error) {
        // Resets the requested orientation when the task finishes, whatever the outcome, unless
        // the activity is finishing.
        if (!activity.isFinishing()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


}

/*
 * Task body that reads the questionnaire named by the editor's intent through
 * loadQuestionnaireFromIntent and stores it on the activity as well as returning it; a QException
 * fails the task.
 */
package com.android.qmaker.creator.activities;

import android.util.Log;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QException;

import jobs.CallableTask;

import async.AsyncTask;

class QuestionnaireFromIntentGetter extends CallableTask {
    final EditorActivity activity;

    QuestionnaireFromIntentGetter(EditorActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Questionnaire doInBackground(AsyncTask.PromiseArgs args) throws QException {
        Log.d("EditorActivity", "initializeEditingQuestionnaire:readQuestionnaireFromIntentDataPromiseGetter reading from intent-data");

        return (activity.questionnaire = activity.loadQuestionnaireFromIntent());

    }
}

/*
 * Carries the survey play state from checkSurveyRequirements into the start dialog's callback.
 * When the dialog returns its bundle, the agreement flag is cleared. Play then starts at once if
 * the survey form needs no more input; otherwise the result dialog opens and FilledFormListener
 * completes the start.
 */
package app.analytics;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.cache.NullableParcelable;
import app.promise.CompletionCallback;
import app.resources.ResourceIds;
import app.survey.ui.SurveyDialogs;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.Bundle;
import com.quasatro.qcm.keystore.core.Form;
import com.quasatro.survey.core.entities.Survey;

class SurveyAgreementListener implements CompletionCallback<Bundle> {
    final String agreementKey;
    final Form form;
    final Context context;
    final NullableParcelable agreed;
    final Survey survey;
    final String source;
    final String settingsName;
    final String name;

    SurveyAgreementListener(String agreementKey, Form form, Context context, NullableParcelable agreed, Survey survey, String source, String settingsName, String name) {
        this.agreementKey = agreementKey;
        this.form = form;
        this.context = context;
        this.agreed = agreed;
        this.survey = survey;
        this.source = source;
        this.settingsName = settingsName;
        this.name = name;
    }

    public void handleBundle(Bundle bundle) {
        QcmFileActions.getPreferences().putBoolean(agreementKey, false);

        // A null form, or one with no empty fields, starts play now; the form content is added to
        // the bundle only when the form holds any.
        if (form == null || !form.hasEmptyFields()) {
            ToastUtils.makeToastFromResource(context, ResourceIds.message_survey_starting, Toast.LENGTH_SHORT).show();
            if (form != null && !form.isEmpty())
                bundle.putAll(form.getContentMap());
            QcmFileActions.startSurveyPlayer(context, survey, source, settingsName, name, bundle);
        } else
            SurveyDialogs.createResultDialog((FragmentActivity) context, form, (Boolean) agreed.getIfInstance(Boolean.class), new FilledFormListener(SurveyAgreementListener.this, bundle));
    }

    @Override
    public void onComplete(Bundle o) {
        handleBundle(o);
    }
}

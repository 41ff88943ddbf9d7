/*
 * Finishes a survey start once the result dialog returns a filled form. The form's values are
 * added to the bundle that the earlier start dialog collected. A starting toast is shown, and the
 * survey player is launched with the settings held by the outer SurveyAgreementListener.
 */
package app.analytics;

import android.widget.Toast;

import app.promise.CompletionCallback;
import app.resources.ResourceIds;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.Bundle;
import com.quasatro.qcm.keystore.core.Form;

class FilledFormListener implements CompletionCallback<Form> {
    final SurveyAgreementListener outer;
    final Bundle bundle;

    FilledFormListener(SurveyAgreementListener surveyAgreementListener, Bundle bundle) {
        this.outer = surveyAgreementListener;
        this.bundle = bundle;
    }

    public void onFormResult(Form form) {
        bundle.putAll(form.getContentMap());
        ToastUtils.makeToastFromResource(outer.context, ResourceIds.message_survey_starting, Toast.LENGTH_SHORT).show();
        QcmFileActions.startSurveyPlayer(outer.context, outer.survey, outer.source, outer.settingsName, outer.name, bundle);
    }

    @Override
    public void onComplete(Form o) {
        onFormResult(o);
    }
}

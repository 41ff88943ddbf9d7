/*
 * Supplies the texts for a survey result dialog and adds replay and correction buttons to its
 * builder. The constructor registers the instance as its own text provider, so getText answers the
 * numeric ids the result dialog asks for. It returns null when no activity is attached or the id
 * is unknown. createDialogBuilder extends the parent builder when the activity is a TestScreen. It
 * adds a neutral replay button if the survey allows replay, and a negative correction button if
 * the questionnaire enables auto-correction.
 */
package app.survey.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.TestResult;
import com.quasatro.survey.core.entities.Survey;
import com.quasatro.core.utils.PayLoad;

import app.format.TestInfoFormatter;
import app.promise.TestScreen;
import app.resources.ResourceIds;
import app.results.ResultDialog;
import app.results.ResultDialogFactory;

import java.util.List;

import utils.StringUtils;

public class SurveyResultDialog extends ResultDialogFactory implements ResultDialog.TextProvider {
    public SurveyResultDialog() {
        setTextProvider(this);
    }

    /**
     * Returns null while the dialog is not attached to an activity.
     */
    private String getStringRes(int resId) {
        return getActivity() == null ? null : getActivity().getString(resId);
    }

    @Override
    public String getText(int id, PayLoad payLoad) {
        // Ids 20 to 26 are the dialog's labels and ids 0 and 3 are sending-progress messages; any
        // other id returns null.
        switch (id) {
            case 20:
                return getStringRes(ResourceIds.result_heading);
            case 21:
                // Falls back to the default label when the activity is not a TestScreen or the
                // label lookup throws.
                try {
                    TestScreen scr = ((TestScreen) getActivity());
                    return TestInfoFormatter.getTestLabel(getActivity(), scr.getTestManager(), getStringRes(ResourceIds.result_default_label));
                } catch (Exception e) {
                    e.printStackTrace();
                    return getStringRes(ResourceIds.result_default_label);
                }
            case 22:
                return getStringRes(ResourceIds.result_subheading);
            case 23:
                return getStringRes(ResourceIds.replay);
            case 24:
                return getStringRes(ResourceIds.result_footer);
            case 25:
                return getStringRes(ResourceIds.show_correction);
            case 26:
                return getStringRes(ResourceIds.show_correction_alt);

            case 0:
                return getStringRes(ResourceIds.sending_result) + "...";
            case 3:
                // progress as "sent / total" repositories
                final Survey.Result result = (Survey.Result) payLoad.getVariable(0);
                final List repositories = (List) payLoad.getVariable(2);
                // Variable 0 is the survey result and variable 2 holds the repositories still to
                // send. With 4 repositories and 1 left, the text ends in 3/4.
                final int count = ((Survey) result.getSource()).getRepositories().size();
                return getStringRes(ResourceIds.sending_result) + " " + (count - repositories.size()) + "/" + count;
        }
        return null;
    }

    @Override
    protected AlertDialog.Builder createDialogBuilder(Activity activity, PayLoad payLoad) {
        final TestResult result = (Survey.Result) payLoad.getVariable(0);
        final AlertDialog.Builder builder = super.createDialogBuilder(activity, payLoad);
        // The correction and replay labels come through the text provider; a null replay label
        // leaves out the replay button.
        String correctionMessage = getTextProvider().getText(25, payLoad);
        final String alternateCorrectionMessage = getTextProvider().getText(26, payLoad);
        final String replayMessage = getTextProvider().getText(23, payLoad);

        final TestScreen scr = activity instanceof TestScreen ? (TestScreen) activity : null;

        if (scr != null) {
            final Survey survey = (Survey) result.getSource();
            if (replayMessage != null && survey.isReplayAllowed()) {
                final DialogInterface.OnClickListener delegate = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Replay resets a test that was started. Otherwise it calls the
                        // replay-unavailable toast helper and finishes the activity.
                        if (scr.getTestManager().wasTestStarted())
                            scr.getTestManager().resetTest();
                        else {
                            ToastUtils.makeToastFromResource(activity, ResourceIds.replay_unavailable, Toast.LENGTH_LONG);
                            activity.finish();
                        }
                    }
                };

                builder.setNeutralButton(replayMessage, delegate);
            }

            final QSummary.Config config = survey.getQuestionnaireConfig();

            if (config.isAutoCorrectionEnable()) {
                // Correction mode 1 swaps in the alternate label, and an empty or null label
                // leaves out the correction button.
                if (config.getShowCorrectionMode() == 1)
                    correctionMessage = alternateCorrectionMessage;

                if (!StringUtils.isEmpty(correctionMessage)) {
                    final DialogInterface.OnClickListener delegate = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Refreshing the test screen is the correction button's only action.
                            scr.refresh();
                        }
                    };

                    builder.setNegativeButton(correctionMessage, delegate);
                }
            }
        }

        return builder;
    }
}

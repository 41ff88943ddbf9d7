package score;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.Rating;
import com.quasatro.quizzer.core.R;

import app.promise.TestScreen;
import utils.NumberUtils;

/**
 * The score shown when a test ends: the marks the rating policy gave out of the maximum and the
 * answers found, with the actions to see the correction, to replay the test or to close.
 */
public final class ScoreDialogs {

    private ScoreDialogs() {
    }

    /**
     * The score text of a copy sheet, e.g. "Score: 1/2" then "Right answers: 1/2".
     */
    public static String getScoreText(Activity activity, CopySheet copySheet) {
        Rating rating = copySheet.getRating();
        return activity.getString(R.string.score_dialog_marks, NumberUtils.format(rating.getReachedMarks()), NumberUtils.format(rating.getMaximumMarks()))
                + "\n" + activity.getString(R.string.score_dialog_successes, rating.getSuccessCount(), rating.getExpectedSuccessCount());
    }

    /**
     * Shows the score of the test's copy sheet. Positive: the correction (the screen's refresh),
     * neutral: replay (the screen's reset), negative: close.
     */
    public static AlertDialog createScoreDialog(Activity activity, final TestScreen screen, CopySheet copySheet) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.score_dialog_title)
                .setMessage(getScoreText(activity, copySheet))
                .setPositiveButton(R.string.score_dialog_correction, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        screen.refresh();
                    }
                })
                .setNeutralButton(R.string.score_dialog_replay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        screen.reset();
                    }
                })
                .setNegativeButton(R.string.label_close, null)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}

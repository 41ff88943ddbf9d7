package app.results;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.quasatro.core.utils.PayLoad;

/**
 * Builds the dialog that shows a test result (payload variable 0): the heading as title, then the
 * test label, the subheading and the footer its text provider gives, and a button that closes it.
 */
public class ResultDialogFactory {
    Activity activity;
    ResultDialog.TextProvider textProvider;

    public void setTextProvider(ResultDialog.TextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public ResultDialog.TextProvider getTextProvider() {
        return textProvider;
    }

    /** The activity the dialog is being built for; null before. */
    public Activity getActivity() {
        return activity;
    }

    protected AlertDialog.Builder createDialogBuilder(Activity activity, PayLoad payLoad) {
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (textProvider == null)
            return builder;
        builder.setTitle(textProvider.getText(20, payLoad));
        StringBuilder message = new StringBuilder();
        for (int id : new int[]{21, 22, 24}) {
            String text = textProvider.getText(id, payLoad);
            if (text != null)
                message.append(message.length() > 0 ? "\n\n" : "").append(text);
        }
        builder.setMessage(message.toString());
        builder.setPositiveButton(activity.getString(android.R.string.ok), null);
        return builder;
    }
}

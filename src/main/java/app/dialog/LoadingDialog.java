package app.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.quizzer.core.R;

/**
 * A wait message with a spinning progress bar and no buttons, shown while work runs; the caller
 * dismisses it when the work ends.
 */
public class LoadingDialog extends CommonDialog {

    FragmentActivity activity;

    /** Made, not shown yet (see display). */
    public static LoadingDialog create(FragmentActivity activity, String message) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.activity = activity;
        dialog.setShowIndicator(false);
        dialog.setMessage(message);
        dialog.setButtonTexts();
        return dialog;
    }

    public LoadingDialog display() {
        if (activity != null && !activity.isFinishing())
            showDialog(activity, "loading");
        return this;
    }

    @Override
    public LoadingDialog cancelable(boolean cancelable) {
        super.cancelable(cancelable);
        return this;
    }

    /** The progress bar goes before the message. */
    @Override
    protected void onDialogShown(View contentView) {
        super.onDialogShown(contentView);
        TextView message = contentView.findViewById(R.id.my_dialog_message);
        if (message == null || !(message.getParent() instanceof LinearLayout))
            return;
        LinearLayout parent = (LinearLayout) message.getParent();
        if (parent.findViewWithTag("loading_progress") != null)
            return;
        ProgressBar progress = new ProgressBar(contentView.getContext());
        progress.setIndeterminate(true);
        progress.setTag("loading_progress");
        parent.addView(progress, parent.indexOfChild(message), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}

package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.MessageDialog;
import app.promise.CompletionCallback;

/**
 * A message dialog with a product's icon, an HTML text and a close button, shown as a sheet at the
 * bottom of the screen when expanded. The callback gets the button as bits: 1 positive (the first
 * button), 2 negative, 4 close.
 */
public class RichDialog extends MessageDialog {
    FragmentActivity activity;
    String iconUri;
    int sheetState;

    public static RichDialog newInstance(FragmentActivity activity, String iconUri, String title, String message, String label, String[] buttons, CompletionCallback callback) {
        RichDialog dialog = new RichDialog();
        dialog.activity = activity;
        dialog.iconUri = iconUri;
        dialog.setIconVisible(false);
        dialog.setInputEnabled(false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        if (buttons.length > 0) dialog.setPositiveButtonText(buttons[0]);
        if (buttons.length > 1) dialog.setNegativeButtonText(buttons[1]);
        dialog.setResultCallback(which -> callback.onComplete((Integer) which == DialogInterface.BUTTON_POSITIVE ? 1
                : (Integer) which == DialogInterface.BUTTON_NEGATIVE ? 2 : 4));
        return dialog;
    }

    public void enableHtml() {
        setContentType(ContentType.HTML);
    }

    public void setMaxWidth(float pixels) {
        setContentWidth(Math.min(pixels, activity.getResources().getDisplayMetrics().widthPixels));
    }

    public void showIcon() {
        if (iconUri != null) setIcon(iconUri);
    }

    /** 3: expanded, the dialog sits at the bottom of the screen. */
    public void setSheetState(int state) {
        this.sheetState = state;
    }

    /** Shows the dialog with a close button of that text and color. */
    public void show(String closeLabel, int color) {
        setNeutralButtonText(closeLabel);
        addDialogCreatedListener(this::onSheetCreated);
        addShowListener(d -> {
            Button close = getButton(DialogInterface.BUTTON_NEUTRAL);
            if (close != null) close.setTextColor(color);
        });
        showDialog(activity, "RichDialog");
    }

    private void onSheetCreated(Dialog dialog) {
        if (sheetState == 3 && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}

/*
 * Joins the codes into one text with HTML line breaks and shows it in a message dialog titled with
 * the activation-code string and having a single OK button; the shown dialog is returned.
 */
package licensing;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.core.PurchaseEngine;

import java.util.List;

import app.dialog.CommonDialog;
import app.dialogs.MessageDialog;

/**
 * Shows the activation codes a purchase generated, one a line.
 */
public final class ActivationCodesViewer {
    private ActivationCodesViewer() {
    }

    public static CommonDialog show(FragmentActivity activity, List codes) {
        StringBuilder text = new StringBuilder();
        if (codes != null) {
            for (Object code : codes) {
                // The break goes before every code but the first, so [a, b, c] gives
                // a<br/>b<br/>c, and a null or empty list gives an empty text.
                if (text.length() > 0) text.append("<br/>");
                text.append(code instanceof PurchaseEngine.GeneratedCodes.Entry ? ((PurchaseEngine.GeneratedCodes.Entry) code).getCode() : String.valueOf(code));
            }
        }
        return MessageDialog.show(activity, null, activity.getString(R.string.activation_code_pack), text.toString(),
                new String[]{activity.getString(R.string.action_ok)}, null);
    }
}

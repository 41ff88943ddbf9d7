/*
 * Builds an AlertDialog from Monetizer's current subscription and passes the user's answer to an
 * optional callback. show creates a new dialog on every call and keeps it in the dialog field.
 * dismiss closes that stored dialog, so it only has an effect after show.
 */
package widgets;

import android.app.AlertDialog;
import android.content.Context;

import com.quasatro.quizzer.core.R;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Subscription;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows the licence now running (product and end), for the user to confirm once a code was
 * activated. The callback hears true for OK, false when the dialog is cancelled.
 */
public class LicenceInfoDialog {

    public interface Callback {
        void onResult(boolean confirmed);
    }

    final Context context;
    AlertDialog dialog;

    public LicenceInfoDialog(Context context) {
        this.context = context;
    }

    public LicenceInfoDialog show(Callback callback) {
        Subscription licence = Monetizer.getCurrentSubscription();
        // Without a subscription the message is the invalid-licence text. Otherwise it is the SKU,
        // a line break, and expiresAt formatted in the default locale's date-time style. For a
        // lifetime licence the second line is left empty.
        String message = licence == null ? context.getString(R.string.invalidLicenceMessage)
                : licence.sku + "\n" + (licence.isLifetime() ? "" : DateFormat.getDateTimeInstance().format(new Date(licence.expiresAt)));
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.licenceActivatedTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The callback may be null, in which case the answer is simply dropped.
                    if (callback != null) callback.onResult(true);
                })
                .setOnCancelListener(d -> {
                    if (callback != null) callback.onResult(false);
                })
                .create();
        // A second call to show overwrites the field, so dismiss then reaches only the newest
        // dialog.
        dialog.show();
        // Returning this lets a caller keep the instance and dismiss it later.
        return this;
    }

    public void dismiss() {
        // This guard makes dismiss harmless before show or after the dialog has already closed.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}

package widgets;

import android.content.Context;

/**
 * The licence dialog of the activation code page (see {@link LicenceInfoDialog}).
 */
public class LicenceDialog extends LicenceInfoDialog {
    public LicenceDialog(Context context) {
        super(context);
    }
}

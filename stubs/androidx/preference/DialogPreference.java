// Stand-in for androidx.preference.DialogPreference (not served here): a preference edited in a dialog
// (android:dialogTitle, dialogMessage, dialogLayout, positiveButtonText, negativeButtonText) that its
// screen shows on click.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public abstract class DialogPreference extends Preference {
    /**
     * This stub reads only the android: forms; the library also takes the app: forms and
     * android:dialogIcon, which has no field here.
     */
    private static final int[] ATTRS = {android.R.attr.dialogTitle, android.R.attr.dialogMessage, android.R.attr.positiveButtonText,
            android.R.attr.negativeButtonText, android.R.attr.dialogLayout}; // sorted by attribute id
    private CharSequence dialogTitle, dialogMessage, positiveText, negativeText;
    private int dialogLayout;

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        dialogTitle = a.getText(0);
        dialogMessage = a.getText(1);
        positiveText = a.getText(2);
        negativeText = a.getText(3);
        dialogLayout = a.getResourceId(4, 0);
        a.recycle();
    }

    public CharSequence getDialogTitle() { return dialogTitle != null ? dialogTitle : getTitle(); }

    public void setDialogTitle(int resId) { dialogTitle = getContext().getText(resId); }

    public CharSequence getDialogMessage() { return dialogMessage; }

    public int getDialogLayoutResource() { return dialogLayout; }

    public CharSequence getPositiveButtonText() { return positiveText != null ? positiveText : getContext().getText(android.R.string.ok); }

    public CharSequence getNegativeButtonText() { return negativeText != null ? negativeText : getContext().getText(android.R.string.cancel); }

    @Override
    protected void onClick() { if (manager != null) manager.fragment.onDisplayPreferenceDialog(this); }
}

/*
 * Stand-in for androidx.appcompat.app.AlertDialog (androidx appcompat, not served here): the
 * platform android.app.AlertDialog, built by a Builder that hands title, message, icon, content
 * view and buttons on to it. Only the members that the app calls.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        // Theme 0 makes the platform dialog take the context's android:alertDialogTheme. The
        // library's dialog resolves appcompat's own alertDialogTheme attribute instead, so styling
        // set only there is not seen here.
        super(context, 0);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle, mMessage;
        private View mView;
        private int mViewLayout;
        private final CharSequence[] mButtonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(int layoutResId) {
            mView = null;
            mViewLayout = layoutResId;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            mViewLayout = 0;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        private Builder button(int i, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonTexts[i] = text;
            mButtonListeners[i] = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) dialog.setTitle(mTitle);
            if (mMessage != null) dialog.setMessage(mMessage);
            View view = mViewLayout != 0 ? LayoutInflater.from(mContext).inflate(mViewLayout, null) : mView;
            if (view != null) dialog.setView(view);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++)
                if (mButtonTexts[i] != null) dialog.setButton(which[i], mButtonTexts[i], mButtonListeners[i]);
            dialog.setCancelable(mCancelable);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}

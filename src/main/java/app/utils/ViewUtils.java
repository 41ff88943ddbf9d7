package app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

/**
 * The soft keyboard, short vibrations and small view chores shared by the screens and dialogs.
 */
public final class ViewUtils {

    /** The vibration of an alert, in milliseconds. */
    static final long ALERT_DURATION = 90L;

    private ViewUtils() {
    }

    // ---- keyboard ----

    private static InputMethodManager inputMethods(Context context) {
        return context == null ? null : (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Shows the keyboard for the focused view of an activity (any view when context is no activity). */
    public static void showKeyboard(Context context) {
        InputMethodManager imm = inputMethods(context);
        if (imm == null)
            return;
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        if (focus != null)
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        else
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /** Focuses view and shows the keyboard for it; false when the keyboard could not be asked for. */
    public static boolean showKeyboard(Activity activity, View view) {
        InputMethodManager imm = inputMethods(activity);
        if (imm == null || view == null)
            return false;
        view.requestFocus();
        return imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard from the activity's focused view (or its window). */
    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null && activity.getWindow() != null)
            view = activity.getWindow().getDecorView();
        hideKeyboardFrom(view);
    }

    public static void hideKeyboard(View view) {
        hideKeyboardFrom(view);
    }

    public static void hideKeyboardFrom(View view) {
        if (view == null)
            return;
        InputMethodManager imm = inputMethods(view.getContext());
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Whether the keyboard covers part of the activity: the visible frame of its window is shorter
     * than the screen by more than a sixth.
     */
    public static boolean isKeyboardOpen(Activity activity) {
        if (activity == null || activity.getWindow() == null)
            return false;
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int screen = root.getRootView().getHeight();
        return screen > 0 && screen - visible.height() > screen / 6;
    }

    /** Drops the focus of view (and of a focused child) and hides the keyboard. */
    public static void clearFocus(View view) {
        if (view == null)
            return;
        View focused = view.findFocus();
        if (focused != null)
            focused.clearFocus();
        view.clearFocus();
        hideKeyboardFrom(view);
    }

    // ---- vibration ----

    public static void vibrate(Context context, long millis) {
        if (context == null || millis <= 0)
            return;
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator())
                vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (SecurityException e) {
            // no vibration permission: the feedback is only skipped
        }
    }

    /** A short vibration telling the user an action is refused. */
    public static void alert(Activity activity) {
        vibrate(activity, ALERT_DURATION);
    }

    // ---- other ----

    public static boolean hasSystemFeature(Context context, String feature) {
        return context != null && context.getPackageManager().hasSystemFeature(feature);
    }

    public static void attachListener(View view, View.OnClickListener listener) {
        if (view != null)
            view.setOnClickListener(listener);
    }

    /** The listener runs once the view is tapped count times in a row (a hidden action). */
    public static void attachListener(View view, View.OnClickListener listener, int count) {
        if (view != null)
            com.android.qmaker.core.uis.views.LayoutManagerFactory.attach(view, listener, count);
    }

    /**
     * The user's country as an upper-case ISO code: the SIM's, else the network's, else the
     * locale's; null when none is known.
     */
    public static String getCountryCode(Context context) {
        String code = null;
        if (context != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                code = telephony.getSimCountryIso();
                if (TextUtils.isEmpty(code))
                    code = telephony.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code))
            code = Locale.getDefault().getCountry();
        return TextUtils.isEmpty(code) ? null : code.toUpperCase(Locale.US);
    }
}

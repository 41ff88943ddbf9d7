/*
 * Static helpers that build, show and cancel toasts. createToast chooses between a plain
 * Toast.makeText toast and a custom-view toast from buildToast, based on the SDK level, the app's
 * target SDK and a boolean Provider. Durations given in milliseconds are mapped to the toast
 * length constants or enforced by a delayed cancel. Toasts are recorded in activeToasts when shown
 * and removed when hidden or cancelled, so cancelAll can dismiss them together.
 */
package com.android.quasatro.core.uis.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasatro.core.interfaces.Provider;
import app.cache.ButtonSpec;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ToastUtils {

    static Provider defaultProvider;
    /**
     * The queue is concurrent, and its iterator tolerates changes, so cancelAll can iterate while
     * each cancel removes its own toast.
     */
    static final ConcurrentLinkedQueue<Toast> activeToasts = new ConcurrentLinkedQueue<>();

    /**
     * Builds a toast with a padded TextView in a background layout. The text is black from SDK S
     * onward and white before that.
     */
    private static Toast buildToast(final Context context, final String message, final int duration, ButtonSpec pos, Provider legacyChecker) {

        // A null checker falls back to the provider registered through setProvider.
        final Provider compatibilityProvider = legacyChecker == null ? defaultProvider :  legacyChecker;
        LinearLayout layout = new LinearLayout(context);
        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(40, 32, 40, 32);
        int sdk = Build.VERSION.SDK_INT;
        tv.setTextAppearance(android.R.style.TextAppearance_Small);
        tv.setTextColor(sdk >= Build.VERSION_CODES.S ? Color.BLACK : Color.WHITE);
        layout.setBackgroundResource(app.res.DialogConstants.toastBackground);
        layout.addView(tv);

        layout.setElevation(10);

        Toast toast  = new Toast(context) {

            Toast fallbackToast;

            @Override
            public void cancel() {
                // Removes itself from the active set. If the legacy fallback was shown, that
                // fallback is cancelled instead of this custom toast.
                activeToasts.remove(this);
                if (fallbackToast != null) {
                    fallbackToast.cancel();
                } else super.cancel();
            }

            @Override
            public void show() {
                if (!activeToasts.contains(this))
                    activeToasts.add(this);

                // When the provider answers true, a plain text toast is shown in place of the
                // custom view and kept so that cancel can reach it.
                boolean legacy = compatibilityProvider != null && (boolean) compatibilityProvider.get(context);
                if (legacy) {
                    fallbackToast = Toast.makeText(context, message, duration);
                    fallbackToast.show();
                } else super.show();
            }
        };

        toast.setDuration(duration);

        // Without a position, the context must be an Activity, because the window height is read
        // from it. The toast sits at the bottom, one sixth of the height up. Example: a 2400 px
        // window gives an offset of 400.
        if(pos == null){
            int height;
            if(sdk >= Build.VERSION_CODES.R)
                height = ((Activity)context).getWindowManager().getCurrentWindowMetrics().getBounds().height();
            else height = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();
            pos = new ButtonSpec( Gravity.BOTTOM, 0, height/6);
        }

        // first is the gravity. Missing x or y offsets default to 0.
        toast.setGravity((int)pos.first, pos.second != null ? (Integer) pos.second : 0, pos.third != null ? (Integer) pos.third : 0);
        toast.setDuration(duration);
        toast.setView(layout);
        return toast;
    }

    public static void cancelAll(){
        for (Toast toast : activeToasts)
            toast.cancel();
    }

    public static Toast makeToastWithTimeout(
            final Context context ,
            final String message,
            int duration,
            ButtonSpec pos,
            Provider legacyChecker){

        boolean timeoutController = false;

        // The length constants pass through unchanged. Any other value is taken as milliseconds:
        // 7000 or more becomes LENGTH_LONG, 4000 to 6999 becomes LENGTH_SHORT, and anything
        // shorter keeps its value and is cancelled by a timer. Example: 3000 stays 3000 and is
        // cancelled 3 s after it appears.
        if(!(duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT)){

            if(duration >= 7000)
                duration = Toast.LENGTH_LONG;
            else if(duration >= 4000)
                duration = Toast.LENGTH_SHORT;
            else
                timeoutController = true;
        }

        Toast toast;

        try {
            toast =  buildToast(context, message, duration, pos, legacyChecker);
        }catch (Exception e){
            toast = Toast.makeText(context, message, duration);
        }

        if(timeoutController && toast != null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final Toast finalToast = toast;
            final int finalDuration = duration;
            // The timed cancel is scheduled from the shown callback only on SDK R and above. Older
            // versions get their timeout in showToastWithPosition.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                toast.addCallback(new Toast.Callback() {
                    @Override
                    public void onToastShown() {
                        handler.postDelayed(finalToast::cancel, finalDuration);
                    }

                });
            }
        }

        return toast;
    }

    public static Toast makeToastFromResource(Context context, int resource, int duration) {
        return makeToast(context, context.getString(resource), duration);
    }

    public static Toast makeToast(Context context, String message, int duration) {
        return createToast(context, message, duration, null, null);
    }

    /**
     * The custom or timed toast is used only when the checker says not legacy, the device is above
     * R, and the app targets S or later. Because above R already means S or later, the target
     * check is what decides. Every other case uses Toast.makeText.
     */
    public static Toast createToast(
            Context context,
            String message,
            int duration,
            ButtonSpec pos,
            Provider legacyChecker) {
        Toast toast;

        if(legacyChecker == null)
            legacyChecker = defaultProvider;

        boolean legacy = legacyChecker != null && (boolean) legacyChecker.get(context) ;
        if (!legacy && Build.VERSION.SDK_INT > Build.VERSION_CODES.R){

            boolean notifPermissionMissingAndRequired =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S ;
            if (notifPermissionMissingAndRequired){
                toast = makeToastWithTimeout(context, message, duration, pos, legacyChecker);
            }else  toast  = Toast.makeText(context, message, duration);
        }

        else toast = Toast.makeText(context, message, duration);

        // On R and above, the show and hide callbacks keep activeToasts in step, so a toast leaves
        // the set when the system hides it.
        if (toast != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Toast captured = toast;
            toast.addCallback(new Toast.Callback() {
                @Override
                public void onToastHidden() {
                    activeToasts.remove(captured);
                }

                @Override
                public void onToastShown() {
                    if (!activeToasts.contains(captured))
                        activeToasts.add(captured);
                }
            });
        }
        return toast;
    }

    /**
     * Sets the provider that every call without an explicit checker will consult.
     */
    public static void setProvider(Provider provider) {
     defaultProvider = provider;
    }

    public static Toast showFromResource(Context context, int resource, int duration) {
        return showToast(context, context.getString(resource), duration);
    }

    public static Toast showToast(Context context, String message, int duration) {
        return showToastWithPosition(context, message, duration, null, null);
    }

    public static Toast showToastWithPosition(
            Context context,
            String message,
            int duration,
            ButtonSpec pos,
            Provider legacyChecker) {
        final Toast toast = createToast(context, message, duration, pos, legacyChecker);
        toast.show();

        // Below R there are no toast callbacks, so a millisecond duration under 4000 is enforced
        // by cancelling on the main looper after that many milliseconds. Example: 2500 cancels the
        // toast 2.5 s after show.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            if (!(duration == Toast.LENGTH_LONG || duration == Toast.LENGTH_SHORT)) {

                if (duration < 4000) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> toast.cancel(), duration);
                }
            }
        }

        return toast;
    }

    // Names HomeActivity2 calls (same as makeToastFromResource / makeToast).
    public static Toast makeText(Context context, int resource, int duration) {
        return makeToastFromResource(context, resource, duration);
    }

    public static Toast fromResource(Context context, int resource, int duration) {
        return makeToastFromResource(context, resource, duration);
    }

    public static Toast fromText(Context context, String message, int duration) {
        return makeToast(context, message, duration);
    }

}

package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;

/** The app's toasts under this name: the same helpers as ToastUtils, plus make(). */
public abstract class ToastView extends ToastUtils {

    public static Toast make(Context context, String message, int duration) {
        return makeToast(context, message, duration);
    }
}

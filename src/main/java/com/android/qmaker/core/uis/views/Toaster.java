package com.android.qmaker.core.uis.views;

import com.android.quasatro.core.uis.views.ToastUtils;

/** The app's toasts under this name: the same helpers as ToastUtils (makeToast, makeToastFromResource, fromResource, fromText). */
public abstract class Toaster extends ToastUtils {
}

package com.solrozo.qcm.monetizations.core;

import android.content.Context;

import app.resources.ResourceIds;

/**
 * Helper class for converting iso8601 period string to a human readable string
 */
public abstract class PeriodFormatter {



    /**
     * Only the label P1M, in any case, gets the month text. Any other label, including null, gets
     * the default period text.
     */
    public static String formatPeriod(Context context, ProductItem item) {
        if ("P1M".equalsIgnoreCase(item.getLabel())) {
            return "1 " + context.getString(ResourceIds.period_month);
        }
        return "1 " + context.getString(ResourceIds.period_default);
    }
}

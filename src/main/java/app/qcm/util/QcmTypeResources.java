/*
 * Maps a Qcm type string to string and drawable resource ids for its title, hint, label, icon and
 * load-error message. Unknown types fall back to the "auto" resources, except for icons, which
 * have their own default, and "auto" is used for a null Qcm. The methods that take a Context only
 * resolve the matching id with getString.
 */
package app.qcm.util;

import android.content.Context;

import app.cache.FileLoader;
import app.res.DrawableResIds;
import app.res.StringResIds;

import com.quasatro.core.entities.Qcm;

public abstract class QcmTypeResources {

    public static String getTitle(Context context, String qcmType) {
        return context.getString(getTitleResId(qcmType));
    }

    public static String getTypeLabelForQcm(Context context, Qcm qcm) {
        return getTypeLabelForType(context, qcm != null ? qcm.getType() : "auto");
    }

    public static String getTypeLabelForType(Context context, String qcmType) {
        return context.getString(getTypeLabelResId(qcmType));
    }

    /**
     * Switching on a String throws NullPointerException for null, so qcmType must be non-null here
     * and in the other switches; the Qcm-taking wrappers substitute "auto" only when the qcm
     * itself is null. Unknown types get the auto title.
     */
    public static int getTitleResId(String qcmType) {
        switch (qcmType) {
            case "enumerate_each":
                return StringResIds.type_title_enumerate_each;
            case "fill_in_each_blank":
                return StringResIds.type_title_fill_in_each_blank;
            case "open":
                return StringResIds.type_title_open;
            case "match_each_column":
                return StringResIds.type_title_match_each_column;
            case "put_in_order":
                return StringResIds.type_title_put_in_order;
            case "auto":
            default:
                return StringResIds.type_title_auto;
        }
    }

    /**
     * Returns drawable icon ids. Unlike the other switches, an unknown type gets a separate
     * default icon rather than the auto one.
     */
    public static int getTypeDescriptionResId(String qcmType) {
        switch (qcmType) {
            case "enumerate_each":
                return DrawableResIds.ic_qcm_type_enumerate_each;
            case "fill_in_each_blank":
                return DrawableResIds.ic_qcm_type_fill_in_each_blank;
            case "open":
                return DrawableResIds.ic_qcm_type_open;
            case "match_each_column":
                return DrawableResIds.ic_qcm_type_match_each_column;
            case "put_in_order":
                return DrawableResIds.ic_qcm_type_put_in_order;
            case "auto":
                return DrawableResIds.ic_qcm_type_auto;
            default:
                return DrawableResIds.ic_qcm_type_default;
        }
    }

    /**
     * Unknown types get the auto hint.
     */
    public static int getHintResId(String qcmType) {
        switch (qcmType) {
            case "enumerate_each":
                return StringResIds.type_hint_enumerate_each;
            case "fill_in_each_blank":
                return StringResIds.type_hint_fill_in_each_blank;
            case "open":
                return StringResIds.type_hint_open;
            case "match_each_column":
                return StringResIds.type_hint_match_each_column;
            case "put_in_order":
                return StringResIds.type_hint_put_in_order;
            case "auto":
            default:
                return StringResIds.type_hint_auto;
        }
    }

    /**
     * Unknown types get the auto label.
     */
    public static int getTypeLabelResId(String qcmType) {
        switch (qcmType) {
            case "enumerate_each":
                return StringResIds.type_label_enumerate_each;
            case "fill_in_each_blank":
                return StringResIds.type_label_fill_in_each_blank;
            case "open":
                return StringResIds.type_label_open;
            case "match_each_column":
                return StringResIds.type_label_match_each_column;
            case "put_in_order":
                return StringResIds.type_label_put_in_order;
            case "auto":
            default:
                return StringResIds.type_label_auto;
        }
    }

    public static String getHintForQcm(Context context, Qcm qcm) {
        return context.getString(getHintResId(qcm != null ? qcm.getType() : "auto"));
    }

    public static String getHintForType(Context context, String qcmType) {
        return context.getString(getHintResId(qcmType));
    }

    /**
     * Only a QcmLoadError that carries a Qcm gets a specific message; any other error, or one
     * without a Qcm, gets the default.
     */
    public static int getErrorResId(FileLoader.LoadError error) {
        Qcm qcm = null;
        if (error instanceof FileLoader.QcmLoadError) {
            qcm = ((FileLoader.QcmLoadError) error).getQcm();
        }

        if (qcm == null) {
            return StringResIds.qcm_error_default;
        }

        // For error code 889, selection types (null, auto, select_all, select_each) get the
        // wrong-type-selection message, and every other type gets the plain wrong-type one.
        if (error.getCode() == 889) {

            if (qcm.getType() == null || "auto".equals(qcm.getType()) || "select_all".equals(qcm.getType()) || "select_each".equals(qcm.getType())) {

                return StringResIds.qcm_error_wrong_type_selection;
            } else {
                return StringResIds.qcm_error_wrong_type;
            }
        }

        // Past the 889 branch, a null type is treated as "auto" for this switch.
        switch (qcm.getType() != null ? qcm.getType() : "auto") {
            case "enumerate_each":
                return StringResIds.qcm_error_enumerate_each;
            case "fill_in_each_blank":
                return StringResIds.qcm_error_fill_in_each_blank;
            case "open":
                return StringResIds.qcm_error_open;
            case "match_each_column":
                // An even proposition count gets the normal match message and an odd count its own
                // variant, so 5 propositions give the odd one.
                return qcm.getPropositionCount() % 2 == 0 ? StringResIds.qcm_error_match_each_column : StringResIds.qcm_error_match_each_column_odd;
            case "put_in_order":
                return StringResIds.qcm_error_put_in_order;
            case "auto":
            // Types with no case above, select_all and select_each among them, get the default
            // message.
            default:
                return StringResIds.qcm_error_default;
        }
    }

    public static String getErrorMessage(Context context, FileLoader.LoadError error) {
        return context.getString(getErrorResId(error));
    }

    /**
     * Icon for a Qcm's type, using the auto icon for a null qcm.
     */
    public static int getTypeIconResId(Qcm qcm) {
        return getTypeDescriptionResId(qcm != null ? qcm.getType() : "auto");
    }
}

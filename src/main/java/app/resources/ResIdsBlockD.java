/*
 * Keeps resource identifiers in public static int fields. Twenty-two literal fields, idA to idV,
 * come first, followed by fields that each take one R.dimen value when the class is initialized.
 * The class only stores values. No field is final, so a reassignment anywhere is seen by every
 * later reader.
 */
package app.resources;

import com.quasatro.quizzer.core.R;

// Android resource identifiers.
public abstract class ResIdsBlockD {
    /**
     * These literal values are fixed in the source and do not follow R. They rise from 2131165271
     * for idA to 2131166068 for idV.
     */
    public static int idA = 2131165271;
    public static int idB = 2131165347;
    public static int idC = 2131165348;
    public static int idD = 2131165350;
    public static int idE = 2131165351;
    public static int idF = 2131165379;
    public static int idG = 2131166019;
    public static int idH = 2131166023;
    public static int idI = 2131166024;
    public static int idJ = 2131166025;
    public static int idK = 2131166046;
    public static int idL = 2131166048;
    public static int idM = 2131166049;
    public static int idN = 2131166051;
    public static int idO = 2131166058;
    public static int idP = 2131166060;
    public static int idQ = 2131166063;
    public static int idR = 2131166064;
    public static int idS = 2131166065;
    public static int idT = 2131166066;
    public static int idU = 2131166067;
    public static int idV = 2131166068;

    // Named resources read by callers: values from aapt's R.
    public static int authorPhotoSize = R.dimen.authorPhotoSize;
    /**
     * dialog_message_size and dialog_message_text_size read two distinct R entries. Using one in
     * place of the other changes which dimension a caller gets.
     */
    public static int dialog_message_size = R.dimen.dialog_message_size;
    public static int dialog_message_text_size = R.dimen.dialog_message_text_size;
    public static int dialog_width_features = R.dimen.dialog_width_features;
    public static int dialog_width_overview = R.dimen.dialog_width_overview;
    public static int dialog_width_points = R.dimen.dialog_width_points;
    public static int header_picture_size = R.dimen.header_picture_size;
    public static int landscape_tap_target = R.dimen.landscape_tap_target;
    public static int menu_icon_size = R.dimen.menu_icon_size;
    public static int message_text_size = R.dimen.message_text_size;
    /**
     * This field and message_text_size above differ only in spelling, but they read separate R
     * entries, R.dimen.messageTextSize and R.dimen.message_text_size.
     */
    public static int messageTextSize = R.dimen.messageTextSize;
    public static int onboarding_landscape_size = R.dimen.onboarding_landscape_size;
    public static int outdatedDialogWidth = R.dimen.outdatedDialogWidth;
    public static int subjectDescriptionTextSize = R.dimen.subjectDescriptionTextSize;
    public static int subjectTitleTextSize = R.dimen.subjectTitleTextSize;
    public static int text_size_hint = R.dimen.text_size_hint;
    public static int text_size_level = R.dimen.text_size_level;
    public static int text_size_normal = R.dimen.text_size_normal;
    public static int thumbnail_size = R.dimen.thumbnail_size;
    // End of named resources.
}

/*
 * Static factories that configure and show entity-related dialogs. One shows a permission dialog
 * for a package. The other builds a media dialog for editing a comment, prefilled from the given
 * entity, and reports the result to a callback only when it is a Qcm.Comment.
 */
package app.dialogs2;

import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.promise.AudioPlayerFactory;
import app.promise.CompletionCallback;
import app.res.DrawableResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import app.image.ImageLoader;

import resources.Strings;

public abstract class EntityDialogBase extends Dialogs {

    public static CommonDialog createPackageDialog(FragmentActivity activity, QPackage qp, CompletionCallback callback) {
        return Dialogs.showPermissionDialog(activity, qp, activity.getString(StringResIds.packageDialogText), true, callback);
    }

    /**
     * Forwards only Qcm.Comment instances; results of any other entity type are dropped without
     * calling the callback.
     */
    private static void notifyComment(CompletionCallback callback, Qcm.QcmEntity comment) {
        if (comment instanceof Qcm.Comment) {
            callback.onComplete((Qcm.Comment) comment);
        }
    }

    public static EntityMediaDialog createCommentDialog(FragmentActivity activity, ImageLoader imageLoader, AudioPlayerFactory audioPlayerFactory, CompletionCallback completeListener, Qcm.QcmEntity comment) {
        // A null comment becomes a fresh Comment, so the dialog opens in create mode with an empty
        // label.
        if (comment == null) {
            comment = new Qcm.Comment();
        }
        final EntityMediaDialog entityDialog = new EntityMediaDialog();
        // isBlank selects between the blank and the normal comment icon.
        entityDialog.setIcon(comment.isBlank() ? DrawableResIds.commentBlankIcon : DrawableResIds.commentIcon).setContentLayout(LayoutResIds.commentLayout)
                .setTitle(activity.getString(StringResIds.commentTitle))
                .setMessage(activity.getString(StringResIds.commentMessage))
                .setInputHint(activity.getString(StringResIds.commentHint))
                .setInputText(comment.getLabel())
                .setInputEnabled(true)
                .enableLargeIcon();
        entityDialog.setImageLoader(imageLoader);

        entityDialog.setButtonTexts(activity.getString(StringResIds.positiveLabel),
                activity.getString(Strings.negativeLabel));
        entityDialog.soundPlayerFactory = audioPlayerFactory;

        if (completeListener != null) {
            entityDialog.callback = (c) -> notifyComment(completeListener, (Qcm.QcmEntity) c);
        }
        entityDialog.entity = comment;
        // The fragment tag includes the comment's signature, so each comment gets its own tag.
        entityDialog.showDialog(activity, "edit_comment_" + comment.getSignature());
        return entityDialog;
    }
}

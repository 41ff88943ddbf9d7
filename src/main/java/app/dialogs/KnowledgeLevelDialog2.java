/*
 * Builds and shows a dialog for creating or renaming a knowledge level, prefilled from the given
 * level, with analytics session id, icon and save/cancel buttons. Once laid out, it enables saving
 * only for levels with no update time or an update time after a fixed reference instant. Item
 * updates are routed through an overridable hook that calls notifyUpdated on the level.
 */
package app.dialogs;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.core.AnalyticsProvider;

import app.promise.CompletionCallback;

import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.EditableIconItem;

import utils.StringUtils;

import app.image.ImageLoader;

public class KnowledgeLevelDialog2 extends BaseFragment {

    /**
     * Configures every option and then shows the dialog under the "QDialog" tag, so the button
     * texts set after showDialog are applied to a dialog that is already shown. A null level gives
     * an empty input and a null level is still passed to setLevel.
     */
    public static KnowledgeLevelDialog2 newInstance(FragmentActivity activity, ImageLoader il, KnowledgeLevel level, CompletionCallback callback) {
        KnowledgeLevelDialog2 dialog = new KnowledgeLevelDialog2();
        dialog.callback = callback;
        dialog.setImageLoader(il);
        dialog.setTitle(activity.getString(ResourceIds.titre_creation_niveau));
        // The "%charCount" placeholder in both strings is filled with the literal "1".
        dialog.setMessage(activity.getString(ResourceIds.nom_niveau_message).replace("%charCount", "1"));
        dialog.setInputHint(activity.getString(ResourceIds.msg_nom_niveau).replace("%charCount", "1"));

        if (level != null) {
            String title = level.getTitle();
            // An empty or missing title leaves the input text unset, so only the hint shows.
            if (!StringUtils.isEmpty(title)) {
                dialog.setInputText(title);
            }
        }

        dialog.setContentLayout(ResIdsBlockG.dialog_knowledge_level);
        dialog.setLevel(level);
        dialog.setSessionId(AnalyticsProvider.getTracker().getSessionId());
        dialog.setInputType(1);
        dialog.setHint(activity.getString(ResourceIds.level_name_label));
        dialog.setAutoFocus(false);
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setIcon(ResIdsBlockE.ic_knowledge_level);
        // The ImageLoader is optional; with null the icon is still set but no load is requested.
        if (il != null)
            il.load(ResIdsBlockE.ic_knowledge_level);
        dialog.setInputEnabled(true);
        dialog.showDialog(activity, "QDialog");
        dialog.setNegativeButtonText(activity.getString(ResourceIds.cancel));
        dialog.setPositiveButtonText(activity.getString(ResourceIds.action_save));
        return dialog;
    }

    /**
     * Wraps a title and difficulty in a fresh KnowledgeLevel whose id comes from the tracker's
     * nextId, then defers to newInstance.
     */
    public static KnowledgeLevelDialog2 newInstanceWithTitle(FragmentActivity activity, ImageLoader il, String levelTitle,
                                                             int difficulty, CompletionCallback callback) {
        KnowledgeLevel level = new KnowledgeLevel();
        level.setTitle(levelTitle);
        level.setDifficulty(difficulty);
        level.setId(AnalyticsProvider.getTracker().nextId());
        return newInstance(activity, il, level, callback);
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        try {
            // Assumes editableItem holds a KnowledgeLevel. A wrong type, a null item or a parse
            // failure is caught and printed, leaving the save button in its default state.
            // Example: an update time of -1 enables saving, and a time earlier than the parsed
            // reference instant disables it.
            final long updatedAtTimeStamp = ((KnowledgeLevel) editableItem).getUpdatedAtTimeStamp();
            long latestVersionTimestamp = QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime();
            // Saving is only possible for undated levels or levels updated after the reference date.
            getSaveButton().setEnabled(updatedAtTimeStamp < 0 || updatedAtTimeStamp > latestVersionTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overridable hook between onItemUpdated and the level's notifyUpdated call.
     */
    protected void markLevelUpdated(KnowledgeLevel level) {
        level.notifyUpdated();
    }

    /**
     * Every updated item is cast to KnowledgeLevel before marking it updated.
     */
    @Override
    protected void onItemUpdated(EditableIconItem item) {
        markLevelUpdated((KnowledgeLevel) item);
    }
}

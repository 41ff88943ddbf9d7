/*
 * Lets the user pick or name a knowledge level and set its difficulty with a seek bar, on top of
 * an icon chooser dialog. The factory sets the selection, layout, texts and icon repository, then
 * shows the dialog. onPostLayout binds the seek bar and info view; later selection changes arrive
 * through updateStatus and onIconCleared. Moving the seek bar writes the difficulty into the
 * selected level and compares the level's string hash with selectedIconHash, so the positive
 * button shows only when something changed. Tapping the info view or entering a manual title hands
 * off to a detail dialog.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.resources.ResIdsBlockE;
import app.resources.ResIdsBlockF;
import app.resources.ResIdsBlockG;
import app.resources.ResourceIds;
import app.promise.CompletionCallback;

import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.IconItem;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.Date;

import app.core.AnalyticsProvider;

public class KnowledgeLevelChooserDialog extends AbstractIconDialog {

    /**
     * Bound in onPostLayout, so saveDifficulty and onManualTitle must not be called before layout.
     */
    IndicatorSeekBar difficultySeekBar;

    private IndicatorSeekBar.OnSeekBarChangeListener seekChangeListener = new IndicatorSeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

        }

        @Override
        public void onSectionChanged(IndicatorSeekBar seekBar, int progress, String tickText, boolean fromUserTouch) {
            // The value is written straight into the selected level, so the change is measured on
            // that live object against selectedIconHash.
            if (selectedIcon != null) {
                ((KnowledgeLevel) selectedIcon).setDifficulty(progress);
                int hash = ((KnowledgeLevel) selectedIcon).toString().hashCode();
                boolean changedStatus = hash != selectedIconHash;
                // The button may not exist yet. The negative label reads cancel when there is a
                // change to drop and close otherwise.
                if (getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null)
                    getAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(changedStatus ? View.VISIBLE : View.GONE);
                setNegativeButtonText(getStringById(changedStatus ? ResourceIds.cancel : ResourceIds.close));
            }
        }

        @Override
        public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {

        }

        @Override
        public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

        }
    };
    View levelInfoView;


    // The info view is only shown for the selected level when it was updated after this date
    private boolean updateLevelInfoVisibility(final KnowledgeLevel level) {
        // Returns whether the info view ended up visible; a parse failure is logged and counts as
        // not visible.
        if (level == null) return false;

        try {
            if (((KnowledgeLevel) selectedIcon).getUpdatedAtTimeStamp()
                    <= QSummary.DATE_FORMAT.parse("2018-03-19T14:10:11.904+0000").getTime()) {
                levelInfoView.setVisibility(View.INVISIBLE);
                return false;
            }
            levelInfoView.setVisibility(View.VISIBLE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static KnowledgeLevelChooserDialog newKnowledgeLevelChooserDialog(final FragmentActivity activity, KnowledgeLevel level, CompletionCallback l) {


        final KnowledgeLevelChooserDialog dialog = new KnowledgeLevelChooserDialog();
        dialog.setSelectedIcon(level);
        dialog.iconListener = l;
        dialog.setTitle(activity.getString(ResourceIds.knowledge_level_title));
        dialog.setContentLayout(ResIdsBlockG.dialog_knowledge_level_chooser);
        dialog.setMessage(activity.getString(ResourceIds.knowledge_level_message));
        dialog.setInputHint(activity.getString(ResourceIds.knowledge_level_hint));
        dialog.setIconRepository(AnalyticsProvider.getStorage().getIconRepository());
        dialog.setAutoFocus(false);
        dialog.setIcon(ResIdsBlockE.ic_knowledge_level);
        dialog.setImageCallback(dialog);
        // The negative label is close when an existing level is passed and dismiss when none is.
        dialog.setNegativeButtonText(activity.getString(level != null ? ResourceIds.close : ResourceIds.dismiss));
        dialog.setPositiveButtonText(activity.getString(ResourceIds.ok));
        dialog.setKeyboardVisible(true);
        dialog.show(activity.getSupportFragmentManager(), "KnowledgeLevelChooserDialog");
        return dialog;
    }


    @Override
    protected void onTitleEdited(Editable text) {
        super.onTitleEdited(text);
        if (levelInfoView != null) levelInfoView.setVisibility(View.INVISIBLE);
    }


    protected void saveDifficulty(KnowledgeLevel kl) {
        kl.setDifficulty(difficultySeekBar.getThumbPosOnTick());
    }

    /**
     * Runs on each selection change through updateStatus, and once from onPostLayout. The click
     * listener is replaced each time, so it opens the detail dialog for the current level and then
     * cancels this chooser.
     */
    protected void bindKnowledgeLevel(final KnowledgeLevel kl) {
        super.updateStatus(kl);
        levelInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KnowledgeLevelDialog2.newInstance(getHostActivity(), getImageLoader(), kl, iconListener);
                KnowledgeLevelChooserDialog.this.cancel();
            }
        });

        updateLevelInfoVisibility(kl);
    }

    @Override
    protected void onPostLayout(View root) {
        super.onPostLayout(root);
        difficultySeekBar = (IndicatorSeekBar) root.findViewById(ResIdsBlockF.difficulty_seek_bar);
        if (getSelectedIcon() != null && ((KnowledgeLevel) getSelectedIcon()).getDifficulty() >= 0) {
            // Difficulty ranges over 0..3, the seek bar over 0..100
            int progress = (100 * (((KnowledgeLevel) getSelectedIcon()).getDifficulty()) / 3);
            // Integer division truncates, so difficulty 2 gives 200 / 3 = 66. A negative
            // difficulty leaves the bar at its default position.
            difficultySeekBar.setProgress(progress);


        }
        // The initial position is set before any change handling is attached.
        difficultySeekBar.setOnSeekChangeListener(seekChangeListener);
        levelInfoView = root.findViewById(ResIdsBlockF.level_info);
        // levelInfoView must be found before binding, because bindKnowledgeLevel sets its click
        // listener.
        if (this.selectedIcon == null) {
            levelInfoView.setVisibility(View.INVISIBLE);
        } else
            bindKnowledgeLevel((KnowledgeLevel) this.selectedIcon);


    }


    @Override
    protected void onDialogShown(View root) {
        super.onDialogShown(root);
        if (getImageLoader() != null)
            getImageLoader().setFallback(ResIdsBlockE.ic_knowledge_level);

    }

    @Override
    protected void onIconCleared(IconItem icon) {
        // Clearing a selection stores the difficulty currently on the seek bar into that level.
        saveDifficulty((KnowledgeLevel) icon);
    }

    @Override
    protected void updateStatus(IconItem item) {
        bindKnowledgeLevel((KnowledgeLevel) item);
    }


    @Override
    protected void onManualTitle(String manualIcon) {
        // Opens a detail dialog with the trimmed input as the title and the current tick position
        // as the difficulty.
        int diff = difficultySeekBar.getThumbPosOnTick();

        KnowledgeLevelDialog2.newInstanceWithTitle(getHostActivity(), getImageLoader(),
                titleInput.getText().toString().trim(), diff, iconListener);
    }

    @Override
    protected void showEmptyState() {
        super.showEmptyState();
        // Hidden on empty state and on title edits, since the info belongs to a selected level.
        if (levelInfoView != null) levelInfoView.setVisibility(View.INVISIBLE);
    }
}

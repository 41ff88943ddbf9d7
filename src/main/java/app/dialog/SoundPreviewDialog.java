/*
 * Plays a sound inside a dialog built from the sound preview layout. show stores the player
 * factory and URI, sets the title and an OK button, and shows the dialog at once. onPostLayout
 * then builds an ActionBarHelper bound to the layout's play button, seek bar and time view, and
 * onDismiss releases it. The player field holds that single instance between the two calls.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.quizzer.core.R;

import app.media.ActionBarHelper;
import app.promise.AudioPlayerFactory;

/**
 * Lets the user listen to a sound before keeping it: play / pause, progress and time. The player
 * is released when the dialog closes.
 */
public class SoundPreviewDialog extends CommonDialog {

    AudioPlayerFactory playerFactory;
    String soundUri;
    ActionBarHelper player;

    public static SoundPreviewDialog show(FragmentActivity activity, AudioPlayerFactory playerFactory, String soundUri) {
        SoundPreviewDialog dialog = new SoundPreviewDialog();
        dialog.playerFactory = playerFactory;
        dialog.soundUri = soundUri;
        dialog.setContentLayout(R.layout.dialog_sound_preview);
        // The title comes from a format string that takes the URI as its argument.
        dialog.setTitle(activity.getString(R.string.soundLabelFormat, soundUri));
        dialog.setInputEnabled(false);
        dialog.setPositiveButtonText(activity.getString(R.string.action_ok));
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    @Override
    protected void onPostLayout(View view) {
        super.onPostLayout(view);
        // The null check stops a second player from being built when layout runs again, and
        // building waits while getActivity() returns null.
        if (player == null && getActivity() != null)
            player = new ActionBarHelper.Builder()
                    .setSource(playerFactory, soundUri)
                    .setPlayButton(R.id.sound_play)
                    .setSeekBarId(R.id.sound_progress)
                    .setTimeViewId(R.id.sound_time)
                    .setRootView(view)
                    .build(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (player != null)
            player.release();
        // Clearing the field lets a later onPostLayout build a fresh player instead of keeping a
        // released one.
        player = null;
        super.onDismiss(dialog);
    }
}

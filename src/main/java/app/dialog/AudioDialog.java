package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.quasatro.quizzer.core.R;

import app.media.ActionBarHelper;
import app.promise.AudioPlayerFactory;
import app.res2.IdRes;

/**
 * Plays a sound (a proposition's) in a small dialog with play, pause and stop; the player is
 * released when the dialog closes.
 */
public final class AudioDialog {

    private AudioDialog() {
    }

    public static AlertDialog show(Activity activity, AudioPlayerFactory factory, String uri, boolean allowsCorrection) {
        View content = activity.getLayoutInflater().inflate(R.layout.dialog_audio, null);
        final ActionBarHelper player = new ActionBarHelper.Builder()
                .setSource(factory, uri)
                .setAllowsCorrection(allowsCorrection)
                .setPlayButton(IdRes.playButton)
                .setPauseButton(IdRes.pauseButton)
                .setStopButton(IdRes.stopButton)
                .setProgressId(R.id.audioProgress)
                .setTimeViewId(R.id.audioTime)
                .setRootView(content)
                .build(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(R.string.label_close, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                player.release();
            }
        });
        dialog.show();
        player.play();
        return dialog;
    }
}

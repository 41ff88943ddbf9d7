/*
 * Runs a voice-recording dialog that records microphone audio into a file, lets the user play it
 * back or delete it, and on confirmation passes a stream of the file to a callback. newInstance
 * checks the RECORD_AUDIO permission first; if it is missing, the record dialog is shown only
 * after a permission dialog reports a grant, and a refusal switches it to an explanation that
 * links to the app settings. Clicks on the record button move a RecordingState through idle,
 * recording and recordCompleted. After each change, refreshViews relayouts the dialog so that
 * onPostLayout can rebuild the buttons, timer, seek bar and player for the current state.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialog.CommonDialog;
import app.dialog.Dialogs;
import app.media.ActionBarHelper;
import app.promise.CompletionCallback;
import app.res.DimenResIds;
import app.res.DrawableResIds;
import app.res.IdResIds;
import app.res.LayoutResIds;
import app.res.StringResIds;
import app.storage.AppStorage;

import com.android.quasatro.core.uis.views.TextViewUtils;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.storage.FileStorageBase;

import app.res2.IdRes;

public class AudioRecordDialog extends CommonDialog implements View.OnClickListener {

    /**
     * Created once in the constructor and reused for every take; after a failed stop it is reset
     * so that startRecording can configure it again.
     */
    MediaRecorder recorder;
    ProgressBar recordProgress, idleProgress;
    ImageButton recordButton;
    ImageView deleteButton;
    SeekBar seekBar;
    TextView timerText;
    View permissionPanel;

    /**
     * Destination of the recording and source of the stream handed to the callback; onCreateDialog
     * falls back to a cache file when none was given.
     */
    File audioFile;
    /**
     * Player over the finished recording, rebuilt each time the layout is drawn in the
     * recordCompleted state and released on delete or destroy.
     */
    ActionBarHelper audioPlayer;
    CompletionCallback callback;


    /**
     * Drives both the click handling in onClick and which widgets onPostLayout shows.
     */
    RecordingState state = RecordingState.idle;
    Timer timer = new Timer();
    /**
     * Seconds counted by the timer task since recording started, shown as mm:ss text.
     */
    int elapsedSeconds = 0;
    /**
     * Gates the permission explanation: showPermissionState and onPostLayout only show it while
     * this is true and the permission is still missing.
     */
    boolean permissionRequired = true;


    public AudioRecordDialog() {
        this.recorder = new MediaRecorder();
    }


    /**
     * Handles the answer to the permission request made by requestRecordPermission. A grant shows
     * the record dialog if it is not already up. A refusal shows an error toast; if the record
     * dialog is visible and the system will no longer show a rationale, it switches to the
     * settings explanation, and otherwise it closes. The permission dialog is dismissed in every
     * case.
     */
    private static void onRecordPermissionResult(AudioRecordDialog dialog, FragmentActivity activity, CommonDialog permDialog, int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code used by requestRecordPermission
        if (requestCode == 200 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (!dialog.isDialogShowing()) {
                dialog.showDialog(activity);
            }
        } else {
            ToastUtils.makeText(activity, StringResIds.audioRecordError, Toast.LENGTH_SHORT).show();
            if (dialog.isDialogShowing()) {
                // shouldShowRequestPermissionRationale returns false after a permanent refusal, so
                // the only remaining route to the permission is the settings page.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.RECORD_AUDIO)) {
                    dialog.setPermissionRequired(true);
                    dialog.showPermissionState(activity);
                } else
                    dialog.dismiss();
            }
        }

        permDialog.dismiss();
    }

    /**
     * Builds the dialog and either shows it at once (permission already granted) or wires a
     * permission dialog whose show listener fires the request and whose permission listener calls
     * onRecordPermissionResult.
     */
    public static AudioRecordDialog newInstance(FragmentActivity activity, CompletionCallback callback, File audioFile) {
        AudioRecordDialog dialog = new AudioRecordDialog();
        dialog.audioFile = audioFile;
        dialog.callback = callback;
        int permission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            CommonDialog permDialog = Dialogs.createPermissionRequestDialog(activity);
            // Starts false on this path, so showPermissionState does nothing until a refusal in
            // onRecordPermissionResult sets it back to true.
            dialog.permissionRequired = false;
            permDialog.addShowListener((di) -> {
                requestRecordPermission(permDialog, di);
            });
            permDialog.addPermissionListener((requestCode, permissions, grantResults) -> {
                onRecordPermissionResult(dialog, activity, permDialog, requestCode, permissions, grantResults);
            });
        } else {
            dialog.showDialog(activity, "AudioRecordDialog");
        }
        return dialog;
    }

    /**
     * Uses request code 200, the value onRecordPermissionResult checks for; the DialogInterface
     * argument only matches the show-listener signature.
     */
    private static void requestRecordPermission(CommonDialog di, DialogInterface dialog) {
        di.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 200);
    }

    private static MediaPlayer createPlayer(FragmentActivity activity, String audioUri) throws IOException {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(activity, Uri.parse(audioUri));
        return mp;
    }

    /**
     * Also relayouts the dialog, so the permission or recording view appears at once.
     */
    public AudioRecordDialog setPermissionRequired(boolean required) {
        this.permissionRequired = required;
        refreshViews();
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // All dialog settings, including any permission texts set by checkPermissionAndShow, are
        // applied before super.onCreateDialog builds the dialog from them.
        setLargeIcon2(false);
        setButtonTexts(getString(StringResIds.positiveLabel), getString(StringResIds.audioNegativeLabel));
        setContentLayout(LayoutResIds.audioRecordLayout);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FileStorageBase cacheDirectory = AppStorage.getDefaultCacheDirectory(activity);
            if (audioFile == null) {
                audioFile = cacheDirectory.getFile("AudioRecordDialog");
            }
            // If the permission is still missing and required, this replaces the title, message
            // and positive button with the settings explanation.
            checkPermissionAndShow();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (callback != null) {
                    try {
                        // The stream is opened here and handed to the callback; if the file cannot
                        // be opened, the toast below is shown instead.
                        callback.onComplete(new FileInputStream(audioFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.makeText(getActivity(), StringResIds.audioRecordError, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPostLayout(View dialogLayout) {
        super.onPostLayout(dialogLayout);
        FragmentActivity activity = getActivity();
        recordProgress = dialogLayout.findViewById(IdResIds.recordProgress);
        idleProgress = dialogLayout.findViewById(IdResIds.idleProgress);
        recordButton = dialogLayout.findViewById(IdResIds.recordButton);
        timerText = dialogLayout.findViewById(IdResIds.timerText);
        deleteButton = dialogLayout.findViewById(IdResIds.deleteButton);
        permissionPanel = dialogLayout.findViewById(IdResIds.permissionPanel);
        LinearLayoutCompat permissionContainerPanel = dialogLayout.findViewById(IdResIds.permissionContainerPanel);
        seekBar = dialogLayout.findViewById(IdResIds.seekBar);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        deleteButton.setImageResource(DrawableResIds.deleteIcon);


        // Shows the recording UI unless there is an activity, the permission is flagged as
        // required and it is not granted; otherwise the else branch shows the settings
        // explanation.
        if (!(activity != null && permissionRequired
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            if (state == RecordingState.idle) {
                timerText.setText(getString(StringResIds.recordIdleText));
                TextViewUtils.setTextSizeDimen(timerText, DimenResIds.idleTimerTextSize);
            }

            // The positive button starts disabled; only the recordCompleted case enables it, so a
            // caller can never confirm without a finished recording.
            View okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            TextView cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
            if (okButton != null)
                okButton.setEnabled(false);
            recordProgress.setIndeterminate(true);
            switch (state) {
                case recording:
                    recordProgress.setVisibility(View.VISIBLE);
                    recordButton.setImageResource(DrawableResIds.recordingIcon);
                    timerText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    if (okButton != null) {
                        okButton.setVisibility(View.VISIBLE);
                        okButton.setEnabled(false);
                    }
                    if (cancelButton != null) {
                        cancelButton.setText(StringResIds.recordingNegativeLabel);
                    }
                    break;

                case recordCompleted:
                    recordProgress.setVisibility(View.GONE);
                    timerText.setVisibility(View.GONE);
                    seekBar.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    if (okButton != null) {
                        okButton.setVisibility(View.VISIBLE);
                        okButton.setEnabled(true);
                    }
                    if (cancelButton != null)
                        cancelButton.setText(StringResIds.recordedNegativeLabel);
                    // The record button is passed as the play button, so after a recording it
                    // starts playback through the player rather than a new take.
                    if (activity != null) {
                        // Plays back the recorded file with the dialog's own seek bar and button
                        this.audioPlayer = new ActionBarHelper.Builder()
                                .setSource((audioUri) -> {
                                    return createPlayer(activity, audioUri);
                                }, "file://" + audioFile.getAbsolutePath())
                                .setAutoPlay(false)
                                .setSeekBarId(IdResIds.seekBar)
                                .setPlayButton(IdResIds.recordButton)
                                .setStatusViewId(IdResIds.playerView)
                                .setRootView(dialogLayout)
                                .build(activity);
                        this.audioPlayer.prepare();
                    }
                    break;
                case idle:
                    idleProgress.setVisibility(View.GONE);
                    recordProgress.setVisibility(View.GONE);
                    recordButton.setImageResource(DrawableResIds.recordIcon);
                    timerText.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    if (okButton != null) {
                        okButton.setVisibility(View.GONE);
                        okButton.setEnabled(false);
                    }
                    if (cancelButton != null) {
                        cancelButton.setText(StringResIds.audioNegativeLabel);
                    }
                    break;
            }

        } else {
            // Permission missing: show the explanation and let the positive button open the app settings
            LinearLayout.LayoutParams lp = new LinearLayoutCompat.LayoutParams(permissionContainerPanel.getLayoutParams());
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            permissionContainerPanel.setMinimumHeight(0);
            permissionContainerPanel.setLayoutParams(lp);
            getMessageView().setVisibility(View.VISIBLE);
            getTitleView().setVisibility(View.VISIBLE);
            // contentPanel is looked up with IdRes rather than IdResIds, the class used for the
            // other lookups.
            dialogLayout.findViewById(IdRes.contentPanel).setVisibility(View.VISIBLE);
            permissionPanel.setVisibility(View.GONE);

            // The click listener replaces the dialog's normal positive handling, so here the
            // button opens settings instead of calling onButtonClicked.
            View okButton = getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setEnabled(true);
            okButton.setOnClickListener((v) -> {
                openAppSettings(activity, v);
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the seconds counter so that no task posts to timerText after the dialog is gone;
        // recorder and player release their media resources.
        timer.cancel();
        if (recorder != null)
            recorder.release();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Record button: idle starts a take and the timer, recording stops it. In recordCompleted
        // nothing happens here, because the player also handles the button's clicks.
        if (v == recordButton) {
            switch (state) {
                case idle:
                    startRecording();
                    // startRecording leaves the state idle on failure, so the timer only starts
                    // when the recorder really began.
                    if (state != RecordingState.recording)
                        break;
                    // A cancelled java.util.Timer cannot schedule again, so each take needs a new
                    // one.
                    timer = new Timer();
                    elapsedSeconds = 0;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's background thread, so the text is
                            // updated through post on the UI thread. The first tick comes after
                            // 1000 ms: elapsedSeconds becomes 1 and timeToString receives 1000;
                            // after three ticks it receives 3000.
                            timerText.post(() -> timerText.setText(ToolKits.timeToString(1000 * (++elapsedSeconds))));
                        }
                    }, 1000, 1000);
                    timerText.setText("00:00");
                    TextViewUtils.setTextSizeDimen(timerText, DimenResIds.recordingTimerTextSize);
                    break;
                case recording:
                    if (recorder != null) {
                        timer.cancel();
                        try {
                            // MediaRecorder.stop throws a RuntimeException when no valid audio was
                            // captured, for example right after start; the recorder is then reset
                            // and the dialog returns to idle.
                            recorder.stop();
                            state = RecordingState.recordCompleted;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            recorder.reset();
                            state = RecordingState.idle;
                        }
                    }
                    break;
            }
            refreshViews();
        } else if (v == deleteButton) {
            // The state becomes idle at once, but the views are only redrawn from the player's
            // release callback.
            state = RecordingState.idle;
            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer.addReleaseCallback(() -> {
                    refreshViews();
                });
            }
        }
    }

    /**
     * Returns true only when the permission explanation was shown.
     */
    public boolean checkPermissionAndShow() {
        return showPermissionState(getActivity());
    }

    public boolean showPermissionState(FragmentActivity activity) {
        // Returns false, leaving the dialog unchanged, when the permission is not required or is
        // already granted.
        if (!permissionRequired || (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        setIcon(DrawableResIds.permissionIcon, false);
        setLargeIcon(true, false);
        setTitle(activity.getString(StringResIds.permissionTitle), false);
        // The message is the format string filled with the permission subject, then a blank line,
        // then the detail text.
        setMessage(activity.getString(StringResIds.permissionMessageFormat, activity.getString(StringResIds.permissionSubject)) + "\n\n" + activity.getString(StringResIds.permissionMessageDetail), false);
        setPositiveButtonText(activity.getString(StringResIds.openSettingsLabel));
        setPositiveButtonVisible(true);
        setMessageJustification(1, false);
        setMessageTextSize(getResources().getDimension(DimenResIds.permissionMessageTextSize));
        refreshViews();
        return true;
    }

    /**
     * MediaRecorder needs its settings in this order (source, output format, encoder, file) before
     * prepare and start; any failure leaves the state idle for onClick to check.
     */
    private void startRecording() {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 3GPP container with AMR narrowband audio.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile);
            recorder.prepare();
            recorder.start();
            state = RecordingState.recording;
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.idle;
        }
    }

    /**
     * Opens this app's details page in the system settings. NO_HISTORY and EXCLUDE_FROM_RECENTS
     * keep that screen out of the back stack and recent tasks; the dialog then closes.
     */
    private void openAppSettings(FragmentActivity activity, View v) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        dismiss();
    }

    /**
     * Without a recording the dialog is idle; recording lasts from a successful start to stop;
     * recordCompleted means a playable file exists.
     */
    enum RecordingState {
        idle, recording, recordCompleted;
    }
}

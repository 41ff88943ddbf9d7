package app.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import app.promise.AudioPlayerFactory;
import app.res.DialogConstants;

/**
 * The play / pause / stop controls of a sound (a question's, a proposition's, a recording): the
 * buttons, progress and time views found under one container view drive a MediaPlayer made on
 * first use by the player supplier. With auto-release the player is released when it stops or
 * ends, and made again on the next play.
 */
public class ActionBarHelper {

    static final int UPDATE_INTERVAL_MS = 500;

    public static class Builder {
        Callable<MediaPlayer> playerSupplier;
        boolean autoPlay, autoRelease, allowsCorrection = true;
        int playButtonId = -1, pauseButtonId = -1, stopButtonId = -1, seekBarId = -1, progressId = -1,
                timeViewId = -1, statusViewId = -1;
        View rootView;

        public Builder setPlayerSupplier(Callable<MediaPlayer> supplier) {
            this.playerSupplier = supplier;
            return this;
        }

        /** The player is made by the factory from the source uri. */
        public Builder setSource(final AudioPlayerFactory factory, final String source) {
            return setPlayerSupplier(() -> factory.createPlayer(source));
        }

        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setAutoRelease(boolean autoRelease) {
            this.autoRelease = autoRelease;
            return this;
        }

        /** Without correction the sound can only be played and paused: no stop, no seeking. */
        public Builder setAllowsCorrection(boolean allowsCorrection) {
            this.allowsCorrection = allowsCorrection;
            return this;
        }

        public Builder setPlayButton(int id) {
            this.playButtonId = id;
            return this;
        }

        public Builder setPauseButton(int id) {
            this.pauseButtonId = id;
            return this;
        }

        public Builder setStopButton(int id) {
            this.stopButtonId = id;
            return this;
        }

        public Builder setSeekBarId(int id) {
            this.seekBarId = id;
            return this;
        }

        public Builder setProgressId(int id) {
            this.progressId = id;
            return this;
        }

        public Builder setTimeViewId(int id) {
            this.timeViewId = id;
            return this;
        }

        public Builder setStatusViewId(int id) {
            this.statusViewId = id;
            return this;
        }

        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public ActionBarHelper build(Activity activity) {
            View root = rootView != null ? rootView : activity.getWindow().getDecorView();
            ActionBarHelper helper = new ActionBarHelper();
            helper.playerSupplier = playerSupplier;
            helper.autoPlay = autoPlay;
            helper.autoRelease = autoRelease;
            helper.allowsCorrection = allowsCorrection;
            helper.playButton = find(root, playButtonId);
            helper.pauseButton = find(root, pauseButtonId);
            helper.stopButton = find(root, stopButtonId);
            View progress = find(root, seekBarId);
            helper.progressView = progress instanceof ProgressBar ? (ProgressBar) progress : null;
            progress = find(root, progressId);
            if (progress instanceof ProgressBar)
                helper.progressView = (ProgressBar) progress;
            View time = find(root, timeViewId);
            helper.timeView = time instanceof TextView ? (TextView) time : null;
            View status = find(root, statusViewId);
            if (helper.timeView == null && status instanceof TextView)
                helper.timeView = (TextView) status;
            helper.setupViews();
            return helper;
        }

        static View find(View root, int id) {
            return root == null || id <= 0 ? null : root.findViewById(id);
        }
    }

    Callable<MediaPlayer> playerSupplier;
    boolean autoPlay, autoRelease, allowsCorrection;
    View playButton, pauseButton, stopButton;
    ProgressBar progressView;
    TextView timeView;
    MediaPlayer player;
    boolean prepared, preparing, playRequested;
    final List<Runnable> releaseCallbacks = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlaying())
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    ActionBarHelper() {
    }

    void setupViews() {
        if (playButton != null)
            playButton.setOnClickListener(v -> {
                if (pauseButton == null && isPlaying()) pause();
                else play();
            });
        if (pauseButton != null)
            pauseButton.setOnClickListener(v -> pause());
        if (stopButton != null) {
            stopButton.setOnClickListener(v -> stop());
            stopButton.setVisibility(allowsCorrection ? View.VISIBLE : View.GONE);
        }
        if (progressView instanceof SeekBar) {
            progressView.setEnabled(allowsCorrection);
            ((SeekBar) progressView).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && prepared && player != null)
                        player.seekTo(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        refreshButtons();
    }

    /** The player, made by the supplier when there is none; null when it cannot be made. */
    MediaPlayer obtainPlayer() {
        if (player != null)
            return player;
        try {
            player = playerSupplier != null ? playerSupplier.call() : null;
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
        if (player != null) {
            player.setOnPreparedListener(mp -> {
                prepared = true;
                preparing = false;
                if (progressView != null)
                    progressView.setMax(mp.getDuration());
                if (playRequested)
                    start();
                updateProgress();
            });
            player.setOnCompletionListener(mp -> {
                playRequested = false;
                handler.removeCallbacks(progressUpdater);
                if (autoRelease) {
                    release();
                } else {
                    mp.seekTo(0);
                    updateProgress();
                    refreshButtons();
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                release();
                return true;
            });
        }
        return player;
    }

    /** Prepares the player without playing (it plays when auto-play is on). */
    public boolean prepare() {
        MediaPlayer mp = obtainPlayer();
        if (mp == null)
            return false;
        if (!prepared && !preparing) {
            preparing = true;
            playRequested = playRequested || autoPlay;
            try {
                mp.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                release();
                return false;
            }
        }
        return true;
    }

    /** Plays from the current position (preparing first when needed); false without a player. */
    public boolean play() {
        playRequested = true;
        if (!prepare())
            return false;
        if (prepared)
            start();
        refreshButtons();
        return true;
    }

    void start() {
        player.start();
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        refreshButtons();
    }

    public void pause() {
        playRequested = false;
        if (isPlaying())
            player.pause();
        handler.removeCallbacks(progressUpdater);
        refreshButtons();
    }

    /** Stops and goes back to the start (releases the player with auto-release). */
    public void stop() {
        pause();
        if (player == null)
            return;
        if (autoRelease) {
            release();
            return;
        }
        if (prepared)
            player.seekTo(0);
        updateProgress();
    }

    /** Releases the player; the release callbacks run after. Returns whether it was ready. */
    public boolean release() {
        boolean wasReady = prepared;
        handler.removeCallbacks(progressUpdater);
        playRequested = false;
        prepared = false;
        preparing = false;
        if (player != null)
            player.release();
        player = null;
        if (progressView != null)
            progressView.setProgress(0);
        if (timeView != null)
            timeView.setText(format(0));
        refreshButtons();
        handler.post(() -> {
            List<Runnable> callbacks = new ArrayList<>(releaseCallbacks);
            releaseCallbacks.clear();
            for (Runnable callback : callbacks)
                callback.run();
        });
        return wasReady;
    }

    /** Runs once after the next release (at once on the main thread when nothing is held). */
    public void addReleaseCallback(Runnable callback) {
        if (player == null)
            handler.post(callback);
        else
            releaseCallbacks.add(callback);
    }

    public boolean isPlaying() {
        return prepared && player != null && player.isPlaying();
    }

    public boolean isReady() {
        return prepared && !preparing;
    }

    void refreshButtons() {
        boolean playing = isPlaying() || (preparing && playRequested);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
            if (playButton != null)
                playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        } else if (playButton instanceof ImageView) {
            ((ImageView) playButton).setImageResource(playing ? DialogConstants.pauseIcon : DialogConstants.playIcon);
        }
    }

    void updateProgress() {
        int position = prepared && player != null ? player.getCurrentPosition() : 0;
        if (progressView != null)
            progressView.setProgress(position);
        if (timeView != null)
            timeView.setText(prepared && player != null
                    ? format(position) + " / " + format(player.getDuration()) : format(position));
    }

    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

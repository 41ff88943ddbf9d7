/*
 * Connects a play button, a restart button, a seek bar and a buffering view, all found under a
 * root view, to a MediaPlayer created lazily from a factory that the Builder stores. The first
 * play click or play() prepares the player asynchronously with preparing set, and onPrepared
 * starts it only if no pause was requested in the meantime. While playing, progressUpdater reposts
 * itself on a main-looper handler to move the seek bar; pausing, completion and release remove it.
 * Errors and release both drop the player, so the next request builds a new one through the
 * factory. The prepared, preparing and paused flags together decide what each click does.
 */
package app.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.Callable;

import app.res.DialogConstants;

import app.promise.AudioPlayerFactory;

public class MediaPlayerControl {
    private MediaPlayerControl(Activity activity) {
        this.activity = activity;
    }

    /**
     * Milliseconds between seek bar updates; build raises any value below 800 to 800.
     */
    int updateIntervalMs = 800;

    static public class Builder {

        View rootView;
        int playIconRes;
        int pauseIconRes;
        int updateIntervalMs = 800;
        int stopIconRes;
        /**
         * Ids stay -1 unless set, and build looks up only positive ids, so an unset view stays
         * null and every later use checks for that.
         */
        int playButtonId = -1;
        int restartButtonId = -1;
        int seekBarId = -1;
        int loadingViewId = -1;
        /**
         * obtainPlayer calls this whenever no player is cached; its result is cast, so it must
         * return a MediaPlayer.
         */
        Callable dataSourceFactory;
        boolean looping = false;

        public MediaPlayerControl build(Activity activity) {
            // Without an explicit root the whole window's decor view is searched, so the ids need
            // to be unique within the activity.
            if (rootView == null) rootView = activity.getWindow().getDecorView().getRootView();
            MediaPlayerControl mediaPlayerControl = new MediaPlayerControl(activity);
            mediaPlayerControl.rootView = rootView;
            if (playButtonId > 0)
                mediaPlayerControl.playButton = rootView.findViewById(playButtonId);
            if (restartButtonId > 0)
                mediaPlayerControl.restartButton = rootView.findViewById(restartButtonId);
            if (seekBarId > 0)
                mediaPlayerControl.seekBar = (SeekBar) rootView.findViewById(seekBarId);
            if (loadingViewId > 0)
                mediaPlayerControl.bufferingView = rootView.findViewById(loadingViewId);
            mediaPlayerControl.sourceFactory = dataSourceFactory;
            // Clamps the interval to at least 800 ms: 500 becomes 800, while 1200 stays 1200.
            mediaPlayerControl.updateIntervalMs = updateIntervalMs <= 800 ? 800 : updateIntervalMs;
            // Icon resources left at 0 fall back to the defaults in DialogConstants.
            mediaPlayerControl.playIconRes = playIconRes == 0 ? DialogConstants.playIcon : playIconRes;
            mediaPlayerControl.pauseIconRes = pauseIconRes == 0 ? DialogConstants.pauseIcon : pauseIconRes;
            mediaPlayerControl.stopIconRes = stopIconRes == 0 ? DialogConstants.stopIcon : stopIconRes;
            mediaPlayerControl.looping = looping;
            // Listeners are wired only after every view is assigned, because setupViews reads
            // those fields.
            mediaPlayerControl.setupViews();
            return mediaPlayerControl;
        }

        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public Builder setDataSource(final AudioPlayerFactory factory, final String dataSource) {
            // No player is created here; the factory runs on each call, that is, only when
            // obtainPlayer has none cached.
            dataSourceFactory = new Callable() {
                @Override
                public MediaPlayer call() throws IOException {
                    return factory.createPlayer(dataSource);
                }
            };
            return this;
        }

        public Builder setLoadingViewId(int loadingViewId) {
            this.loadingViewId = loadingViewId;
            return this;
        }

        public Builder setSeekBarId(int seekBarId) {
            this.seekBarId = seekBarId;
            return this;
        }

        public Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public Builder setPlayButtonId(int playButtonId) {
            this.playButtonId = playButtonId;
            return this;
        }
    }

    MediaPlayer mediaPlayer;
    SeekBar seekBar;
    View rootView;
    View playButton;
    View bufferingView;
    View restartButton;
    Activity activity;
    Handler handler = new Handler(Looper.getMainLooper());
    int pauseIconRes;
    int playIconRes;
    int stopIconRes;
    Callable sourceFactory;
    /**
     * Holds the requested state, not the player's: it starts true, startPlayback clears it, and
     * onPrepared reads it to decide whether to start.
     */
    boolean paused = true;
    boolean prepared = false;
    boolean looping = false;

    /**
     * True from prepareAsync until onPrepared or an error; while it is set, clicks toggle paused
     * instead of starting playback again.
     */
    boolean preparing = false;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaPlayer player = obtainPlayer();
            if (v == playButton) {
                if (player != null) {
                    // isPlaybackActive needs prepared, so the first click always goes to
                    // startPlayback.
                    if (isPlaybackActive()) pausePlayback();
                    else if (!preparing) startPlayback();
                    else {
                        // Still preparing: only toggle the requested state
                        paused = !paused;
                        // The buffering view and icon follow the toggle: a second click during
                        // preparation hides the spinner and shows play, and onPrepared then leaves
                        // the player stopped.
                        if (bufferingView != null)
                            bufferingView.setVisibility(paused ? View.GONE : View.VISIBLE);
                        setIconResource(paused ? playIconRes : pauseIconRes);
                    }
                }
            } else if (v == restartButton) {
                if (player != null) {
                    // Restart seeks to the start without changing the paused state, and refreshes
                    // the bar at once rather than at the next scheduled update.
                    player.seekTo(0);
                    updateProgress();
                }
            }
        }
    };


    private MediaPlayer obtainPlayer() {
        // The cached player is reused until release or an error clears it.
        if (mediaPlayer != null) return mediaPlayer;
        try {
            mediaPlayer = (MediaPlayer) sourceFactory.call();
        } catch (Exception e) {
            // Factory failures are only logged; callers treat null as nothing to play.
            e.printStackTrace();
            return null;
        }
        return mediaPlayer;
    }

    private  MediaPlayer.OnPreparedListener preparedListener = new  MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (seekBar != null) seekBar.setProgress(0);
            setControlsEnabled(true);
            if (bufferingView != null) bufferingView.setVisibility(View.GONE);
            preparing = false;
            // Playback starts only if no pause was requested during preparation.
            if (!paused) mp.start();
            // The bar's maximum is the duration, so its progress values are playback positions in
            // milliseconds, matching getCurrentPosition.
            if (seekBar != null) seekBar.setMax(mp.getDuration());
        }
    };

    private void setupViews() {
        if (playButton != null) playButton.setOnClickListener(clickListener);
        if (restartButton != null) restartButton.setOnClickListener(clickListener);
        if (bufferingView != null) bufferingView.setVisibility(View.GONE);
        if (seekBar != null) {
            // The seek bar stays inert until onPrepared re-enables it.
            setControlsEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    if (fromUser) {
                        // A drag made before the player is ready snaps back to 0.
                        if (!isReady()) sb.setProgress(0);
                        MediaPlayer player = obtainPlayer();
                        if (player != null && prepared)
                            player.seekTo(progress);
                    }
                }
            });
        }
    }

    private void pausePlayback() {
        paused = true;
        if (bufferingView != null) bufferingView.setVisibility(View.GONE);
        // When nothing is playing, for example while still preparing, only the requested state and
        // the buffering view change; the updater and the icon stay as they are.
        if (!isPlaying()) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        // Show the play icon again
        setIconResource(playIconRes);
    }

    private void startPlayback() {
        MediaPlayer player = obtainPlayer();
        if (player == null) return;
        // A repeated start during preparation only shows the buffering view again.
        if (preparing) {
            if (bufferingView != null) bufferingView.setVisibility(View.VISIBLE);
            return;
        }
        // Listeners are set and preparation started only for an unprepared player; a prepared one
        // simply resumes with start.
        if (!isReady()) {
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the position returns to 0 and the state becomes paused, so the
                    // next click takes the start path again.
                    if (mp.getCurrentPosition() > 0) mp.seekTo(0);
                    paused = true;
                    handler.removeCallbacks(progressUpdater);
                    if (prepared) setIconResource(playIconRes);
                    updateProgress();
                }
            });
            if (bufferingView != null) bufferingView.setVisibility(View.VISIBLE);
            MediaPlayer.OnErrorListener onError = this::onPlayerError;
            player.setOnErrorListener(onError);
            // Set before prepareAsync so that clicks arriving before onPrepared already see it.
            preparing = true;
            player.setLooping(looping);
            try {
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // A synchronous failure takes the same error path as an asynchronous one and
                // releases the player; returning here leaves the icon and the updater untouched.
                onError.onError(player, 0, 0);
                return;
            }
        } else {
            player.start();
        }

        // This also runs right after prepareAsync, so the pause icon and the update loop begin
        // while still buffering; updateProgress ignores ticks until the player is prepared.
        setIconResource(pauseIconRes);
        // Removing first keeps at most one pending update, however many times playback starts.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, updateIntervalMs);
        paused = false;
    }

    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        resetOnError(what, extra);
        // The flags are cleared only after resetOnError has released the player and reset the
        // views.
        prepared = false;
        preparing = false;
        return false;
    }

    private void resetOnError(int what, int extra) {
        // The stop icon is used unless it is not positive; build has already replaced 0 with the
        // default.
        setIconResource(stopIconRes <= 0 ? playIconRes : stopIconRes);
        if (seekBar != null) seekBar.setProgress(0);
        if (bufferingView != null) bufferingView.setVisibility(View.GONE);
        setControlsEnabled(false);
        // The player is released and forgotten, so obtainPlayer asks the factory for a new one
        // next time.
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    private void setControlsEnabled(boolean enabled) {
        if (seekBar == null) return;
        seekBar.setClickable(enabled);
        seekBar.setFocusable(enabled);
        seekBar.setFocusableInTouchMode(enabled);
    }

    private  Runnable progressUpdater = new  Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself until pause, completion or release removes it.
            handler.postDelayed(this, updateIntervalMs);
        }
    };

    /**
     * Updates the progress in the seek bar
     */
    private void updateProgress() {
        // This may create a player through the factory when none is cached.
        MediaPlayer player = obtainPlayer();
        if (player == null) return;
        if (prepared && !preparing) if (seekBar != null) seekBar.setProgress(player.getCurrentPosition());
    }

    /**
     * Sets the icon of the play button on the main thread
     * @param iconRes the drawable resource to show
     */
    public void setIconResource(final int iconRes) {
        if (playButton == null) return;
        // Posting to the main-looper handler lets callers on any thread change the icon; the null
        // check is repeated inside because the post runs later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playButton == null) return;
                // An ImageView has its image replaced; any other view gets the icon as its
                // background.
                if (playButton instanceof ImageView) {
                    ((ImageView) playButton).setImageResource(iconRes);
                } else {
                    playButton.setBackgroundResource(iconRes);
                }
            }
        });
    }

    /**
     * Releases the media player.
     * @return whether the player was ready before it was released
     */
    public boolean release() {
        // Readiness is captured before the flags are cleared.
        boolean ret = isReady();
        prepared = false;
        preparing = false;
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setClickable(false);
        }
        // Drops the pending update and any queued icon posts; the play icon is posted after this
        // so that it survives.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        setIconResource(playIconRes);
        if (bufferingView != null) bufferingView.setVisibility(View.GONE);
        return ret;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isPlaybackActive() {
        // Reflects the requested state, true as soon as a prepared player is not paused, whereas
        // isPlaying asks the player itself.
        return prepared && mediaPlayer != null && !paused;
    }

    public boolean isReady() {
        return prepared && !preparing;
    }

    /**
     * Sets the URI to play
     *
     * @param source the URI to play
     * @return whether the source was set
     */
    public boolean setSource(Uri source) throws IOException {
        if (source == null) return false;
        MediaPlayer mediaPlayer = obtainPlayer();
        if (mediaPlayer == null) return false;
        // The existing player is reset and reused, so the source chosen by the factory is
        // replaced; an IOException from setDataSource reaches the caller.
        mediaPlayer.reset();
        prepared = false;
        preparing = false;
        mediaPlayer.setDataSource(activity, source);
        // Running setupViews again disables the seek bar and hides the buffering view for the new
        // source.
        setupViews();

        return true;
    }

    public boolean play() {
        MediaPlayer player = obtainPlayer();
        if (player == null) return false;
        // startPlayback fetches the same cached player; true only means a player was available,
        // not that playback began.
        startPlayback();
        return true;
    }
}

package app.host;

import android.speech.tts.UtteranceProgressListener;

import com.quasatro.core.entities.Exercise;

/**
 * Reads exercises aloud (the player screen's text-to-speech).
 */
public interface SpeechEngine {
    /**
     * False when the engine is not ready; the listener hears of the utterances' progress.
     */
    boolean speakExercise(Exercise exercise, UtteranceProgressListener listener);

    boolean isTtsReady();

    /**
     * True when speech was going on and is now stopped.
     */
    boolean stopSpeech();
}

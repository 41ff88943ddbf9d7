package contracts;

import app.host.SpeechEngine;

/**
 * The player screen's text-to-speech, as the screen declares it: the pages use it as their
 * SpeechEngine.
 */
public interface TtsSpeaker extends SpeechEngine {
}

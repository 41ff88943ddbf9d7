package com.quasatro.survey.core.interfaces;

/**
 * A push of a survey result under way, as a {@link Pusher} returns it.
 */
public interface PushProcess {

    /**
     * Reported when a push or an authentication was aborted before it ended.
     */
    class AbortionException extends Exception {
        public AbortionException() {
            super("The process has been aborted");
        }
    }
}

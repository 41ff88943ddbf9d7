package app.survey.timer;

/**
 * The owner of a {@link TimeoutThread}: told when the time ran out before the work was done.
 */
interface TimeoutOwner {
    void onTimeout();
}

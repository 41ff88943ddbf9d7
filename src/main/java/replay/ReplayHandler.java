package replay;

/**
 * How the player replays a questionnaire.
 */
public interface ReplayHandler {

    enum Mode {
        SIMPLE, ADAPTIVELY, ADVANCED
    }
}

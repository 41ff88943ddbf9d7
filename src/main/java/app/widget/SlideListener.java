package app.widget;

/**
 * Told when a SlideSwitch is slid to its left (state off) or right (state on) side.
 */
public interface SlideListener {

    void onSlideLeft();

    void onSlideRight();
}

/*
 * Receives a new width and height through onSizeChanged.
 */
package app.promise;

public interface SizeListener {
    void onSizeChanged(int w, int h);
}

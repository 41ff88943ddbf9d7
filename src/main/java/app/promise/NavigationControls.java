/*
 * show and hide default to calling onEnter and onLeave respectively.
 */
package app.promise;

public interface NavigationControls
{
    boolean isVisible();
    void onEnter();
    void onLeave();
    default void show() { onEnter(); }
    default void hide() { onLeave(); }
}

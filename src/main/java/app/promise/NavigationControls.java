package app.promise;

/**
 * Forward and back navigation. isNextEnabled tells whether calling next is currently allowed.
 */
public interface NavigationControls
{
    boolean isNextEnabled();
    void next();
    void previous();
}

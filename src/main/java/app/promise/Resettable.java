/*
 * Resets state, clears answers and switches input on or off.
 */
package app.promise;

public interface Resettable
{
    void reset();
    void clearAnswers();
    void setInputEnable(boolean value);
}

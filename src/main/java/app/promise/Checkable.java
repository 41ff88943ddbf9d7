package app.promise;

/**
 * Reports a checked state through isChecked2.
 */
public interface Checkable
{
    boolean isChecked2();
}

package app.promise;

/**
 * Reports a checked state through isChecked.
 */
public interface Checkable
{
    boolean isChecked();
}

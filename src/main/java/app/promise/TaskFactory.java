/*
 * Builds a Task2 from any number of untyped parameters.
 */
package app.promise;

public interface TaskFactory {
    Task2 createTask(Object... param);
}

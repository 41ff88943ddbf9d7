package com.quasatro.core.interfaces;

/**
 * Runs tasks later, on the thread it is bound to.
 */
public interface RunnableDispatcher {
    void dispatch(Runnable runnable, int delay);

    void release();
}

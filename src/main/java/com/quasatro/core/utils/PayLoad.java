package com.quasatro.core.utils;

import app.events.EventArgs;

/**
 * The values that come with a system event or a callback, by position.
 */
public class PayLoad extends EventArgs {

    public PayLoad(Object... variables) {
        super(variables);
    }

    /** The value at index when it is of the given type; null otherwise. */
    public <T> T getVariable(int index, Class<T> type) {
        return isVarInstanceOf(index, type) ? type.cast(getVariable(index)) : null;
    }

    /** The values, by position (added by onboarding). */
    public Object[] asArray() {
        Object[] values = new Object[length()];
        for (int i = 0; i < values.length; i++) values[i] = getVariable(i);
        return values;
    }
}

package app.events;

import java.util.Arrays;

/**
 * The values that come with an event, by position. A position past the end, or holding null, is
 * not defined.
 */
public class EventArgs {

    private final Object[] variables;

    public EventArgs(Object... variables) {
        this.variables = variables == null ? new Object[0] : variables;
    }

    public int length() {
        return variables.length;
    }

    public boolean isEmpty() {
        return variables.length == 0;
    }

    public boolean isVariableDefined(int index) {
        return index >= 0 && index < variables.length && variables[index] != null;
    }

    public boolean isVarInstanceOf(int index, Class<?> type) {
        return isVariableDefined(index) && type.isInstance(variables[index]);
    }

    /** The value at index as the type the caller expects; null when not defined. */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(int index) {
        return isVariableDefined(index) ? (T) variables[index] : null;
    }

    /** The value at index when it is of the given type (any value with no type); null otherwise. */
    public <T> T getVariable(int index, Class<T> type) {
        if (type == null)
            return getVariable(index);
        return isVarInstanceOf(index, type) ? type.cast(getVariable(index)) : null;
    }

    /** The value at index when it is of the given type; defaultValue otherwise. */
    public <T> T getVariable(int index, Class<T> type, T defaultValue) {
        T value = getVariable(index, type);
        return value != null ? value : defaultValue;
    }

    /** The value at index; defaultValue when not defined. */
    public <T> T getVariable(int index, T defaultValue) {
        T value = getVariable(index);
        return value != null ? value : defaultValue;
    }

    public String getStringVariable(int index) {
        return isVariableDefined(index) ? String.valueOf(variables[index]) : null;
    }

    /** A number (or numeric text) at index as an int; 0 when not defined. */
    public int getIntVariable(int index) {
        Object value = isVariableDefined(index) ? variables[index] : null;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** A boolean (or "true") at index; false when not defined. */
    public boolean getBooleanVariable(int index) {
        Object value = isVariableDefined(index) ? variables[index] : null;
        if (value instanceof Boolean)
            return (Boolean) value;
        return value != null && Boolean.parseBoolean(value.toString());
    }

    @Override
    public String toString() {
        return Arrays.toString(variables);
    }
}

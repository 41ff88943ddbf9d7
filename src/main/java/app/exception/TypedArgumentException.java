package app.exception;

/**
 * Thrown to indicate that a method has been passed an illegal or inappropriate argument
 *
 * In addition, there is a {@link #value} field which refer to the argument value that cause the
 * exception.
 */
public class TypedArgumentException extends IllegalArgumentException {

    /**
     * The value that cause this exception
     */
    public final Object value;

    /**
     * Create a TypedArgumentException with the specified detail message and not cause
     * @param message The detail message explicating the exception
     */
    public TypedArgumentException(String message) {
        // The value is null here; use the two-argument constructor to carry one.
        this(message, null, null);
    }

    /**
     * Create a TypedArgumentException with the specified detail message and argument value
     * @param message The detail message explicating the exception
     * @param value The argument value that cause this exception
     */
    public TypedArgumentException(String message, Object value) {
        this(message, value, null);
    }

    /**
     * Create a TypedArgumentException with the specified detail message, cause and argument value
     * @param message The detail message explicating the exception
     * @param value The argument value that cause this exception
     * @param cause The possible cause of this exception
     */
    public TypedArgumentException(String message, Object value, Throwable cause) {
        super(message, cause);
        // May be null, and the one-argument constructor always leaves it null.
        this.value = value;
    }

    /**
     * Get this value as specific type
     * @param type The new type for this {@link #value}
     * @param defaultVal The default value to return if the type has not being matched
     *                   against this {@link #value}
     * @param <T> The new type passed by the caller class
     * @return If success, the {@link #value} is returned, else the default value
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueAs(Class<T> type, T defaultVal){
        try {
            // Class.cast returns null for a null value, so defaultVal is used only on a type
            // mismatch. A primitive class such as int.class rejects even an Integer and yields
            // defaultVal.
            if(null != type) return type.cast(value);
            // With a null type no cast happens here, so a wrong type fails at the caller's
            // assignment and never reaches this catch.
            return (T) value;
        }catch (ClassCastException e){
            return defaultVal;
        }
    }

}

package reflection;

import java.lang.reflect.Field;

/**
 * Reads a field of an object by name, looking through its class and superclasses.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Object getFieldValue(Object target, String name) throws NoSuchFieldException, IllegalAccessException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}

package reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Type arguments that a class gives its generic supertypes.
 */
public final class GenericTypes {

    private GenericTypes() {
    }

    /**
     * The type argument at argumentIndex of the supertypeIndex-th parameterized supertype of type
     * (its superclass first, then its interfaces in declaration order), looked up along the class
     * hierarchy. A class argument is returned as the Class.
     *
     * @throws IllegalArgumentException when no such supertype or argument exists
     */
    public static Type getTypeArgument(Class<?> type, int supertypeIndex, int argumentIndex) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            int found = 0;
            Type[] interfaces = c.getGenericInterfaces();
            Type[] supertypes = new Type[interfaces.length + 1];
            supertypes[0] = c.getGenericSuperclass();
            System.arraycopy(interfaces, 0, supertypes, 1, interfaces.length);
            for (Type supertype : supertypes) {
                if (!(supertype instanceof ParameterizedType))
                    continue;
                if (found++ != supertypeIndex)
                    continue;
                Type[] arguments = ((ParameterizedType) supertype).getActualTypeArguments();
                if (argumentIndex < 0 || argumentIndex >= arguments.length)
                    throw new IllegalArgumentException("No type argument " + argumentIndex + " in " + supertype);
                Type argument = arguments[argumentIndex];
                if (argument instanceof ParameterizedType)
                    return ((ParameterizedType) argument).getRawType();
                return argument;
            }
        }
        throw new IllegalArgumentException("No parameterized supertype " + supertypeIndex + " for " + type);
    }
}

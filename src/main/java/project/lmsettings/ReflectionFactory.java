/*
 * Creates objects by class name, choosing the constructor that fits the arguments' runtime types
 * (boxed primitives included). Any failure is rethrown unchecked.
 */
package project.lmsettings;

import org.apache.commons.lang3.reflect.ConstructorUtils;

public class ReflectionFactory {
    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, Object... args) {
        try {
            return (T) ConstructorUtils.invokeConstructor(Class.forName(className), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + ": " + e.getMessage(), e);
        }
    }
}

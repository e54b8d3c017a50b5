/*
 * Looks up a declared method once, makes it accessible, and invokes it later on a given receiver.
 */
package app.mirror;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A framework method that the SDK hides, found by reflection once.
 */
public class MethodMirror {

    private final Method method;

    public MethodMirror(Class<?> owner, String name, Class<?>... parameterTypes) {
        Method found = null;
        try {
            found = owner.getDeclaredMethod(name, parameterTypes);
            found.setAccessible(true);
        } catch (Exception ignored) {
        }
        // When the lookup throws, method stays null.
        method = found;
    }

    public Object call(Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // The exception the invoked method threw is unwrapped and rethrown unchecked; pass a
            // null receiver for a static method.
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

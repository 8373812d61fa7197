package com.mivorio.dev821064.app954568;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reaches a member that every rendition of a screen or manager has under a name of its own: the one
 * member of that shape in the class.
 */
final class Rendition {
    private Rendition() {
    }

    // Calls the static method that returns `returns` and takes arguments of `params`.
    static Object call(Class<?> owner, Class<?> returns, Class<?>[] params, Object... args) {
        Method found = null;
        for (Method method : owner.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && fits(method.getParameterTypes(), params)) {
                if (found != null) {
                    throw new AssertionError(owner.getSimpleName() + " has two: " + found + ", " + method);
                }
                found = method;
            }
        }
        if (found == null) {
            throw new AssertionError(owner.getSimpleName() + " has no static " + returns.getSimpleName() + " method");
        }
        try {
            found.setAccessible(true);
            return found.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The value of the one field of `type` that `object`'s class declares.
    static Object field(Object object, Class<?> type) {
        Field found = null;
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                if (found != null) {
                    throw new AssertionError(object.getClass().getSimpleName() + " has two " + type.getSimpleName());
                }
                found = field;
            }
        }
        if (found == null) {
            throw new AssertionError(object.getClass().getSimpleName() + " has no " + type.getSimpleName());
        }
        try {
            found.setAccessible(true);
            return found.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean fits(Class<?>[] types, Class<?>[] params) {
        if (types.length != params.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isAssignableFrom(params[i])) {
                return false;
            }
        }
        return true;
    }
}

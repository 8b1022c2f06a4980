/*
 * Finds a public Method that can be invoked reflectively on an object whose runtime class may not
 * itself be public. resolve first searches the interfaces of the runtime class and of each
 * superclass, recursing into super-interfaces, and only then walks the superclass chain for a
 * public class; the first match wins. Looking the method up through a public type matters because
 * Method.invoke on a member obtained from a non-public class fails its access check from outside
 * that class's package.
 */
package com.calvelin.rplatform.scheduler;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.NotNull;

final class AccessibleMethodResolver {

    private AccessibleMethodResolver() {
    }

    static @NotNull Method resolve(
        final @NotNull Class<?> runtimeType,
        final @NotNull String methodName,
        final @NotNull Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        final Method interfaceMethod = resolveInterface(runtimeType, methodName, parameterTypes);
        if (interfaceMethod != null) {
            return interfaceMethod;
        }
        // Fallback when no public interface declares the method: the first public class on the
        // chain whose getMethod finds a public method with exactly these parameter types is used,
        // and non-public classes are skipped without a lookup.
        for (Class<?> type = runtimeType; type != null; type = type.getSuperclass()) {
            if (Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(methodName, parameterTypes);
                } catch (final NoSuchMethodException ignored) {
                    // not declared on this public type; keep walking up
                }
            }
        }
        throw new NoSuchMethodException(runtimeType.getName() + '#' + methodName);
    }

    private static Method resolveInterface(
        final Class<?> runtimeType,
        final String methodName,
        final Class<?>[] parameterTypes
    ) {
        for (Class<?> type = runtimeType; type != null; type = type.getSuperclass()) {
            for (final Class<?> contract : type.getInterfaces()) {
                final Method method = resolveInterfaceContract(contract, methodName, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method resolveInterfaceContract(
        final Class<?> contract,
        final String methodName,
        final Class<?>[] parameterTypes
    ) {
        if (Modifier.isPublic(contract.getModifiers())) {
            try {
                return contract.getMethod(methodName, parameterTypes);
            } catch (final NoSuchMethodException ignored) {
                // not declared on this interface; try its parents
            }
        }
        // Non-public interfaces are still descended into, because a public parent interface may
        // declare the method.
        for (final Class<?> parent : contract.getInterfaces()) {
            final Method method = resolveInterfaceContract(parent, methodName, parameterTypes);
            if (method != null) {
                return method;
            }
        }
        return null;
    }

}

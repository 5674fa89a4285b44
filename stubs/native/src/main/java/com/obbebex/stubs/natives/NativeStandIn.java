/*
 * Stand-in loader for native libraries that exist only on Windows. It loads the real library
 * through JNA where there is one, and otherwise hands out a Java object that does the same work.
 */
package com.obbebex.stubs.natives;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

public final class NativeStandIn {

    private NativeStandIn() {
    }

    /**
     * @param name the native library name
     * @param type the JNA interface of the library
     * @param standIn makes the Java object to use when the library can't be loaded; its public
     *        methods answer the interface methods of the same name and parameter types
     * @return the native library, or the interface over the stand-in
     */
    public static <T extends Library> T load(final String name, final Class<T> type, final Supplier<?> standIn) {
        try {
            return Native.load(name, type);
        } catch (UnsatisfiedLinkError e) {
            final Object target = standIn.get();
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> invoke(target, method, args)));
        }
    }

    private static Object invoke(final Object target, final Method method, final Object[] args) throws Throwable {
        final Method implementation;
        try {
            implementation = target.getClass().getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            throw new UnsatisfiedLinkError("The stand-in " + target.getClass().getName() + " has no " + method.getName());
        }
        try {
            return implementation.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}

/*
 * Wraps Class.forName so that a missing class surfaces as an unchecked IllegalStateException that
 * carries the original cause.
 */
package app.loader;

/**
 * Loads classes by name for the reflective calls.
 */
public final class ClassLoaderAccess {

    /** A class that can't be found is thrown on unchecked, as the callers catch their own failures. */
    public static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

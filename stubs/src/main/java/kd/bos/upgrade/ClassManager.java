// Stand-in for the platform: loads classes by name for plug-ins.
package kd.bos.upgrade;

public final class ClassManager {

    private ClassManager() {
    }

    /** The class of that name from the context class loader; an unknown name is a runtime error. */
    public static Class<?> forName(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class not found: " + className, e);
        }
    }
}

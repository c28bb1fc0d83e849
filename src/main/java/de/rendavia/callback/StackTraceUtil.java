package de.rendavia.callback;

/**
 * Class to retrieve information about the caller.
 */

public final class StackTraceUtil {
    /**
     * Gets the stack trace of the current thread.
     *
     * @see StackTraceElement
     */
    public static StackTraceElement[] captureStackTrace() {
        return new Exception().getStackTrace();
    }

    /**
     * This method returns the class object of the caller.
     *
     * @return the class object of the caller.
     */
    public static Class<?> getCallerClass() {
        // Index 5 assumes a fixed call depth between the caller and this frame; wrapping this
        // method in another call shifts the result.
        StackTraceElement ste = captureStackTrace()[5];
        try {
            return Class.forName(ste.getClassName());
        } catch (ClassNotFoundException e) {
            // Returns null when the caller's class cannot be loaded by name.
            return null;
        }
    }
}

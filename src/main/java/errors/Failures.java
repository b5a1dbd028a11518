package errors;

/**
 * Throwing checks. A bad argument throws IllegalArgumentException and a state that is not ready
 * throws IllegalStateException, which the method-call dispatcher maps to INVALID_ARGUMENT and
 * NOT_READY.
 */
public abstract class Failures {
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidValue(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportInvalidConfig(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportInvalidValue(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void notReady(String message) {
        throw new IllegalStateException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    public static void error(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        throw new IllegalStateException(message);
    }

    public static void reportFailure(String message) {
        throw new IllegalStateException(message);
    }
}

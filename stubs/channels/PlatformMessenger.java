package channels;

/**
 * Stand-in for the Flutter engine's method-call result (Flutter's MethodChannel.Result): the
 * caller of a method call supplies it and receives exactly one answer through it.
 */
public interface PlatformMessenger {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}

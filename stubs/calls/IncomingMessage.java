package calls;

/** Stand-in for the Flutter engine's method call (Flutter's MethodCall): a name and its arguments. */
public final class IncomingMessage {
    /**
     * Only the two fields; Flutter's MethodCall also offers argument(key) and hasArgument.
     */
    public final String method;
    public final Object arguments;

    public IncomingMessage(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}

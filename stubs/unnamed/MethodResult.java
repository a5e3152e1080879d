/*
 * Stand-in for the Flutter engine's method-call result: the one reply a handler sends back to the
 * Dart side for a call.
 */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}

/*
 * Stand-in for the Flutter engine's method-call handler type: what a method channel hands each call
 * from the Dart side to, together with the result that answers it.
 */
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}

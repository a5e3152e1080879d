/*
 * Stand-in for the Flutter engine's activity: it holds a method-call handler by channel name and
 * delivers the Dart side's calls to it. It renders nothing and runs no Dart code.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class FlutterActivity extends Activity {
    private final Map<String, MethodCallHandler> handlers = new HashMap<>();

    public final void setMethodCallHandler(String channel, MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    // A call on a channel that nothing has registered answers notImplemented, as Flutter's does.
    public final void invokeMethod(String channel, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }
}

// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here).
// One end of an engine's in-process link between the platform and Dart: a method call sent on one
// end reaches the handler registered for its channel on the other end, with its arguments as they
// are (no codec). A call whose other end has no handler answers notImplemented, as Flutter does.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private BinaryMessenger otherEnd;

    /** The two ends of one link: [platform, Dart]. */
    public static BinaryMessenger[] link() {
        BinaryMessenger platform = new BinaryMessenger();
        BinaryMessenger dart = new BinaryMessenger();
        platform.otherEnd = dart;
        dart.otherEnd = platform;
        return new BinaryMessenger[] {platform, dart};
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = otherEnd.handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}

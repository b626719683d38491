// Stand-in for Flutter's engine (a host program): the messenger between the plugin and the Dart side,
// carrying channel registrations and calls in-process, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of incoming calls on the channel; null clears it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Registers the handler of the event channel's listeners; null clears it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Sends a call from the plugin to the Dart side of the channel; the answer comes to callback. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}

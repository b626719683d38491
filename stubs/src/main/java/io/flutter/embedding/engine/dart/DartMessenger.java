// Stand-in for Flutter's engine (a host program): joins the plugin's channels to a Dart side in the same process.
// The host plays the Dart side through call, setDartHandler, listen and cancel. Values pass as the objects that
// the standard codec gives Java (Integer, Long, Double, String, Boolean, byte[], List, Map); there is no codec.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartMessenger implements BinaryMessenger {
    private static final String TAG = "DartMessenger";

    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            callback.notImplemented();
        } else {
            handler.onMethodCall(call, callback);
        }
    }

    /**
     * Dart calls a method on the channel. With no handler registered the answer is notImplemented; a handler
     * that throws answers an error. The handler may answer once.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        OneReply once = new OneReply(reply);
        try {
            handler.onMethodCall(new MethodCall(method, arguments), once);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in " + channel + "." + method, e);
            once.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    /** Sets the Dart side's handler of the calls that the plugin sends on the channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** Dart starts listening to the event channel; the plugin's sink forwards to dartSink. */
    public void listen(String channel, EventChannel.EventSink dartSink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        handler.onListen(null, dartSink);
    }

    /** Dart stops listening to the event channel. */
    public void cancel(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(null);
        }
    }

    /** Flutter accepts one answer per call and refuses a second one. */
    private static final class OneReply implements MethodChannel.Result {
        private final MethodChannel.Result reply;
        private boolean done;

        OneReply(MethodChannel.Result reply) {
            this.reply = reply;
        }

        private synchronized void submit() {
            if (done) throw new IllegalStateException("Reply already submitted");
            done = true;
        }

        @Override
        public void success(Object result) {
            submit();
            reply.success(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit();
            reply.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            submit();
            reply.notImplemented();
        }
    }
}

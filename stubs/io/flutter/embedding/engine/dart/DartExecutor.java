// Stand-in for the Flutter embedding (not served by any registry): the engine's messenger. No Dart
// runs here: callFromDart plays the Dart side of a channel, and an answer holding a value that the
// standard message codec can't send throws, as it would there.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Sends method with arguments (a map, or null) to the handler of channel, as Dart would. The
     * returned Reply holds the answer once the handler gives it, which may be later.
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on channel " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What came back to Dart for one call. */
    public static final class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = sendable(result);
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorDetails = sendable(errorDetails);
            answered = true;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        /** As the standard message codec, refuses a value that it can't send to Dart. */
        private static Object sendable(Object value) {
            if (value instanceof List) {
                for (Object item : (List<?>) value) sendable(item);
            } else if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    sendable(entry.getKey());
                    sendable(entry.getValue());
                }
            } else if (value != null && !(value instanceof Boolean || value instanceof Number
                    || value instanceof String || value instanceof byte[] || value instanceof int[]
                    || value instanceof long[] || value instanceof double[] || value instanceof float[])) {
                throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
            }
            return value;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}

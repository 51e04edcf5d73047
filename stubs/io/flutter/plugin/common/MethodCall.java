// Stand-in for the Flutter embedding (not served by any registry): a method call that came from
// Dart, with its arguments as a map (no codec: the values are passed as they are).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    private final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when the arguments are not a map or hold no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}

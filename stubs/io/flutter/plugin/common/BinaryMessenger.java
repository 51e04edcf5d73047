// Stand-in for the Flutter embedding (not served by any registry): the messenger between Dart and
// the platform side. Without a codec, channels hand their MethodCallHandler to it directly.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}

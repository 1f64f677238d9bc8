// Stand-in for Flutter's method channels. The messenger plays the Dart
// side: it keeps what the app sends, in order, and sends calls to the app.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    val sent = mutableListOf<MethodCall>()
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

    fun callApp(channel: String, call: MethodCall) = Reply().also { handlers[channel]?.onMethodCall(call, it) }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result }
        override fun notImplemented() { notImplemented = true }
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result { fun success(result: Any?); fun notImplemented() }

    fun invokeMethod(method: String, arguments: Any?) { messenger.sent += MethodCall(method, arguments) }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }
}

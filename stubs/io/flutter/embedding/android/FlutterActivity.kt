// Stand-in for Flutter's FlutterActivity: it makes the engine, shows nothing.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here; Flutter's default registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

/*
 * Connects the Flutter side to the call foreground service in both directions. Dart calls on
 * CHANNEL become service intents (start, stop, show or hide bubble), or a running check. Intents
 * that reach the activity, at launch or later, have their openActiveCall and endActiveCall flags
 * sent back to Dart through CallBridge.emit. The channel lives in the shared CallBridge.channel
 * slot, set when the engine is configured and cleared on destroy.
 */
package com.lorvitra.app

import android.content.Intent
import android.os.Build

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        const val CHANNEL = "com.lorvitra.app/call"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        CallBridge.channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Each call builds a fresh service intent, and each branch sets its action; unknown
        // methods get notImplemented.
        CallBridge.channel?.setMethodCallHandler { call, result ->
            val intent = Intent(this, CallForegroundService::class.java)
            when (call.method) {
                "startCallService" -> with(CallForegroundService) {
                    intent.setAction(ACTION_START)
                    // Missing string arguments are still put, as null extras.
                    for (key in listOf(EXTRA_CALL_ID, EXTRA_TITLE, EXTRA_AVATAR_URL)) intent.putExtra(key, call.argument<String>(key))
                    // Booleans that are missing or null are put as false.
                    for (key in listOf(EXTRA_CIRCLE, EXTRA_SHOW_BUBBLE)) intent.putExtra(key, call.argument<Boolean>(key) ?: false)
                    // From Android O, a service started to run in the foreground must be started
                    // with startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
                }
                "stopCallService" -> startService(intent.setAction(CallForegroundService.ACTION_STOP))
                "showBubble" -> startService(intent.setAction(CallForegroundService.ACTION_SHOW_BUBBLE))
                "hideBubble" -> startService(intent.setAction(CallForegroundService.ACTION_HIDE_BUBBLE))
                "isCallServiceRunning" -> return@setMethodCallHandler result.success(CallForegroundService.running)
                else -> return@setMethodCallHandler result.notImplemented()
            }
            // Every branch that reaches here is acknowledged with a null success.
            result.success(null)
        }
        // This is the activity's launch intent, so its flags reach Dart only after the channel
        // above exists.
        forwardCallExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        forwardCallExtras(intent)
    }

    override fun onDestroy() {
        // Clearing the shared slot keeps later emits off the channel of this activity's engine.
        CallBridge.channel = null
        super.onDestroy()
    }

    private fun forwardCallExtras(intent: Intent?) {
        for (event in listOf("openActiveCall", "endActiveCall")) {
            // Each true flag is emitted in list order, so openActiveCall always goes before
            // endActiveCall.
            if (intent?.getBooleanExtra(event, false) == true) CallBridge.emit(event)
        }
    }
}

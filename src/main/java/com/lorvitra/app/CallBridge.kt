package com.lorvitra.app

import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.MethodChannel

object CallBridge {
    @Volatile
    var channel: MethodChannel? = null

    /**
     * Posts to the main looper because MethodChannel calls must run there; a null channel drops
     * the event.
     */
    fun emit(method: String) {
        Handler(Looper.getMainLooper()).post {
            channel?.invokeMethod(method, null)
        }
    }
}

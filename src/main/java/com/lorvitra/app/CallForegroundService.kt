package com.lorvitra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class CallForegroundService : Service() {
    private var callId: String = ""
    private var title: String = "Ligação LorviTra"
    private var isCircle: Boolean = false
    private val startedAt: Long by lazy { System.currentTimeMillis() }

    companion object {
        private const val CHANNEL_ID = "lorvitra_active_call_v2"
        private const val NOTIFICATION_ID = 94021
        const val ACTION_START = "com.lorvitra.app.call.START"
        const val ACTION_STOP = "com.lorvitra.app.call.STOP"
        const val ACTION_SHOW_BUBBLE = "com.lorvitra.app.call.SHOW_BUBBLE"
        const val ACTION_HIDE_BUBBLE = "com.lorvitra.app.call.HIDE_BUBBLE"
        const val ACTION_OPEN = "com.lorvitra.app.call.OPEN"
        const val ACTION_END = "com.lorvitra.app.call.END"
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_AVATAR_URL = "avatarUrl"
        const val EXTRA_CIRCLE = "circle"
        const val EXTRA_SHOW_BUBBLE = "showBubble"

        @Volatile
        var running: Boolean = false
            private set
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        createNotificationChannel()
    }

    /**
     * START_NOT_STICKY means the system won't restart the service after killing it, so call state
     * must be re-sent with ACTION_START.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                callId = intent.getStringExtra(EXTRA_CALL_ID) ?: ""
                // A missing or blank title falls back to the default label.
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Ligação LorviTra" }
                isCircle = intent.getBooleanExtra(EXTRA_CIRCLE, false)
                // Each ACTION_START rebuilds the notification, so later starts update the title
                // and text in place under the same ID.
                startForeground(NOTIFICATION_ID, buildNotification())
            }
            ACTION_STOP -> {
                stopCallService()
            }
            ACTION_OPEN -> {
                openApp()
            }
            ACTION_END -> {
                // Without a live Flutter channel, the end request is passed to MainActivity as an
                // extra so it can end the call once the Flutter side is up.
                if (CallBridge.channel != null) {
                    CallBridge.emit("endActiveCall")
                } else {
                    openApp(endRequested = true)
                }
            }
            ACTION_SHOW_BUBBLE, ACTION_HIDE_BUBBLE -> {
                // Bubble requests are accepted but do nothing.
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ligação em andamento",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Acesso e controles da ligação de voz em andamento."
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Vibration and sound are off so the ongoing-call notice stays silent.
            enableVibration(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN
            putExtra("openActiveCall", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request codes 94022 and 94023 are distinct so the open and end PendingIntents don't
        // replace each other. This one serves both the tap and the "Voltar" button.
        val openPending = PendingIntent.getActivity(
            this,
            94022,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val endIntent = Intent(openIntent).setAction(ACTION_END).putExtra("endActiveCall", true)
        val endPending = PendingIntent.getActivity(
            this,
            94023,
            endIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lorvitra_new)
            .setContentTitle(title)
            .setContentText(if (isCircle) "Ligação do Circle em andamento" else "Ligação privada em andamento")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(true)
            .setWhen(startedAt)
            .setShowWhen(true)
            .setContentIntent(openPending)
            .addAction(android.R.drawable.ic_menu_view, "Voltar", openPending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Encerrar", endPending)
            .build()
    }

    private fun openApp(endRequested: Boolean = false) {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = ACTION_OPEN
            putExtra("openActiveCall", true)
            putExtra("endActiveCall", endRequested)
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        // If no Flutter channel is attached, this event is dropped and only the intent extras
        // reach the app.
        CallBridge.emit("openActiveCall")
    }

    private fun stopCallService() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * Robolectric tests that drive MainActivity and CallForegroundService through the Flutter
 * messenger, which records what the app sends and lets the test call the app as Dart would. The
 * helpers run one service start command, launch the activity, call the app on its channel, and
 * list what it has sent after idling the main looper. StartCall is a printed walk-through that
 * takes its title and circle from system properties. CallAppTest checks the notification's content
 * and updates, stopping, bubble requests, emit timing and the channel's lifetime.
 */
package com.lorvitra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.lorvitra.app.CallForegroundService.Companion.ACTION_START
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs onStartCommand with start id 1; later commands reuse the controller through withIntent with
 * higher ids.
 */
private fun run(intent: Intent) = Robolectric.buildService(CallForegroundService::class.java, intent).create().startCommand(0, 1)

/**
 * setup takes the activity through create and resume, so configureFlutterEngine has already
 * registered the handler.
 */
private fun launch(intent: Intent?) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

private val MainActivity.dart get() = flutterEngine.dartExecutor.binaryMessenger

/**
 * Returns the Reply, so tests can read value or notImplemented; a channel with no handler gives an
 * empty Reply.
 */
private fun BinaryMessenger.call(method: String, args: Any? = null) = callApp(MainActivity.CHANNEL, MethodCall(method, args))

/**
 * Idles first so posted emits get delivered; the list is cumulative, since sent is never cleared.
 */
private fun events(dart: BinaryMessenger) = shadowOf(Looper.getMainLooper()).idle().let { dart.sent.map { it.method } }

/** The start (see README). */
@RunWith(RobolectricTestRunner::class)
class StartCall {
    @Test
    fun start() {
        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val dart = activity.get().dart
        // An unset circle property gives false, because toBoolean on null is false.
        dart.call("startCallService", mapOf("title" to System.getProperty("title"), "circle" to System.getProperty("circle").toBoolean()))
        // The handler only queued the start; this takes that intent and runs it.
        val service = run(shadowOf(app).nextStartedService)
        val n = shadowOf(service.get()).lastForegroundNotification
        println("Notification: ${n.extras[Notification.EXTRA_TITLE]} | ${n.extras[Notification.EXTRA_TEXT]} | ${n.actions.joinToString { it.title }}")
        // actions[1] is Encerrar; delivering it as a new intent makes onNewIntent forward its
        // flags.
        activity.newIntent(shadowOf(n.actions[1].actionIntent).savedIntent)
        println("Flutter got: ${events(dart)}")
        dart.call("stopCallService")
        // The queued stop runs as start id 3, and the service is destroyed only if it stopped
        // itself.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
        println("Running after stop: ${CallForegroundService.running}")
    }
}

@RunWith(RobolectricTestRunner::class)
class CallAppTest {
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val flutter = BinaryMessenger()
    /**
     * Channel id, title, text and action titles, joined by bars, for a Circle call titled Ana.
     */
    private val circleCall = "lorvitra_active_call_v2|Ana|Ligação do Circle em andamento|Voltar, Encerrar"

    /**
     * circle is true only for the title Ana, so any other title makes a private call.
     */
    private fun intent(action: String, title: String = "Ana") = Intent(app, CallForegroundService::class.java)
        .setAction(action).putExtra("title", title).putExtra("circle", title == "Ana")

    private fun attach() {
        // Binds CallBridge to the test's own messenger, so emits can be seen without an activity.
        CallBridge.channel = MethodChannel(flutter, MainActivity.CHANNEL)
    }

    /**
     * Null once the service has cancelled it.
     */
    private fun notification() = shadowOf(manager).getNotification(94021)

    private fun shown() = notification()?.run {
        "$channelId|${extras[Notification.EXTRA_TITLE]}|${extras[Notification.EXTRA_TEXT]}|${actions.joinToString { it.title }}"
    }

    @Test
    fun startShowsTheOngoingCallNotification() {
        run(intent(ACTION_START))
        assertEquals(circleCall, shown())
        val n = notification()
        assertEquals("ic_stat_lorvitra_new", app.resources.getResourceEntryName(n.smallIcon.resId))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0 && n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The channel must be silent, with no sound and no vibration.
        assertTrue(manager.getNotificationChannel(n.channelId).run { sound == null && !shouldVibrate() })
    }

    @Test
    fun laterStartUpdatesInPlace() {
        // A blank title with circle false updates the same notification, falling back to the
        // default name and the private-call text.
        run(intent(ACTION_START)).withIntent(intent(ACTION_START, " ")).startCommand(0, 2)
        assertEquals("lorvitra_active_call_v2|Ligação LorviTra|Ligação privada em andamento|Voltar, Encerrar", shown())
    }

    @Test
    fun stopRemovesTheNotificationAndStops() {
        val service = run(intent(ACTION_START)).withIntent(intent(CallForegroundService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(notification() == null && shadowOf(service.get()).isStoppedBySelf)
        // destroy runs first inside let, so running is read after onDestroy.
        assertFalse(service.destroy().let { CallForegroundService.running })
    }

    @Test
    fun bubbleRequestsChangeNothing() {
        // A bubble request titled Bia leaves the Ana notification unchanged.
        run(intent(ACTION_START)).withIntent(intent(CallForegroundService.ACTION_SHOW_BUBBLE, "Bia")).startCommand(0, 2)
        assertEquals(circleCall, shown())
    }

    @Test
    fun emitPostsToTheMainLooperAndDropsWithoutAChannel() {
        CallBridge.channel = null
        // With no channel the emit is dropped, and events then clears out any pending posts.
        CallBridge.emit("dropped")
        events(flutter)
        attach()
        CallBridge.emit("openActiveCall")
        // The emit is only posted, so nothing is sent until events idles the looper.
        assertTrue(flutter.sent.isEmpty())
        assertEquals(listOf("openActiveCall"), events(flutter))
    }

    @Test
    fun tapVoltarAndOpenOpenTheCallScreen() {
        attach()
        run(intent(ACTION_START))
        val voltar = notification().actions[0].actionIntent
        // Voltar and tapping the notification share one PendingIntent, which carries
        // openActiveCall.
        assertTrue(voltar == notification().contentIntent && shadowOf(voltar).savedIntent.getBooleanExtra("openActiveCall", false))
        run(intent(CallForegroundService.ACTION_OPEN))
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("openActiveCall", false))
        assertEquals(listOf("openActiveCall"), events(flutter))
    }

    @Test
    fun encerrarEndsTheCallWithOrWithoutAChannel() {
        run(intent(ACTION_START))
        // Encerrar's intent carries both flags; launching the activity with it forwards them in
        // list order once the new channel exists.
        assertEquals(listOf("openActiveCall", "endActiveCall"), events(launch(shadowOf(notification().actions[1].actionIntent).savedIntent).get().dart))
        attach()
        run(intent(CallForegroundService.ACTION_END))
        assertEquals(listOf("endActiveCall"), events(flutter))
    }

    @Test
    fun flutterDrivesTheCallService() {
        val activity = launch(null)
        val dart = activity.get().dart
        val args = mapOf("callId" to "c1", "title" to "Ana", "avatarUrl" to "a.png", "circle" to true, "showBubble" to true)
        dart.call("startCallService", args)
        val service = run(shadowOf(app).nextStartedService.also { assertEquals(args, args.mapValues { (key) -> it.extras!!.get(key) }) })
        // Methods the handler does not know are answered with notImplemented.
        assertTrue(dart.call("dial").notImplemented)
        service.destroy()
        activity.destroy()
        // The handler stays in the messenger after destroy, so it still answers, and running is
        // false after the service is destroyed.
        assertTrue(CallBridge.channel == null && dart.call("isCallServiceRunning").value == false)
    }
}

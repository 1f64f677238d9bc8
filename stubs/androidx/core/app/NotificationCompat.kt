// Stand-in for androidx.core's NotificationCompat on Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

@Suppress("DEPRECATION")
object NotificationCompat {
    const val CATEGORY_CALL = Notification.CATEGORY_CALL
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    /**
     * Needs API 26 here; the androidx builder also runs on older Android.
     */
    class Builder(context: Context, channelId: String) : Notification.Builder(context, channelId)
}

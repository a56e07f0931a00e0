package ing.jere.launcher

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** Keeps the number of active notifications per package for Bridge.notifs(); its bound session also lets Bridge see media. */
class NotifListener : NotificationListenerService() {
    override fun onListenerConnected() = snapshot()
    override fun onNotificationPosted(sbn: StatusBarNotification?) = snapshot()
    override fun onNotificationRemoved(sbn: StatusBarNotification?) = snapshot()
    override fun onListenerDisconnected() {
        counts = emptyMap()
    }

    private fun snapshot() {
        counts = try {
            activeNotifications.orEmpty().groupingBy { it.packageName }.eachCount()
        } catch (_: Exception) {
            emptyMap()
        }
    }

    companion object {
        /** Package name to its active notifications, replaced whole on every change. */
        @Volatile var counts: Map<String, Int> = emptyMap()
            private set
    }
}

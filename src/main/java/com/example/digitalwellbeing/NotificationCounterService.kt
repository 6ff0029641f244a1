/*
 * Counts posted notifications in shared preferences so that the report and the upload can read the
 * count later.
 */
package com.example.digitalwellbeing

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Adds one to "notification_count" in "NotificationPrefs" for each posted notification; the
 * system binds it once access is granted through requestNotificationAccess.
 */
class NotificationCounterService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // The notification itself is ignored, so every post adds one; apply() updates the
        // in-memory value at once, so the next read sees it.
        getSharedPreferences("NotificationPrefs", MODE_PRIVATE).edit()
            .putInt("notification_count", getNotificationCount() + 1)
            .apply()
    }
}

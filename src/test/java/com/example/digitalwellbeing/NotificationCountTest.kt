/*
 * Posts three notifications straight to the counter service and checks that the CSV and the upload
 * JSON both report 3. It then checks that asking for notification access opens the listener
 * settings.
 */
package com.example.digitalwellbeing

import android.app.Notification
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCountTest {
    @Test
    fun postedNotificationsAreReportedInCsvAndJson() {
        // The activity is set up first, so the context and its preferences exist before the
        // service counts.
        val context = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = Robolectric.buildService(NotificationCounterService::class.java).create().get()
        val posted = StatusBarNotification(
            "com.chat", "com.chat", 1, null, 0, 0, Notification(), Process.myUserHandle(), null, 0L
        )
        // The same notification posted three times still counts three times.
        repeat(3) { service.onNotificationPosted(posted) }
        assertTrue(generateCSV(emptyList(), emptyMap(), context).contains("Total de notificaciones recibidas: 3"))
        assertEquals(3, createJsonDataForSQLite(emptyList(), emptyMap(), 0, context).getInt("notification_count"))

        requestNotificationAccess(context)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(context).nextStartedActivity.action)
    }
}

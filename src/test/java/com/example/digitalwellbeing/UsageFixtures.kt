/*
 * Builds the seeded device state the tests share. Times are placed yesterday in local time, and
 * usage access is set through the AppOps shadow. Two app sessions and three unlocks are added to
 * the UsageStatsManager shadow. The remaining helpers drive the Info load through Compose and wait
 * for text to appear.
 */
package com.example.digitalwellbeing

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Calendar
import org.robolectric.Shadows.shadowOf

/** Yesterday at the given local time, so it always lies inside the 8-day window. */
fun yesterdayAt(hour: Int, minute: Int): Long = Calendar.getInstance().apply {
    // The day is moved back first, and then the clock fields are set, so the time is exactly
    // hour:minute:00.000 yesterday.
    add(Calendar.DAY_OF_YEAR, -1)
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, minute)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** Robolectric allows every op until told otherwise; a device starts at MODE_DEFAULT. */
fun setUsageAccess(context: Context, mode: Int) {
    // Sets the op for this app's uid and package, the pair an access check would query.
    shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode
    )
}

/**
 * com.app.a is used 10:50-11:10 (20 min, hour 11), com.app.b 9:00-9:30 (30 min, hour 9); the
 * screen is unlocked at 9:05, 9:40 and 20:00.
 */
fun seedUsage(context: Context) {
    setUsageAccess(context, AppOpsManager.MODE_ALLOWED)
    val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
    usage.addEvent("com.app.a", yesterdayAt(10, 50), Event.ACTIVITY_RESUMED)
    usage.addEvent("com.app.a", yesterdayAt(11, 10), Event.ACTIVITY_PAUSED)
    usage.addEvent("com.app.b", yesterdayAt(9, 0), Event.ACTIVITY_RESUMED)
    usage.addEvent("com.app.b", yesterdayAt(9, 30), Event.ACTIVITY_PAUSED)
    // Unlocks are keyguard-hidden events under the "android" package, and they carry no app
    // session.
    for ((hour, minute) in listOf(9 to 5, 9 to 40, 20 to 0)) {
        usage.addEvent("android", yesterdayAt(hour, minute), Event.KEYGUARD_HIDDEN)
    }
}

/** Seeds the usage, taps Info and waits until the table shows. */
fun ComposeTestRule.loadWithInfo(context: Context) {
    seedUsage(context)
    onNodeWithText("Info").performClick()
    waitForText("com.app.a")
}

/**
 * Polls for up to 10 seconds until some node holds the text; waitUntil throws if it never appears.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

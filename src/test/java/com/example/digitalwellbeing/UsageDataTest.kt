/*
 * Checks how usage and unlocks are read and shown. The tests cover the Info button with and
 * without usage access, PermissionCheckAction driven directly with its own state holders, and the
 * rules that getDetailedUsageStats and the unlock helpers apply to seeded events and daily
 * buckets. Every event falls on yesterday, inside the window.
 */
package com.example.digitalwellbeing

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class UsageDataTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = rule.activity

    @Test
    fun infoWithAccessShowsMinutesAndUnlocks() {
        rule.loadWithInfo(context)
        rule.onNodeWithText("com.app.a").assertIsDisplayed()
        // Minutes are shown whole with an "m" suffix: 20 for com.app.a and 30 for com.app.b.
        rule.onNodeWithText("20m").assertIsDisplayed()
        rule.onNodeWithText("30m").assertIsDisplayed()
        // All three unlocks fall on the same day, so the day's total is 3.
        rule.onNodeWithText("Total del día: 3").assertIsDisplayed()
        rule.onNodeWithText("Guardar").assertIsDisplayed().assertIsEnabled()
        rule.onNodeWithText("Enviar").assertIsDisplayed().assertIsEnabled()
    }

    @Test
    fun infoWithoutAccessOpensUsageAccessSettings() {
        // MODE_DEFAULT stands for access not yet granted, so Info leaves the app for the settings
        // screen.
        setUsageAccess(context, AppOpsManager.MODE_DEFAULT)
        rule.onNodeWithText("Info").performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        rule.onNodeWithText("Uso de Aplicaciones (Últimos 8 días)").assertDoesNotExist()
    }

    @Test
    fun permissionCheckActionLoadsOrAsksForAccess() {
        val loading = mutableStateOf(false)
        val usage = mutableStateOf<List<AppUsageInfo>>(emptyList())
        val unlocks = mutableStateOf<Map<Int, Int>>(emptyMap())
        val total = mutableStateOf(0)
        val snackbar = SnackbarHostState()
        setUsageAccess(context, AppOpsManager.MODE_DEFAULT)
        // AppUI copies the UUID at start too: clear that so only the action's copy counts.
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // Idling first flushes the copy that AppUI makes at start, so the toast and clipboard
        // checked below come only from the action.
        shadowOf(context.mainLooper).idle()
        ShadowToast.reset()
        clipboard.clearPrimaryClip()
        PermissionCheckAction(context, CoroutineScope(Dispatchers.Unconfined), loading, usage, unlocks, total, snackbar)
            .invoke()
        // Without access, the action shows the snackbar at once and also copies the UUID once the
        // looper runs.
        assertEquals("Se requiere permiso de acceso a estadísticas de uso", snackbar.currentSnackbarData?.visuals?.message)
        shadowOf(context.mainLooper).idle()
        val uuid = getDeviceUUID(context)
        assertEquals("UUID copiado al portapapeles", ShadowToast.getTextOfLatestToast())
        assertEquals(uuid, clipboard.primaryClip!!.getItemAt(0).text)

        seedUsage(context)
        // runBlocking is passed as the scope, so anything the action launches finishes before the
        // assertions.
        runBlocking {
            PermissionCheckAction(context, this, loading, usage, unlocks, total, snackbar).invoke()
        }
        // The list is ordered by time, longest first: com.app.b's 30 minutes come before
        // com.app.a's 20.
        assertEquals(listOf("com.app.b", "com.app.a"), usage.value.map { it.packageName }.take(2))
        // Only hours with unlocks appear here, with no zero entries.
        assertEquals(mapOf(9 to 2, 20 to 1), unlocks.value)
        assertEquals(3, total.value)
        assertFalse(loading.value)
    }

    @Test
    fun usageAndUnlockRules() {
        seedUsage(context)
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // A pause whose resume lies before the window adds nothing.
        usage.addEvent("com.app.c", yesterdayAt(8, 15), Event.ACTIVITY_PAUSED)
        // A daily bucket wins over the events' sum.
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("com.app.b").setFirstTimeStamp(yesterdayAt(0, 0))
                .setLastTimeStamp(yesterdayAt(23, 0)).setTotalTimeInForeground(45 * 60_000L).build()
        )
        // com.app.c appears only through a pause with no resume, yet it is still listed, or
        // getValue would throw.
        val stats = getDetailedUsageStats(context).associateBy { it.packageName }
        // A session is credited to the hour it ends in.
        assertEquals(mapOf(10 to 0L, 11 to 1_200_000L), stats.getValue("com.app.a").timesByHour)
        // The resume hour 10 also gets an entry, with 0 ms, while the total is the 20-minute
        // session.
        assertEquals(1_200_000L, stats.getValue("com.app.a").totalTimeInForeground)
        assertEquals(45 * 60_000L, stats.getValue("com.app.b").totalTimeInForeground)
        // The hourly split still comes from events even when the bucket sets the total.
        assertEquals(mapOf(9 to 1_800_000L), stats.getValue("com.app.b").timesByHour)
        assertEquals(0L, stats.getValue("com.app.c").totalTimeInForeground)

        val (byHour, byDay) = getUnlocksByHourAndDay(context)
        assertEquals(mapOf(9 to 2, 20 to 1), byHour)
        // The day map holds one entry because every unlock happened yesterday.
        assertEquals(listOf(3), byDay.values.toList())
        assertEquals(byHour, getUnlocksByHour(context))
        assertEquals(3, getTotalUnlocks(context))
    }
}

/*
 * Reads the three Compose states and forwards their values, with the context, to
 * sendDataToSQLiteServer, returning its SendResult unchanged.
 */
package com.example.digitalwellbeing

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun sendUsageDataToServer(
    context: Context,
    usageDataState: MutableState<List<AppUsageInfo>>,
    unlockDataState: MutableState<Map<Int, Int>>,
    totalUnlocksState: MutableState<Int>
): SendResult {
    // Each value is read once at call time.
    val usage = usageDataState.value
    val unlocks = unlockDataState.value
    val totalUnlocks = totalUnlocksState.value
    return sendDataToSQLiteServer(usage, unlocks, totalUnlocks, context)
}

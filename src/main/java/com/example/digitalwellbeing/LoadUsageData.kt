/*
 * Runs the Info load: it sets the loading flag, switches to the IO dispatcher, and fills the usage
 * list, the unlocks-by-hour map and the unlock total in that order. Afterwards it clears the flag
 * on the caller's context.
 */
package com.example.digitalwellbeing

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Does what Info does once usage access is granted: the loading flag is on while the last 8 days
 * are read off the main thread.
 */
suspend fun loadUsageData(
    context: Context,
    isLoadingState: MutableState<Boolean>,
    usageDataState: MutableState<List<AppUsageInfo>>,
    unlockDataState: MutableState<Map<Int, Int>>,
    totalUnlocksState: MutableState<Int>
) {
    isLoadingState.value = true
    withContext(Dispatchers.IO) {
        usageDataState.value = getDetailedUsageStats(context, 8)
        val (hourData, _) = getUnlocksByHourAndDay(context, 8)
        unlockDataState.value = hourData
        // The total is summed from the hourly map and the per-day map is dropped, so unlocks {9:2,
        // 20:1} give 3.
        totalUnlocksState.value = hourData.values.sum()
    }
    isLoadingState.value = false
}

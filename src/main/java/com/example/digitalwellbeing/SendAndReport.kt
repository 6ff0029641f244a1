/*
 * Marks a send as in progress, uploads the current usage and unlock states on the IO dispatcher,
 * then clears the flag and reports the result message in a snackbar.
 */
package com.example.digitalwellbeing

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendAndReport(
    snackbarHostState: SnackbarHostState,
    isSendingState: MutableState<Boolean>,
    context: Context,
    usageDataState: MutableState<List<AppUsageInfo>>,
    unlockDataState: MutableState<Map<Int, Int>>,
    totalUnlocksState: MutableState<Int>
) {
    // This is set before the upload, so UI reading isSendingState reflects the send while the call
    // runs.
    isSendingState.value = true
    // The upload runs off the main thread
    val result: SendResult = withContext(Dispatchers.IO) {
        sendUsageDataToServer(context, usageDataState, unlockDataState, totalUnlocksState)
    }
    // The flag is cleared once withContext returns. It is reset before showSnackbar, which
    // suspends until the snackbar is dismissed.
    isSendingState.value = false
    snackbarHostState.showSnackbar(result.message)
}

/*
 * A click handler that launches sendAndReport in the given scope, passing along the snackbar host,
 * the sending flag and the three data states unchanged. invoke returns immediately while the
 * coroutine does the upload and reporting.
 */
package com.example.digitalwellbeing

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendUsageAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val isSendingState: MutableState<Boolean>,
    private val context: Context,
    private val usageDataState: MutableState<List<AppUsageInfo>>,
    private val unlockDataState: MutableState<Map<Int, Int>>,
    private val totalUnlocksState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The job belongs to scope, so cancelling that scope also cancels a pending send.
        scope.launch {
            sendAndReport(
                snackbarHostState,
                isSendingState,
                context,
                usageDataState,
                unlockDataState,
                totalUnlocksState
            )
        }
    }
}

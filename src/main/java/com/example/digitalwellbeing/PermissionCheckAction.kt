/*
 * A click handler that first calls getDeviceUUID with true as its second argument, then branches
 * on usage-stats access. With access it loads usage and unlock data into the shared Compose
 * states; without it, it shows the permission snackbar. Both branches run as coroutines in the
 * supplied scope, so invoke returns at once.
 */
package com.example.digitalwellbeing

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PermissionCheckAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val isLoadingState: MutableState<Boolean>,
    private val usageDataState: MutableState<List<AppUsageInfo>>,
    private val unlockDataState: MutableState<Map<Int, Int>>,
    private val totalUnlocksState: MutableState<Int>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // This runs before the access check, so it happens whether or not access is granted.
        getDeviceUUID(context, true)
        if (hasUsageAccess(context)) {
            scope.launch {
                loadUsageData(context, isLoadingState, usageDataState, unlockDataState, totalUnlocksState)
            }
        } else {
            scope.launch { showPermissionSnackbar(snackbarHostState) }
        }
    }
}

/*
 * Shows a fixed snackbar message saying that usage-statistics access permission is required.
 */
package com.example.digitalwellbeing

import androidx.compose.material3.SnackbarHostState

suspend fun showPermissionSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Se requiere permiso de acceso a estadísticas de uso")
}

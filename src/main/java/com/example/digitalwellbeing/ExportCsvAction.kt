/*
 * Builds a timestamped CSV file name tagged with the device UUID and passes it to an
 * activity-result launcher, so the user chooses where the export is created; the class doubles as
 * a no-argument click handler.
 */
package com.example.digitalwellbeing

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ExportCsvAction(
    private val context: Context,
    private val createCsvLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val datetime = dateFormat.format(Date())
        val uuid = getDeviceUUID(context)
        // The name is BD_, the UUID, an underscore, then the 24-hour yyyyMMdd_HHmmss stamp, so
        // exports made in different seconds get distinct names.
        val fileName = "BD_${uuid}_$datetime.csv"
        createCsvLauncher.launch(fileName)
    }
}

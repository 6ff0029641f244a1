/*
 * Drives the CSV report under Robolectric, both through the UI and through its helpers. Most tests
 * seed usage, tap Info and then Guardar, and answer the document picker by hand. The content
 * resolver's shadow routes writes to the chosen document into a stream the test holds, so the rows
 * can be read back or a write can be made to fail. Each row has a label and 24 hourly cells; app
 * rows also end with total minutes and hours.
 */
package com.example.digitalwellbeing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CsvExportTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private val document = Uri.parse("content://documents/informe.csv")

    /** Info, then Guardar; the picker answers with resultCode and the document. */
    private fun saveThroughPicker(resultCode: Int, output: OutputStream): Intent {
        rule.loadWithInfo(activity)
        // The stream must be registered before the click, or the app's writes to the chosen
        // document would not reach output.
        shadowOf(activity.contentResolver).registerOutputStream(document, output)
        rule.onNodeWithText("Guardar").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker's result is delivered on the UI thread, as the platform would deliver it;
        // RESULT_CANCELED stands for a dismissed picker.
        rule.runOnUiThread { shadowOf(activity).receiveResult(request, resultCode, Intent().setData(document)) }
        return request
    }

    /** A CSV row: the label, then one cell per hour (default elsewhere), then the tail. */
    private fun row(label: String, cells: Map<Int, String>, default: String, tail: String = "") =
        label + (0..23).joinToString("") { ";" + (cells[it] ?: default) } + tail

    @Test
    fun guardarWritesTheReportToTheChosenDocument() {
        val output = ByteArrayOutputStream()
        val request = saveThroughPicker(Activity.RESULT_OK, output)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("BD_${getDeviceUUID(activity)}_$today.csv", request.getStringExtra(Intent.EXTRA_TITLE))
        rule.waitForText("Archivo CSV guardado exitosamente")
        val lines = output.toString("UTF-8").lines()
        // com.app.a ran 20 minutes ending in hour 11, so cell 11 reads 20.0 and the tail gives
        // minutes then hours, 20/60 = 0.33; 30 minutes give 0.50.
        assertTrue(lines.contains(row("com.app.a", mapOf(11 to "20.0"), "0.0", ";20.0;0.33")))
        assertTrue(lines.contains(row("com.app.b", mapOf(9 to "30.0"), "0.0", ";30.0;0.50")))
        // Unlock cells hold whole counts with no tail: 9:05 and 9:40 put 2 in hour 9, and 20:00
        // puts 1 in hour 20.
        assertTrue(lines.contains(row("Desbloqueos", mapOf(9 to "2", 20 to "1"), "0")))
        assertTrue(lines.contains("Total de desbloqueos: 3"))
        assertTrue(lines.contains("Total de notificaciones recibidas: 0"))
    }

    @Test
    fun guardarReportsAFailedWrite() {
        // Every byte written throws, so the save reaches its error message.
        saveThroughPicker(Activity.RESULT_OK, object : OutputStream() {
            override fun write(b: Int) = throw IOException("sin espacio")
        })
        rule.waitForText("Error al guardar el archivo CSV")
    }

    @Test
    fun cancelledPickerWritesNothing() {
        val output = ByteArrayOutputStream()
        // A cancelled result still names the document, yet nothing may be written and no message
        // may appear.
        saveThroughPicker(Activity.RESULT_CANCELED, output)
        rule.waitForIdle()
        assertEquals(0, output.size())
        rule.onNodeWithText("Archivo CSV guardado exitosamente").assertDoesNotExist()
        rule.onNodeWithText("Error al guardar el archivo CSV").assertDoesNotExist()
    }

    @Test
    fun exportCsvActionAndExportToCsvNameTheirFiles() {
        // Both of these paths stamp the name with an 8-digit date and a 6-digit time, unlike
        // Guardar's dashed date.
        val stamped = Regex("BD_${getDeviceUUID(activity)}_\\d{8}_\\d{6}\\.csv")
        rule.runOnUiThread {
            activity.setContent {
                val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { }
                Button(onClick = ExportCsvAction(activity, launcher)) { Text("Exportar") }
            }
        }
        rule.onNodeWithText("Exportar").performClick()
        val title = shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_TITLE)!!
        assertTrue(title, stamped.matches(title))

        // single() requires the external files directory to hold only the file this call wrote;
        // the toast then names its absolute path.
        assertTrue(activity.exportToCSV("Hora;0h\n"))
        val file = activity.getExternalFilesDir(null)!!.listFiles()!!.single()
        assertTrue(file.name, stamped.matches(file.name))
        assertEquals("Hora;0h\n", file.readText())
        assertEquals("Archivo guardado en: ${file.absolutePath}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun generateCsvCountsMinutesPerHourAndRebuildsTotals() {
        Locale.setDefault(Locale.GERMANY)
        // The total is set far from the hourly sum, so a total read from it would show. 90_000 ms
        // is 1.5 minutes and 30_000 ms is 0.5, summing to 2.0, and 2/60 rounds to 0.03 hours.
        val app = AppUsageInfo("p", "p", 999_000_000L, mapOf(9 to 90_000L, 10 to 30_000L))
        // Hourly and total cells keep a dot whatever the locale; the totals come from the hours alone.
        val expected = row("p", mapOf(9 to "1.5", 10 to "0.5"), "0.0", ";2.0;0.03")
        assertTrue(generateCSV(listOf(app), emptyMap(), activity).lines().contains(expected))
    }
}

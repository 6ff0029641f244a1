/*
 * Collects the device's app-usage and screen-unlock history for the last eight days and lets the
 * user view it, save it as a semicolon-separated CSV report, or post it as JSON to a configurable
 * server. AppUI keeps the loaded data in Compose state. The Info action fills that state from
 * UsageStatsManager through getDetailedUsageStats and getUnlocksByHourAndDay, and the Save and
 * Send actions pass the same state to generateCSV or sendDataToSQLiteServer. Save and Send stay
 * disabled until that state is non-empty, so Info must run first, and Info itself needs usage
 * access. A random device ID stored in the APP_PREFS preferences tags the file name, the CSV and
 * the JSON payload, and a notification count read from NotificationPrefs goes into both exports.
 */
package com.example.digitalwellbeing

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate does nothing but install AppUI inside the default Material theme; the activity
        // keeps no state of its own.
        setContent {
            MaterialTheme {
                AppUI()
            }
        }
    }
}
/**
 * Single-screen composable. All loaded data lives in remember state, which survives recomposition
 * but not activity recreation such as rotation, after which Info has to be pressed again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUI() {
    val context = LocalContext.current
    // Per-app results of the last load. Whether this list is empty decides if Save and Send are
    // enabled and if the results card is shown.
    var usageData by remember { mutableStateOf<List<AppUsageInfo>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    // Unlock counts keyed by hour of day, 0 to 23, summed over every day in the window. An hour
    // with no unlock has no key, and readers default it to 0.
    var unlockData by remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    // Sum of unlockData's values, so it counts every unlock in the eight-day window.
    var totalUnlocks by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // True while an upload is in progress. It disables Send so that a second tap cannot start a
    // parallel upload.
    var isSending by remember { mutableStateOf(false) }
    // Opens the system save dialog with a suggested file name. The chosen Uri arrives in the
    // callback, or null if the user cancels, in which case nothing is written.
    val createCsvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        uri?.let {
            // The CSV is built on the IO dispatcher from the state current when the dialog
            // returns. The snackbar call follows on the composition's scope, which is cancelled if
            // AppUI leaves composition.
            scope.launch {
                val success = withContext(Dispatchers.IO) {
                    val csvData = generateCSV(usageData, unlockData, context)
                    context.writeCSVToUri(uri, csvData)
                }
                val message = if (success) "Archivo CSV guardado exitosamente" else "Error al guardar el archivo CSV"
                snackbarHostState.showSnackbar(message)
            }
        }
    }
    // The top bar holds an info icon that shows a snackbar and a feedback icon whose click handler
    // comes from OpenFormAction(context).
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Digital Wellbeing") },
                actions = {
                    IconButton(
                        onClick = {
                            scope.launch {
                                snackbarHostState.showSnackbar("Bienestar Digital - www.usage-server.example")
                            }
                        }
                    ) {
                        Icon(Icons.Default.AccountCircle, contentDescription = "Información")
                    }
                    IconButton(onClick = OpenFormAction(context)) {
                        Icon(Icons.Default.Feedback, contentDescription = "Formulario")
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Device card: shows the persistent device ID in a read-only field so the user can see
            // what tags their exports.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = "Dispositivo",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // Remembered, so the ID is copied and the toast shown once, not on each
                    // recomposition.
                    OutlinedTextField(
                        value = remember { getDeviceUUID(context, true) },
                        onValueChange = { },
                        label = { Text("UUID") },
                        readOnly = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text(
                        text = "Acciones",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    // Each ActionButton takes weight 1 in this Row, so the three buttons split the
                    // width equally.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Info: loads usage and unlock data, or sends the user to grant usage
                        // access.
                        ActionButton(
                            text = "Info",
                            icon = Icons.Default.AccountCircle,
                            onClick = {
                                if (hasUsageAccess(context)) {
                                    // Usage access is checked on every tap. Without it, only the
                                    // settings screen opens and nothing loads, so the user must
                                    // tap again after granting. The flag is set before launching
                                    // so the spinner appears at once.
                                    isLoading = true
                                    scope.launch {
                                        // Both queries read the system event log, which is
                                        // blocking work, so they run off the main thread.
                                        // isLoading is cleared only after this block returns.
                                        withContext(Dispatchers.IO) {
                                            usageData = getDetailedUsageStats(context, 8)
                                            // Only the per-hour map is kept and the per-day map is
                                            // dropped. This is a second full pass over the same
                                            // event log, separate from the one in
                                            // getDetailedUsageStats.
                                            val (hourData, _) = getUnlocksByHourAndDay(context, 8)
                                            unlockData = hourData
                                            // Example: hourData {9=3, 21=5} gives totalUnlocks 8.
                                            totalUnlocks = hourData.values.sum()
                                        }
                                        isLoading = false
                                    }
                                } else {
                                    requestUsageAccess(context)
                                }
                            }
                        )
                        // Save: asks for a target location and writes the CSV report there.
                        ActionButton(
                            text = "Guardar",
                            icon = Icons.Default.SaveAlt,
                            onClick = {
                                if (usageData.isEmpty()) {
                                    scope.launch {
                                        snackbarHostState.showSnackbar("Primero genere los datos con el botón 'Generar'")
                                    }
                                    // The button is also disabled while the list is empty. The
                                    // labeled return leaves only this click lambda, never AppUI.
                                    return@ActionButton
                                }

                                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                val today = dateFormat.format(Date())
                                val uuid = getDeviceUUID(context)
                                val filename = "BD_${uuid}_$today.csv"
                                createCsvLauncher.launch(filename)
                            },
                            enabled = usageData.isNotEmpty()
                        )
                        // Send: uploads the loaded data as JSON and reports the outcome in a
                        // snackbar.
                        ActionButton(
                            text = "Enviar",
                            icon = Icons.Default.SaveAlt,
                            onClick = {
                                if (usageData.isEmpty()) {
                                    scope.launch {
                                        snackbarHostState.showSnackbar("Primero genere los datos con el botón 'Generar'")
                                    }
                                    return@ActionButton
                                }

                                isSending = true
                                scope.launch {
                                    // isSending is reset on both the normal and the exception
                                    // path, so the button re-enables whatever happens.
                                    try {
                                        // The upload does blocking HTTP, so it runs on the IO
                                        // dispatcher. Control comes back to the main scope before
                                        // state is updated.
                                        val result = withContext(Dispatchers.IO) {
                                            sendDataToSQLiteServer(usageData, unlockData, totalUnlocks, context)
                                        }
                                        isSending = false

                                        // result.message holds either a fixed success text or the
                                        // server's error text, as chosen in
                                        // sendDataToSQLiteServer.
                                        val message = if (result.success) {
                                            "Datos enviados exitosamente: ${result.message}"
                                        } else {
                                            "Error al enviar datos: ${result.message}"
                                        }
                                        snackbarHostState.showSnackbar(message)
                                    } catch (e: Exception) {
                                        isSending = false
                                        val errorMessage = "Error al enviar datos: ${e.message}"
                                        snackbarHostState.showSnackbar(errorMessage)
                                    }
                                }
                            },
                            enabled = usageData.isNotEmpty() && !isSending
                        )
                    }
                }
            }
            // The spinner shows only while the Info load is running.
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
            // The results card appears once a load has produced at least one app.
            if (usageData.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            text = "Uso de Aplicaciones (Últimos 8 días)",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                        Column {
                            HorizontalDivider()
                            Row(
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    text = "Aplicación",
                                    modifier = Modifier.weight(2f),
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Tiempo",
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // One row per app, in the descending-total order returned by
                        // getDetailedUsageStats.
                        usageData.forEach { app ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 4.dp)
                            ) {
                                Text(
                                    text = app.packageName,
                                    modifier = Modifier.weight(2f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Integer division by 60 000 truncates. For example, 119 999 ms
                                // shows as 1m, and anything under a minute shows as 0m.
                                Text(
                                    text = "${app.totalTimeInForeground / (1000 * 60)}m",
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            HorizontalDivider(thickness = 0.5.dp)
                        }
                        // Nested card that highlights the unlock total with a different container
                        // color.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "Total Desbloqueos",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Total del día: $totalUnlocks",
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
/**
 * Writes the report text through the content resolver to the Uri picked in the save dialog.
 * Kotlin's toByteArray encodes it as UTF-8. Any exception is printed and reported as false, so the
 * caller can show the error snackbar.
 */
fun Context.writeCSVToUri(uri: Uri, data: String): Boolean {
    return try {
        // use closes the stream even when write throws.
        contentResolver.openOutputStream(uri)?.use { outputStream ->
            outputStream.write(data.toByteArray())
        }
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
fun sendDataToSQLiteServer(
    usageData: List<AppUsageInfo>,
    unlockData: Map<Int, Int>,
    totalUnlocks: Int,
    context: Context
): SendResult {
    // Any failure, whether URL, network or JSON, is turned into a failed SendResult, so this
    // function never throws to the caller. A connection left open by a failure is released.
    var connection: HttpURLConnection? = null
    // Order of steps: read the endpoint, configure a JSON POST, write the body, then read the
    // status and pick the message from the response.
    return try {
        val serverConfig = getServerConfig(context)
        val url = URL(serverConfig.url)
        connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            doOutput = true
            // Both timeouts are in milliseconds, so 30000 means 30 seconds for connecting and 30
            // seconds for each read.
            connectTimeout = 30000
            readTimeout = 30000
        }
        // The JSON is built after the connection is configured but before any byte is sent. A
        // JSONException here falls into the outer catch.
        val jsonData = createJsonDataForSQLite(usageData, unlockData, totalUnlocks, context)
        // Getting outputStream starts the request. use closes the writer and the underlying stream
        // once the body is written.
        OutputStreamWriter(connection.outputStream).use { writer ->
            writer.write(jsonData.toString())
            writer.flush()
        }
        // Reading the status waits for the server's reply to the request whose body was just
        // written.
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        Log.d("SQLiteUpload", "Respuesta del servidor: $responseCode - $responseMessage")
        // A 2xx body is read from inputStream. Any other status is read from errorStream, which
        // can be null, hence the fallback text.
        val responseBody = if (responseCode in 200..299) {
            connection.inputStream.bufferedReader().readText()
        } else {
            connection.errorStream?.bufferedReader()?.readText() ?: "Sin respuesta de error"
        }
        connection.disconnect()
        if (responseCode in 200..299) {
            // The body of a successful response is read but not used; the caller always receives
            // this fixed text.
            SendResult(true, "Datos enviados correctamente")
        } else {
            // Error bodies are parsed as JSON and their "error" field is used. For example, a 400
            // with {"error":"bad id"} gives SendResult(false, "bad id"). A non-JSON body falls
            // back to the HTTP reason phrase, and a JSON body without "error" gives "Error
            // desconocido".
            try {
                val jsonResponse = JSONObject(responseBody)
                val errorMessage = jsonResponse.optString("error", "Error desconocido")
                SendResult(false, errorMessage)
            } catch (e: Exception) {
                SendResult(false, "Error: $responseMessage")
            }
        }
    } catch (e: Exception) {
        connection?.disconnect()
        Log.e("SQLiteUpload", "Error al enviar datos ${e.message}", e)
        SendResult(false, "Error al enviar datos: ${e.message}")
    }
}
/**
 * Builds the upload payload: device ID, local send time, total unlocks, unlock counts per hour,
 * per-app usage keyed by package name, and the stored notification count. Both hourly objects
 * always carry the keys "0" to "23", filled with zero where the source map lacks that hour, so the
 * receiver always sees the same shape.
 */
@Throws(JSONException::class)
fun createJsonDataForSQLite(
    usageData: List<AppUsageInfo>,
    unlockData: Map<Int, Int>,
    totalUnlocks: Int,
    context: Context
): JSONObject {
    val jsonObject = JSONObject()
    // The timestamp is device-local time with no zone offset, formatted with the default locale.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val currentTime = dateFormat.format(Date())
    jsonObject.apply {
        put("device_id", getDeviceUUID(context))
        put("timestamp", currentTime)
        put("total_unlocks", totalUnlocks)
        val hourlyUnlocksObj = JSONObject()
        for (hour in 0..23) {
            // Example: unlockData {9=3} gives "9":3 and 0 for the other 23 hours.
            hourlyUnlocksObj.put(hour.toString(), unlockData[hour] ?: 0)
        }
        put("unlocks_by_hour", hourlyUnlocksObj)
        val appUsageObj = JSONObject()
        usageData.forEach { app ->
            val appObj = JSONObject()
            appObj.apply {
                put("package_name", app.packageName)
                put("app_name", app.appName)
                put("total_time_ms", app.totalTimeInForeground)
                val hourlyUsageObj = JSONObject()
                for (hour in 0..23) {
                    hourlyUsageObj.put(hour.toString(), app.timesByHour[hour] ?: 0L)
                }
                put("hourly_usage", hourlyUsageObj)
            }
            // Keys are package names. getDetailedUsageStats yields each package only once, so no
            // entry is overwritten.
            appUsageObj.put(app.packageName, appObj)
        }
        put("app_usage", appUsageObj)
        // The count is read from preferences as stored, not computed here.
        put("notification_count", context.getNotificationCount())
    }
    return jsonObject
}
/**
 * The endpoint is the usage server's unless the "SERVER_URL" setting in "APP_PREFS" names another.
 */
fun getServerConfig(context: Context): ServerConfig {
    // The second ServerConfig argument is always true here. Only the URL is taken from
    // preferences.
    val prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
    return ServerConfig(
        prefs.getString("SERVER_URL", null) ?: "https://usage-server.example/api/usage_data",
        true
    )
}
/**
 * Equal-width button with icon and label. The RowScope receiver is what allows weight(1f). The
 * icon has a null description because the text already labels the button.
 */
@Composable
fun RowScope.ActionButton(
    text: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(1f),
        enabled = enabled,
        contentPadding = PaddingValues(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(imageVector = icon, contentDescription = null)
            Text(text = text)
        }
    }
}
/**
 * Opens the system usage-access list. The app does not learn the result, so callers re-check
 * hasUsageAccess on their next attempt.
 */
fun requestUsageAccess(context: Context) {
    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
    context.startActivity(intent)
}
/**
 * Reads the app-op state for this app's own uid and package. Only MODE_ALLOWED counts as access;
 * every other mode, including MODE_DEFAULT, is treated as no access.
 */
fun hasUsageAccess(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // API 34 and up use unsafeCheckOpNoThrow and older versions use the deprecated checkOpNoThrow.
    // Both return the mode rather than throwing.
    val mode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), context.packageName
        )
    } else {
        @Suppress("DEPRECATION")
        appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), context.packageName
        )
    }
    return mode == AppOpsManager.MODE_ALLOWED
}
/**
 * Opens the system notification-listener settings so the user can grant notification access.
 */
fun requestNotificationAccess(context: Context) {
    val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
    context.startActivity(intent)
}
/**
 * Replays the event log for the last `days` days to build each package's foreground time per hour
 * of day. Totals are then taken from the daily aggregate stats where those exist.
 */
fun getDetailedUsageStats(
    context: Context,
    days: Int = 8
): List<AppUsageInfo> {
    val usageStatsManager =
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val calendar = Calendar.getInstance()
    val endTime = calendar.timeInMillis
    // The window starts at the same clock time `days` days back, not at midnight. DAY_OF_YEAR
    // arithmetic carries across year boundaries.
    calendar.add(Calendar.DAY_OF_YEAR, -days)
    val startTime = calendar.timeInMillis
    val events = usageStatsManager.queryEvents(startTime, endTime)
    // One Event object is reused; getNextEvent refills it on each loop instead of allocating a new
    // one.
    val event = UsageEvents.Event()
    val usageMap = mutableMapOf<String, MutableMap<Int, Long>>()
    val lastEventTimeMap = mutableMapOf<String, Long>()
    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        val packageName = event.packageName
        val timestamp = event.timeStamp
        val eventType = event.eventType
        val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Any event type from a package creates its entry and a zero for that hour. So a package
        // with no complete session still appears in the result with zero hourly time.
        if (!usageMap.containsKey(packageName)) {
            usageMap[packageName] = mutableMapOf()
        }
        if (!usageMap[packageName]!!.containsKey(hour)) {
            usageMap[packageName]!![hour] = 0L
        }
        // A foreground session is credited to the hour in which it ends.
        when (eventType) {
            UsageEvents.Event.ACTIVITY_RESUMED -> {
                // A later RESUMED for the same package replaces the stored start, so only the most
                // recent start is paired with the next PAUSED.
                lastEventTimeMap[packageName] = timestamp
            }
            UsageEvents.Event.ACTIVITY_PAUSED -> {
                // A PAUSED with no recorded start, such as a session begun before startTime, adds
                // nothing.
                val lastEventTime = lastEventTimeMap[packageName]
                if (lastEventTime != null) {
                    // Example: resumed at 10:58:00 and paused at 11:03:00 gives 300 000 ms added
                    // to hour 11.
                    val eventDuration = timestamp - lastEventTime
                    if (eventDuration > 0) {
                        usageMap[packageName]!![hour] =
                            (usageMap[packageName]!![hour] ?: 0L) + eventDuration
                    }
                }
            }
        }
    }
    // Daily buckets can split one package across several entries, so they are grouped and summed.
    val usageStats = usageStatsManager.queryUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        startTime,
        endTime
    )
    // Example: three daily buckets of 20, 35 and 5 minutes give a 60-minute total for that
    // package.
    val packageTotalTime = usageStats.groupBy { it.packageName }
        .mapValues { entry ->
            entry.value.sumOf { it.totalTimeInForeground }
        }
    // The aggregate total wins; the event-derived sum is used only for packages missing from the
    // aggregates. So a total can differ from the sum of its hourly values. appName is just the
    // package name, and the list is sorted by total, largest first.
    return usageMap.map { (packageName, timesByHour) ->
        AppUsageInfo(
            packageName = packageName,
            appName = packageName,
            totalTimeInForeground = packageTotalTime[packageName] ?: timesByHour.values.sum(),
            timesByHour = timesByHour
        )
    }.sortedByDescending { it.totalTimeInForeground }
}
/**
 * Counts every KEYGUARD_HIDDEN event in the window as one unlock, tallied both by hour of day and
 * by calendar date. Both maps omit keys that have no events.
 */
fun getUnlocksByHourAndDay(context: Context, days: Int = 8): Pair<Map<Int, Int>, Map<String, Int>> {
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val calendar = Calendar.getInstance()
    val endTime = calendar.timeInMillis
    calendar.add(Calendar.DAY_OF_YEAR, -days)
    val startTime = calendar.timeInMillis
    val unlocksByHour = mutableMapOf<Int, Int>()
    val unlocksByDay = mutableMapOf<String, Int>()
    val events = usageStatsManager.queryEvents(startTime, endTime)
    val event = UsageEvents.Event()
    while (events.hasNextEvent()) {
        events.getNextEvent(event)
        if (event.eventType == UsageEvents.Event.KEYGUARD_HIDDEN) {
            val calendar = Calendar.getInstance().apply { timeInMillis = event.timeStamp }
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            // Day keys use the yyyy-MM-dd pattern with the default locale. A new formatter is
            // created for each matching event.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
            // Example: events at 09:15 and 09:40 on one date give unlocksByHour[9] = 2 and 2 for
            // that date.
            unlocksByHour[hour] = unlocksByHour.getOrDefault(hour, 0) + 1
            unlocksByDay[day] = unlocksByDay.getOrDefault(day, 0) + 1
        }
    }
    return Pair(unlocksByHour, unlocksByDay)
}
/**
 * Uses the default eight-day window and keeps only the per-hour map.
 */
fun getUnlocksByHour(context: Context): Map<Int, Int> {
    return getUnlocksByHourAndDay(context).first
}
/**
 * Summing the per-day counts gives the same result as summing the per-hour counts, because each
 * event adds one to both maps.
 */
fun getTotalUnlocks(context: Context): Int {
    return getUnlocksByHourAndDay(context).second.values.sum()
}
/**
 * The ID is created on the first call and stored under DEVICE_UUID. Later calls return the stored
 * value, so it stays the same until app data is cleared.
 */
fun getDeviceUUID(context: Context, showToast: Boolean = false): String {
    val prefs = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
    var uuid = prefs.getString("DEVICE_UUID", null)
    if (uuid == null) {
        uuid = UUID.randomUUID().toString()
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // calls in the same process see the new ID.
        prefs.edit().putString("DEVICE_UUID", uuid).apply()
    }
    // The clipboard is overwritten only when showToast is true, with the toast that says so.
    if (showToast) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("UUID", uuid)
        clipboard.setPrimaryClip(clip)
        // The toast is posted to the main looper, so this function may be called from any thread.
        // The clipboard write itself runs on the caller's thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "UUID copiado al portapapeles", Toast.LENGTH_SHORT).show()
        }
    }
    return uuid
}
/**
 * Builds a semicolon-separated report in three sections separated by blank lines. Section 1 has
 * one row per app with 24 hourly minute cells, total minutes and total hours. Section 2 has one
 * row of hourly unlock counts and a total. Section 3 has the stored notification count.
 */
fun generateCSV(
    usageData: List<AppUsageInfo>,
    unlockData: Map<Int, Int>,
    context: Context
): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val today = dateFormat.format(Date())
    val sb = StringBuilder()
    sb.appendLine("Informe de Bienestar Digital - Generado el  $today")
    sb.appendLine()
    sb.appendLine("SECCIÓN 1: USO DE APLICACIONES POR HORA (minutos)")
    sb.append("Aplicación")
    for (hour in 0..23) {
        sb.append(";${hour}h")
    }
    sb.appendLine(";Total (minutos);Total (horas)")
    usageData.forEach { app ->
        sb.append(app.packageName)
        var totalDailyTime = 0.0
        for (hour in 0..23) {
            // Example: 90 000 ms in an hour gives 1.5 minutes.
            val hourlyTimeMin = (app.timesByHour[hour] ?: 0L) / (1000.0 * 60)
            // The unrounded values are summed, so the total can differ slightly from the sum of
            // the printed one-decimal cells. For example, 150 minutes total prints as 150.0 and
            // 2.50 hours.
            totalDailyTime += hourlyTimeMin
            // Locale.US keeps the decimal mark a dot in the hourly and total cells, whatever the
            // device locale.
            sb.append(";${String.format(Locale.US, "%.1f", hourlyTimeMin)}")
        }
        sb.append(";${String.format(Locale.US, "%.1f", totalDailyTime)}")
        sb.append(";${String.format(Locale.US, "%.2f", totalDailyTime / 60.0)}")
        sb.appendLine()
    }
    sb.appendLine()
    sb.appendLine("SECCIÓN 2: DESBLOQUEOS POR HORA")
    sb.append("Hora")
    for (hour in 0..23) {
        sb.append(";${hour}h")
    }
    sb.appendLine()
    sb.append("Desbloqueos")
    // Recomputed from unlockData here, so the CSV total always matches the hourly cells above it.
    var totalUnlocks = 0
    for (hour in 0..23) {
        val unlocks = unlockData[hour] ?: 0
        totalUnlocks += unlocks
        sb.append(";$unlocks")
    }
    sb.appendLine()
    sb.appendLine("Total de desbloqueos: $totalUnlocks")
    sb.appendLine()
    // Read from preferences as stored.
    val notificationCount = context.getNotificationCount()
    sb.appendLine()
    sb.appendLine("SECCIÓN 3: NOTIFICACIONES")
    sb.appendLine("Total de notificaciones recibidas: $notificationCount")
    return sb.toString()
}
/**
 * Writes the report to the app's external files directory under a name that includes the date and
 * time to the second. Exports made in different seconds never overwrite each other. It shows a
 * Toast directly, so it must be called on the main thread; failures are printed and return false.
 */
fun Context.exportToCSV(data: String): Boolean {
    return try {
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(Date())
        val uuid = getDeviceUUID(this)

        val filename = "BD_${uuid}_$timestamp.csv"
        val file = File(getExternalFilesDir(null), filename)
        file.outputStream().use {
            it.write(data.toByteArray())
        }
        Toast.makeText(
            this,
            "Archivo guardado en: ${file.absolutePath}",
            Toast.LENGTH_LONG
        ).show()
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}
/**
 * Returns the value stored under notification_count in NotificationPrefs, or 0 if it was never
 * written. This code only reads the value.
 */
fun Context.getNotificationCount(): Int {
    val prefs = getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE)
    return prefs.getInt("notification_count", 0)
}

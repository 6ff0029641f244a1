/*
 * Tests the upload against a real HTTP server on the loopback address. serve() starts it, records
 * each request body, replies with a chosen status and body, and points SERVER_URL at it. The tests
 * cover a successful upload made through Enviar, a server error surfaced by SendUsageAction while
 * its sending flag is watched, and failures caused by a 500 status or a stopped server.
 */
package com.example.digitalwellbeing

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendUsageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private lateinit var server: HttpServer
    private val bodies = mutableListOf<String>()

    /** A usage server on the loopback address that answers each upload with status and body. */
    private fun serve(status: Int, body: String, onUpload: () -> Unit = {}) {
        // Port 0 lets the system pick a free port; the URL below reads the port back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/usage_data") { exchange ->
            onUpload()
            // The hook runs before the body is read, so it sees the app's state while the request
            // is still open.
            bodies += exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        activity.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit()
            .putString("SERVER_URL", "http://127.0.0.1:${server.address.port}/api/usage_data").commit()
    }

    /**
     * server is lateinit, so every test must call serve() before this runs.
     */
    @After
    fun stopServer() = server.stop(0)

    @Test
    fun enviarPostsTheLoadedData() {
        serve(201, """{"status":"ok"}""")
        rule.loadWithInfo(activity)
        rule.onNodeWithText("Enviar").performClick()
        // The message is fixed text; the server's body is not echoed.
        rule.waitForText("Datos enviados exitosamente: Datos enviados correctamente")
        val upload = JSONObject(bodies.single())
        assertEquals(getDeviceUUID(activity), upload.getString("device_id"))
        assertEquals(3, upload.getInt("total_unlocks"))
        assertEquals(0, upload.getInt("notification_count"))
        val unlocks = upload.getJSONObject("unlocks_by_hour")
        // The upload lists all 24 hours, with 0 for hours without unlocks, unlike the UI's map.
        assertEquals(24, unlocks.length())
        assertEquals(listOf(2, 1, 0), listOf("9", "20", "0").map { unlocks.getInt(it) })
        val apps = upload.getJSONObject("app_usage")
        assertEquals(1_800_000L, apps.getJSONObject("com.app.b").getLong("total_time_ms"))
        val hourly = apps.getJSONObject("com.app.a").getJSONObject("hourly_usage")
        assertEquals(24, hourly.length())
        assertEquals(1_200_000L, hourly.getLong("11"))
    }

    @Test
    fun sendUsageActionShowsTheServersError() {
        val sending = mutableStateOf(false)
        var sendingDuringUpload = false
        // The hook records whether the sending flag was on while the server was handling the
        // request.
        serve(400, """{"error":"falta device_id"}""") { sendingDuringUpload = sending.value }
        val snackbar = SnackbarHostState()
        // With the Unconfined dispatcher the action starts at once on this thread; the wait below
        // covers the network call.
        SendUsageAction(
            CoroutineScope(Dispatchers.Unconfined), snackbar, sending, activity,
            mutableStateOf(emptyList()), mutableStateOf(emptyMap()), mutableStateOf(0)
        ).invoke()
        // The server's "error" field becomes the snackbar text.
        rule.waitUntil(10_000) { snackbar.currentSnackbarData != null }
        assertEquals("falta device_id", snackbar.currentSnackbarData!!.visuals.message)
        assertTrue(sendingDuringUpload)
        assertFalse(sending.value)
    }

    @Test
    fun failedUploadsShowTheReasonOrTheConnectionError() {
        serve(500, "fallo interno")
        rule.loadWithInfo(activity)
        rule.onNodeWithText("Enviar").performClick()
        // A 500 reply shows the HTTP reason phrase, not the body "fallo interno".
        rule.waitForText("Error al enviar datos: Error: Internal Server Error")
        server.stop(0)
        // With the server stopped, the direct call returns a failed result instead of throwing.
        val result = sendDataToSQLiteServer(emptyList(), emptyMap(), 0, activity)
        assertFalse(result.success)
        assertTrue(result.message, result.message.startsWith("Error al enviar datos: Connection refused"))
    }
}

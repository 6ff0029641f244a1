/*
 * Checks the first screen and the top bar under Robolectric with native graphics, so that drawing
 * the window yields real pixels. The start test can redirect the app to another usage server,
 * reads the device UUID the app stored at launch, checks the cards, and saves a PNG of the screen.
 * The other test opens the about text and checks that the form icon starts a view intent.
 */
package com.example.digitalwellbeing

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The README's start: the first screen, written to target/screenshots/main.png;
     * -Dusage.server.url=URL points the app at that usage server.
     */
    @Test
    fun startShowsDeviceCardAndWritesScreen() {
        val prefs = rule.activity.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the override is stored before getServerConfig reads
        // it; without the property the stored address stays.
        System.getProperty("usage.server.url")?.let { prefs.edit().putString("SERVER_URL", it).commit() }
        println("Usage server: ${getServerConfig(rule.activity).url}")
        // The app must already have stored a UUID by launch, or the !! fails here.
        val uuid = prefs.getString("DEVICE_UUID", null)!!
        rule.onNodeWithText("Dispositivo").assertIsDisplayed()
        rule.onNodeWithText(uuid).assertIsDisplayed()
        rule.onNodeWithText("Acciones").assertIsDisplayed()
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view's laid-out size; PNG is lossless, so the quality of
        // 100 has no effect.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path resolves against the test JVM's working directory.
        val out = File("target/screenshots/main.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen written to ${out.absolutePath}")
    }

    @Test
    fun topBarShowsAboutAndOpensForm() {
        rule.onNodeWithContentDescription("Información").performClick()
        rule.onNodeWithText("Bienestar Digital - www.usage-server.example").assertIsDisplayed()
        rule.onNodeWithContentDescription("Formulario").performClick()
        // The form icon must start an activity rather than show anything in the app.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://forms.example/feedback", intent.dataString)
    }
}

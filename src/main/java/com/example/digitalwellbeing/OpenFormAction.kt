/*
 * Opens a fixed feedback form through whatever app handles ACTION_VIEW for web links, exposed as a
 * no-argument click handler.
 */
package com.example.digitalwellbeing

import android.content.Context
import android.content.Intent
import android.net.Uri

class OpenFormAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val url = "https://forms.example/feedback"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}

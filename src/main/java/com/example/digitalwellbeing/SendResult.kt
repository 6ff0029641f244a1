/*
 * Holds the outcome of an upload: whether it succeeded, and the text to show.
 */
package com.example.digitalwellbeing

data class SendResult(
    val success: Boolean,
    val message: String
)

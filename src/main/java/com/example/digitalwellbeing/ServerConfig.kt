/*
 * Pairs the usage server's address with an on/off flag.
 */
package com.example.digitalwellbeing

data class ServerConfig(
    val url: String,
    val enabled: Boolean
)

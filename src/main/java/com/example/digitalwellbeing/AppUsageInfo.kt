package com.example.digitalwellbeing

/**
 * One package's foreground time over the queried window; timesByHour maps hour of day (0-23) to
 * milliseconds.
 */
data class AppUsageInfo(
    val packageName: String,
    val appName: String,
    val totalTimeInForeground: Long,
    val timesByHour: Map<Int, Long>
)

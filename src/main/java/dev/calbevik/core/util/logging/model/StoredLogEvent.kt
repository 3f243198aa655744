/*
 * Holds one captured log entry: its time, message text, severity level and optional marker.
 */
package dev.calbevik.core.util.logging.model

import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker
import kotlin.time.Instant

/**
 * As a data class, equality compares all four fields, and marker defaults to null.
 */
data class StoredLogEvent(
    val timeStamp: Instant,
    val message: String,
    val level: Level,
    val marker: Marker? = null
)

/*
 * Buffers log events so they can be read back while still passing them on. Each at call builds the
 * event once, appends a timestamped record under the list's lock, then replays message, cause and
 * payload to the wrapped logger. getAllEvents returns a copy made under the same lock.
 */
package dev.calbevik.core.util.logging

import dev.calbevik.core.util.logging.model.StoredLogEvent
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker
import kotlin.time.Clock

/**
 * Implements KLogger by keeping every event in memory, whatever its level, and forwarding it to
 * the given logger, if any.
 */
class MemoryLogger(
    private val logger: KLogger? = null,
) : KLogger {
    private val events = mutableListOf<StoredLogEvent>()

    override val name: String = logger?.name ?: "MemoryLogger"

    override fun at(level: Level, marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        val event = KLoggingEventBuilder().apply(block)
        synchronized(events) {
            // With no message the cause's text is stored, and with neither an empty string.
            events += StoredLogEvent(Clock.System.now(), event.message ?: event.cause?.toString() ?: "", level, marker)
        }
        logger?.at(level, marker) {
            message = event.message
            cause = event.cause
            payload = event.payload
        }
    }

    override fun isLoggingEnabledFor(level: Level, marker: Marker?): Boolean = true

    fun getAllEvents(): List<StoredLogEvent> = synchronized(events) { events.toList() }
}

/*
 * Routes kotlin-logging events to the terminal as single colored lines. Every KLogger call funnels
 * through at, which filters by isLoggingEnabledFor, runs the caller's builder block and prints the
 * result.
 */
package dev.calbevik.core.cli

import com.github.ajalt.mordant.rendering.TextColors.gray
import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.rendering.TextColors.yellow
import com.github.ajalt.mordant.terminal.Terminal
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker

/**
 * A KLogger that prints every event from DEBUG up to the Mordant terminal, colored by level.
 */
class CliLogger(
    override val name: String,
    private val terminal: Terminal,
) : KLogger {

    override fun at(level: Level, marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        if (!isLoggingEnabledFor(level, marker)) return
        val event = KLoggingEventBuilder().apply(block)
        val style = when (level) {
            Level.ERROR -> red
            Level.WARN -> yellow
            else -> gray
        }
        // A null message leaves nothing after the colon, and a cause is appended through its
        // toString, as in "[WARN] scan: failed (java.io.IOException: x)".
        terminal.println(style("[$level] $name: ${event.message ?: ""}${event.cause?.let { " ($it)" } ?: ""}"))
    }

    /**
     * TRACE is dropped, and the marker plays no part.
     */
    override fun isLoggingEnabledFor(level: Level, marker: Marker?): Boolean = level.toInt() >= Level.DEBUG.toInt()
}

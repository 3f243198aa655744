/*
 * Collects log events in memory and turns them into SARIF notifications. Every at() call goes,
 * with its marker defaulted to EXECUTION, to a MemoryLogger built around the optional wrapped
 * logger. The getters later read that logger's stored events, split them by marker and convert
 * each one through eventToNotification.
 */
package dev.calbevik.core.util.logging

import dev.calbevik.core.model.sarif.Message
import dev.calbevik.core.model.sarif.Notification
import dev.calbevik.core.model.sarif.NotificationLevel
import dev.calbevik.core.util.logging.model.StoredLogEvent
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.KMarkerFactory
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker as KMarker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class SarifLogger(
    logger: KLogger? = null,
) : KLogger {
    val memoryLogger = MemoryLogger(logger)

    /**
     * Without a wrapped logger the name falls back to "SarifLogger".
     */
    override val name: String = logger?.name ?: "SarifLogger"

    // Events logged without a marker are recorded as execution events.
    override fun at(
        level: Level,
        marker: KMarker?,
        block: KLoggingEventBuilder.() -> Unit,
    ) {
        memoryLogger.at(level, marker ?: Marker.EXECUTION, block)
    }

    /**
     * The marker is passed on unchanged, so a null marker is checked as null rather than as
     * EXECUTION.
     */
    override fun isLoggingEnabledFor(
        level: Level,
        marker: KMarker?,
    ): Boolean = memoryLogger.isLoggingEnabledFor(level, marker)

    fun getAllNotifications() = memoryLogger.getAllEvents().map { eventToNotification(it) }

    fun getConfigurationNotifications() =
        memoryLogger.getAllEvents().filter { it.marker == Marker.CONFIGURATION }.map { eventToNotification(it) }

    /**
     * Anything not marked CONFIGURATION counts here, including events with any other marker.
     */
    fun getExecutionNotifications() =
        memoryLogger.getAllEvents().filter { it.marker != Marker.CONFIGURATION }.map { eventToNotification(it) }

    /**
     * The properties keep the original level name and number, so TRACE and DEBUG stay
     * distinguishable even though both become NONE.
     */
    fun eventToNotification(event: StoredLogEvent) =
        Notification(
            timeUtc = event.timeStamp,
            message = Message(event.message),
            level =
                when (event.level) {
                    // Only INFO, WARN and ERROR have SARIF counterparts; every other level maps to
                    // NONE.
                    Level.INFO -> NotificationLevel.NOTE
                    Level.WARN -> NotificationLevel.WARNING
                    Level.ERROR -> NotificationLevel.ERROR
                    else -> NotificationLevel.NONE
                },
            properties =
                JsonObject(
                    mapOf(
                        PROPERTY_NAME_LEVEL_NAME to JsonPrimitive(event.level.toString()),
                        PROPERTY_NAME_LEVEL_INT to JsonPrimitive(event.level.toInt()),
                    ),
                ),
        )

    /**
     * The getters compare stored markers with these objects by equality to decide which list an
     * event lands in.
     */
    object Marker {
        val EXECUTION = KMarkerFactory.getMarker("EXECUTION")
        val CONFIGURATION = KMarkerFactory.getMarker("CONFIGURATION")
    }

    companion object {
        private const val PROPERTY_NAME_LEVEL_NAME = "log-level"
        private const val PROPERTY_NAME_LEVEL_INT = "log-level-int"
    }
}

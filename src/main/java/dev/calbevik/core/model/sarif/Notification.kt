/*
 * One notification record, serializable with kotlinx.serialization, holding a message, level,
 * locations and related descriptors.
 */
package dev.calbevik.core.model.sarif

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only message is required; an omitted level becomes WARNING, omitted locations an empty set, and
 * every other omitted field null.
 */
@Serializable
data class Notification(
    val locations: Set<Location>? = setOf(),
    val message: Message,
    val level: NotificationLevel? = NotificationLevel.WARNING,
    val threadId: Int? = null,
    val timeUtc: Instant? = null,
    val exception: Exception? = null,
    val descriptor: ReportingDescriptorReference? = null,
    val associatedRule: ReportingDescriptorReference? = null,
    val properties: JsonObject? = null,
)

/*
 * Serializable link to a target descriptor; kinds defaults to an empty set, description and
 * properties to null.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ReportingDescriptorRelationship(
    val target: ReportingDescriptorReference,
    val kinds: Set<String>? = emptySet(),
    val description: Message? = null,
    val properties: JsonObject? = null,
)

/*
 * Serializable tool record: a required driver component, extensions defaulting to an empty set
 * rather than null, and optional raw JSON properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Tool(
    val driver: ToolComponent,
    val extensions: Set<ToolComponent>? = emptySet(),
    val properties: JsonObject? = null,
)

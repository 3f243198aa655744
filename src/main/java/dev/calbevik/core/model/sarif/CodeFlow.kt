/*
 * Serializable SARIF code flow: an optional message and property bag, with thread flows decoding
 * to an empty list when absent.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CodeFlow(
    val message: Message? = null,
    val threadFlows: List<ThreadFlow> = emptyList(),
    val properties: JsonObject? = null,
)

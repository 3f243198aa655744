/*
 * Serializable stack record: an optional message, StackFrame entries kept in list order and
 * defaulting to empty rather than null, and optional free-form JSON properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Stack(
    val message: Message? = null,
    val frames: List<StackFrame> = emptyList(),
    val properties: JsonObject? = null,
)

package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A function call in a thread stack.
 */
@Serializable
data class StackFrame(
    val location: Location? = null,
    val module: String? = null,
    val threadId: Int? = null,
    val parameters: List<String>? = emptyList(),
    val properties: JsonObject? = null,
)

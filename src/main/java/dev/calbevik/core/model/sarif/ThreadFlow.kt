/*
 * Serializable thread flow: an ordered list of locations with optional id, message, state maps and
 * raw JSON properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so missing keys still decode, and absent locations become an empty
 * list.
 */
@Serializable
public data class ThreadFlow(
    val id: String? = null,
    val message: Message? = null,
    val initialState: Map<String, MultiformatMessageString>? = null,
    val immutableState: Map<String, MultiformatMessageString>? = null,
    val locations: List<ThreadFlowLocation> = emptyList(),
    val properties: JsonObject? = null,
)

/*
 * Serializable reference to a tool component, identified by name, index or guid.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When a field is absent, decoding leaves every field null except index, which becomes -1.
 */
@Serializable
public data class ToolComponentReference(
    val name: String? = null,
    val index: Int? = -1,
    val guid: String? = null,
    val properties: JsonObject? = null,
)

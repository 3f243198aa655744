/*
 * Serializable data holder for one SARIF logical location, where every field is optional and may
 * be omitted.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Index and parentIndex default to -1 when absent, while an explicit null stays distinct from that
 * default.
 */
@Serializable
data class LogicalLocation(
    val name: String? = null,
    val index: Int? = -1,
    val fullyQualifiedName: String? = null,
    val decoratedName: String? = null,
    val parentIndex: Int? = -1,
    val kind: String? = null,
    val properties: JsonObject? = null,
)

package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Serializable record of one SARIF edge traversal; only edgeId is required, and the other fields
 * default to null when absent from decoded input.
 */
@Serializable
public data class EdgeTraversal(
    val edgeId: String,
    val message: Message? = null,
    val finalState: Map<String, MultiformatMessageString>? = null,
    val stepOverEdgeCount: Int? = null,
    val properties: JsonObject? = null,
)

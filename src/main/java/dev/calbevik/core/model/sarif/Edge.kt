package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents an edge in a graph.
 */
@Serializable
data class Edge(
    val id: String,
    val label: Message? = null,
    val sourceNodeId: String,
    val targetNodeId: String,
    val properties: JsonObject? = null
)

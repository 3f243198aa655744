/*
 * Serializable graph with an optional description, node and edge sets, and free-form JSON
 * properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Nodes and edges default to empty sets but can still be set to null.
 */
@Serializable
data class Graph(
    val description: Message? = null,
    val nodes: Set<Node>? = setOf(),
    val edges: Set<Edge>? = setOf(),
    val properties: JsonObject? = null
)

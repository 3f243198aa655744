package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents a path through a graph.
 */
@Serializable
data class GraphTraversal(
    /**
     * The index within the run.graphs to be associated with the result.
     */
    val runGraphIndex: Int? = -1,

    /**
     * The index within the result.graphs to be associated with the result.
     */
    val resultGraphIndex: Int? = -1,

    /**
     * A description of this graph traversal.
     */
    val description: Message? = null,

    /**
     * Values of relevant expressions at the start of the graph traversal that may change during graph traversal.
     */
    val initialState: Map<String, MultiformatMessageString>? = null,

    /**
     * Values of relevant expressions at the start of the graph traversal that remain constant for the graph traversal.
     */
    val immutableState: Map<String, MultiformatMessageString>? = null,

    /**
     * The sequences of edges traversed by this graph traversal.
     */
    val edgeTraversals: List<EdgeTraversal>? = emptyList(),

    /**
     * Key/value pairs that provide additional information about the graph traversal.
     */
    val properties: JsonObject? = null
)

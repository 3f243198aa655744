package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents a node in a graph.
 *
 * @property id The unique identifier for the node.
 * @property label The message that describes the node.
 * @property location The location of the node.
 * @property children Set of child nodes.
 * @property properties Property bag for node-specific metadata.
 */
@Serializable
public data class Node(
  val id: String,
  val label: Message? = null,
  val location: Location? = null,
  val children: Set<Node>? = emptySet(),
  val properties: JsonObject? = null
)

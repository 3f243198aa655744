package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A SARIF `locationRelationship`.
 */
@Serializable
data class LocationRelationship(
    /** `target` — the related location, by index. */
    val target: Int,
    /**
     * `kinds` — empty by default.
     */
    val kinds: Set<String>? = emptySet(),
    val description: Message? = null,
    val properties: JsonObject? = null,
)

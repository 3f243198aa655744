/*
 * Models a SARIF proposed change to artifacts, with a description, for kotlinx serialization.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The artifact changes are held as a Set, which is empty when absent.
 */
@Serializable
data class Fix(
    val description: Message? = null,
    val artifactChanges: Set<ArtifactChange> = emptySet(),
    val properties: JsonObject? = null
)

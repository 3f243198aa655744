/*
 * Serializable edit set for one artifact location; replacements default to empty, properties to
 * null.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ArtifactChange(
    val artifactLocation: ArtifactLocation,
    val replacements: List<Replacement> = emptyList(),
    val properties: JsonObject? = null,
)

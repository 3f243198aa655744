/*
 * Serializable model holding an optional ArtifactLocation as display base plus free-form JSON
 * properties; both default to null, so either may be absent.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SpecialLocations(
    val displayBase: ArtifactLocation? = null,
    val properties: JsonObject? = null,
)

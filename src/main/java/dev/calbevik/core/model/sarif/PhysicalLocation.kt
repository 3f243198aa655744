package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A physical location relevant to a result: a file and a region within it.
 */
@Serializable
data class PhysicalLocation(
    val address: Address? = null,
    val artifactLocation: ArtifactLocation? = null,
    val region: Region? = null,
    val contextRegion: Region? = null,
    val properties: JsonObject? = null,
)

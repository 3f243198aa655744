/*
 * Serializable edit record: a required region to delete, with optional inserted content and extra
 * JSON properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Replacement(
    val deletedRegion: Region,
    val insertedContent: ArtifactContent? = null,
    val properties: JsonObject? = null,
)

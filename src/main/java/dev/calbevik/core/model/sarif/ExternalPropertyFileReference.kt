/*
 * Models a SARIF external property file reference for kotlinx serialization, with every field
 * optional.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A missing itemCount decodes as -1, not null; the other missing fields decode as null.
 */
@Serializable
data class ExternalPropertyFileReference(
    val location: ArtifactLocation? = null,
    val guid: String? = null,
    val itemCount: Int? = -1,
    val properties: JsonObject? = null
)

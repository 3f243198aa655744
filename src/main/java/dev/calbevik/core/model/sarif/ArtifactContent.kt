/*
 * Serializable artifact content; text, binary, rendered message and properties are all optional,
 * defaulting to null.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ArtifactContent(
    val text: String? = null,
    val binary: String? = null,
    val rendered: MultiformatMessageString? = null,
    val properties: JsonObject? = null,
)

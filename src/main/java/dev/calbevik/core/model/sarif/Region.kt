package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A region within an artifact.
 */
@Serializable
data class Region(
    val startLine: Int? = null,
    val startColumn: Int? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
    val charOffset: Int? = -1,
    val charLength: Int? = null,
    val byteOffset: Int? = -1,
    val byteLength: Int? = null,
    val snippet: ArtifactContent? = null,
    val message: Message? = null,
    val sourceLanguage: String? = null,
    val properties: JsonObject? = null,
)

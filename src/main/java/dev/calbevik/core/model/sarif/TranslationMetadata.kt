package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Metadata for a translation component
 */
@Serializable
data class TranslationMetadata(
    val name: String,
    val fullName: String? = null,
    val shortDescription: MultiformatMessageString? = null,
    val fullDescription: MultiformatMessageString? = null,
    val downloadUri: String? = null,
    val informationUri: String? = null,
    val properties: JsonObject? = null
)

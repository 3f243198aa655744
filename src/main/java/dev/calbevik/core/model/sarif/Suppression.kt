package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A suppression relevant to a result; kind is "inSource" or "external", status "accepted",
 * "underReview" or "rejected".
 */
@Serializable
data class Suppression(
    val kind: String,
    val status: String? = null,
    val guid: String? = null,
    val justification: String? = null,
    val location: Location? = null,
    val properties: JsonObject? = null,
)

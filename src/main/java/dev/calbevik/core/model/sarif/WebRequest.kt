package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An HTTP request, the counterpart of WebResponse.
 */
@Serializable
data class WebRequest(
    val index: Int? = -1,
    val protocol: String? = null,
    val version: String? = null,
    val target: String? = null,
    val method: String? = null,
    val headers: Map<String, String>? = null,
    val parameters: Map<String, String>? = null,
    val body: ArtifactContent? = null,
    val properties: JsonObject? = null,
)

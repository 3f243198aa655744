package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so a JSON object missing any key still decodes: a missing index
 * becomes -1 and a missing noResponseReceived becomes false, while an explicit null stays null.
 */
@Serializable
data class WebResponse(
    /**
     * The index within the run.webResponses array of the response object associated with this result.
     */
    val index: Int? = -1,
    /**
     * The response protocol. Example: "http"
     */
    val protocol: String? = null,
    /**
     * The response version. Example: "1.1".
     */
    val version: String? = null,
    /**
     * The response status code. Example: 451
     */
    val statusCode: Int? = null,
    /**
     * The response reason. Example: "Unavailable For Legal Reasons"
     */
    val reasonPhrase: String? = null,
    /**
     * The headers of the response.
     */
    val headers: Map<String, String>? = null,
    /**
     * The body of the response.
     */
    val body: ArtifactContent? = null,
    /**
     * Specifies whether a response was received from the server.
     */
    val noResponseReceived: Boolean? = false,
    /**
     * Key/value pairs that provide additional information about the response.
     */
    val properties: JsonObject? = null,
)

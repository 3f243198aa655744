package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents a message that can be expressed as plain text or markdown.
 */
@Serializable
public data class MultiformatMessageString(

    /**
     * A plain text message string.
     */
    val text: String,

    /**
     * A markdown message string.
     */
    val markdown: String? = null,

    /**
     * Additional properties associated with this object.
     */
    val properties: JsonObject? = null,
)

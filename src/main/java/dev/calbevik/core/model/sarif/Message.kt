package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents a message.
 */
@Serializable
public data class Message(

    /**
     * Plain text string.
     */
    val text: String? = null,

    /**
     * Markdown formatted string.
     */
    val markdown: String? = null,
    /**
     * An identifier associated with the message.
     */
    val id: String? = null,
    /**
     * Parameters used to format the text string.
     */
    val arguments: List<String>? = emptyList(),
    /**
     * Additional properties associated with this object.
     */
    val properties: JsonObject? = null,
)

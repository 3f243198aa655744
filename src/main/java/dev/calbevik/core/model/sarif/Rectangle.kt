/*
 * Holds a rectangle's four optional edge coordinates, plus an optional message and free-form JSON
 * properties, serializable with kotlinx.serialization.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field defaults to null, so input that omits any of them still decodes.
 */
@Serializable
data class Rectangle(
    val top: Double? = null,
    val left: Double? = null,
    val bottom: Double? = null,
    val right: Double? = null,
    val message: Message? = null,
    val properties: JsonObject? = null,
)

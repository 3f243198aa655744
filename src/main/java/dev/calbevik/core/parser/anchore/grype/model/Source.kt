/*
 * Serializable source record keeping target as a raw JsonElement, so any JSON shape decodes.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Source(
    val type: String,
    val target: JsonElement
)

/*
 * Serializable exception record; innerExceptions nests the same type into a tree and defaults to
 * an empty list, while other fields default to null.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Exception(

    val kind: String? = null,

    val message: String? = null,

    val stack: Stack? = null,

    val innerExceptions: List<Exception>? = emptyList(),

    val properties: JsonObject? = null,
)

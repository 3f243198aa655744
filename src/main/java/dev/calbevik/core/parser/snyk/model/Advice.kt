/*
 * Serializable message whose optional bold and color fields default to null.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class Advice(
    val message : String,
    val bold : Boolean? = null,
    val color : String? = null
)

/*
 * Holds one line number, serialized by kotlinx.serialization under the key line.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.Serializable

@Serializable
data class Position(
    val line: Int,
)

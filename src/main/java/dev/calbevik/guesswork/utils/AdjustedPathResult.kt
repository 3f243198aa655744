/*
 * Bundles an adjusted path string with optional details that default to null.
 */
package dev.calbevik.guesswork.utils

data class AdjustedPathResult(
    val adjustedPath: String,
    val segments: Collection<String>? = null,
    val separator: Char? = null,
    val isAbsolute: Boolean? = null,
    val isWindows: Boolean? = null
)

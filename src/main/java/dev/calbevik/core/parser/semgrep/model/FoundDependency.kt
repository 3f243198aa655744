/*
 * Holds one dependency record decoded through kotlinx.serialization, with ecosystem, transitivity
 * and child entries kept as typed values.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so records missing those keys still decode.
 */
@Serializable
data class FoundDependency(
    val `package`: String,
    val version: String,
    val ecosystem: Ecosystem,
    @SerialName("resolved_url")
    val resolvedUrl: String? = null,
    val transitivity: Transitivity,
    @SerialName("line_number")
    val lineNumber: Int? = null,
    val children: List<DependencyChild>? = null,
    @SerialName("git_ref")
    val gitRef: String? = null
)

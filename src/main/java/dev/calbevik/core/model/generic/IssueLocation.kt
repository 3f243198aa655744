/*
 * Serializable location of an issue: a file path plus an optional line number.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

@Serializable
data class IssueLocation(
    val path: String,
    val lineNumber: Int? = null,
)

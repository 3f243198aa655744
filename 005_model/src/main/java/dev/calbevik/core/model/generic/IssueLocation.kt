package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

/**
 * A null lineNumber lets a location name a whole path with no line.
 */
@Serializable
data class IssueLocation(val path: String, val lineNumber: Int? = null)

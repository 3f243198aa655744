package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * An issue of an affected binary package, with how it can be fixed.
 */
@Serializable
data class PkgIssue(
    val issueId: String,
    val fixInfo: FixInfo? = null,
)

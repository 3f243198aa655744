/*
 * Serializable pairing of a package with its issues, keyed by string.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class AffectedPkg(
    val pkg: Package,
    val issues: Map<String, PkgIssue>,
)

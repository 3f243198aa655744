/*
 * Serializable binaries result holding string-keyed issue and affected-package maps, each left
 * null when absent from the input.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class BinariesVulns(
    val issuesData: Map<String, Vulnerability>? = null,
    val affectedPkgs: Map<String, AffectedPkg>? = null
)

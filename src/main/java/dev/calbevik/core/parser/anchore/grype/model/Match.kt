/*
 * Pairs one vulnerability and its related metadata entries with the matched package artifact.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

@Serializable
data class Match(
    val vulnerability: Vulnerability,
    val relatedVulnerabilities: Collection<VulnerabilityMetadata>,
    val artifact: Package,
)

/*
 * Holds reachability flags, a schema number and a nested dependency match; SerialName maps the
 * snake_case serialized keys onto the camelCase properties.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScaInfo(
    val reachable: Boolean,
    @SerialName("reachability_rule") val reachabilityRule: Boolean,
    @SerialName("sca_finding_schema") val scaFindingSchema: Int,
    @SerialName("dependency_match") val dependencyMatch: DependencyMatch,
)

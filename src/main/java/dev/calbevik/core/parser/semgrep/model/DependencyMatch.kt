/*
 * Pairs a dependency pattern with the found dependency and a lockfile string; SerialName maps the
 * snake_case JSON keys onto the camelCase properties.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DependencyMatch(
    @SerialName("dependency_pattern")
    val dependencyPattern: DependencyPattern,
    @SerialName("found_dependency")
    val foundDependency: FoundDependency,
    val lockfile: String
)

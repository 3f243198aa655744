/*
 * Holds one dependency match entry: an ecosystem, a package name, and a semver range read from the
 * semver_range key.
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DependencyPattern(
    val ecosystem: Ecosystem,
    val `package`: String,
    @SerialName("semver_range") val semverRange: String,
)

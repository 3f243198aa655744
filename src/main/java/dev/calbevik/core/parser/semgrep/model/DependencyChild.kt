/*
 * Holds a package name and version; kotlinx.serialization uses the keys "package" and "version".
 */
package dev.calbevik.core.parser.semgrep.model

import kotlinx.serialization.Serializable

@Serializable
data class DependencyChild(
    val `package`: String,
    val version: String
)

/*
 * Serializable Maven coordinate pair; both groupId and artifactId must be present when decoding.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

@Serializable
data class MavenModuleName(
    val groupId: String,
    val artifactId: String,
)

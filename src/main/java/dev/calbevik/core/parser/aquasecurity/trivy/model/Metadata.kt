package dev.calbevik.core.parser.aquasecurity.trivy.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The scanned artifact's metadata in a Trivy report.
 */
@Serializable
data class Metadata(
    @SerialName("RepoTags")
    val repoTags: Collection<String>? = null,
)

/*
 * Serializable record of a container image's ID, repository tags and digests, creation time,
 * architecture, OS and size, with every field nullable.
 */
package dev.calbevik.core.util.container.model

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class ImageMetadata(
    val id: String?,
    val repoTags: Collection<String>?,
    val repoDigests: Collection<String>?,
    val created: Instant?,
    val architecture: String?,
    val os: String?,
    val size: Long?,
)

/*
 * Holds a serializable container image reference, a repository with optional tag and digest sets,
 * and builds full image names from them.
 */
package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class ContainerImageInfo(
    val repository: String,
    val tags: Set<String>? = null,
    val digests: Set<String>? = null,
) {
    // Blank tag or digest values are treated as absent.
    constructor(
        repository: String,
        tag: String?,
        digest: String?,
    ) : this(
        repository = repository,
        tags = tag?.ifBlank { null }?.let { setOf(it) },
        digests = digest?.ifBlank { null }?.let { setOf(it) },
    )

    /**
     * Repository app with tag 1.0 gives app:1.0; null tags give null, not an empty list.
     */
    fun namesFromTags(): Collection<String>? = tags?.map { "$repository:$it" }

    /**
     * Digests are joined with an at sign, and null digests give null.
     */
    fun namesFromDigests(): Collection<String>? = digests?.map { "$repository@$it" }
}

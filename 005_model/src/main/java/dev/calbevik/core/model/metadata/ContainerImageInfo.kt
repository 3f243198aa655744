package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class ContainerImageInfo(
    val image: String,
    val tags: Set<String>? = null,
    val digests: Set<String>? = null,
) {
    /**
     * A null tag or digest leaves that set null, not empty.
     */
    constructor(image: String, tag: String?, digest: String?)
            : this(image, tags = tag?.let { setOf(tag) }, digests = digest?.let { setOf(digest) })

    /**
     * Null tags give null; "app" tagged "v1" yields "app:v1".
     */
    fun namesFromTags(): Collection<String>? {
        return tags?.map {
            "$image:$it"
        }
    }

    fun namesFromDigests(): Collection<String>? {
        return digests?.map {
            "$image@$it"
        }
    }
}

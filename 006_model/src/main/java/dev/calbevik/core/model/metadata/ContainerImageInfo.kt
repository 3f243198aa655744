package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

/**
 * A container image together with any number of tags and digests.
 *
 * A single image may carry several tags, and a single tag may point to
 * several digests, so both are kept as sets.
 */
@Serializable
data class ContainerImageInfo(

    val image: String,

    val tags: Set<String>? = null,

    val digests: Set<String>? = null,

    ) {

    /**
     * A null tag or digest gives a null set, not an empty one, so the matching namesFrom call
     * returns null. For example, ("kicbase", "0.2.1", null) gives tags {"0.2.1"} and null digests.
     */
    constructor(image: String, tag: String?, digest: String?) : this(
        image,
        tags = tag?.let { setOf(it) },
        digests = digest?.let { setOf(it) }
    )

    /**
     * e.g. `kicbase:0.2.1`
     */
    fun namesFromTags(): Collection<String>? = tags?.map { "$image:$it" }

    /**
     * e.g. `kicbase:0.2.1@sha256:0bfffb157c2ba38a0e46b07ab2fe7c9e315046afbdad4fb130fb5e474a7e2a20`
     */
    fun namesFromDigests(): Collection<String>? = digests?.map { "$image@$it" }

}

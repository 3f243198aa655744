/*
 * A serializable value holding a component's name, optional version and aliases.
 */
package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

/**
 * Version and aliases have defaults, so serialized input may omit them.
 */
@Serializable
data class ComponentInfoImpl(
    override val name: String,
    override val version: String? = null,
    override val aliases: Set<String> = emptySet()
) : ComponentInfo

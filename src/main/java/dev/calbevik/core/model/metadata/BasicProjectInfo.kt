package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

/**
 * Implementations must specify the basic, common fields.
 */
@Serializable
sealed interface BasicProjectInfo {

    /**
     * Always required, unlike version, which may be null.
     */
    val name: String

    /**
     * Null when the project has no version.
     */
    val version: String?

    companion object {
        // Its return type is inferred as BasicProjectInfoImpl, not the interface.
        fun create(name: String, version: String?) = BasicProjectInfoImpl(name, version)
    }
}

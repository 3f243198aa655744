package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

@Serializable
sealed interface BasicProjectInfo {
    val name: String
    val version: String?

    companion object {
        // Its return type is inferred as BasicProjectInfoImpl, not the interface.
        fun create(name: String, version: String?) = BasicProjectInfoImpl(name, version)
    }
}

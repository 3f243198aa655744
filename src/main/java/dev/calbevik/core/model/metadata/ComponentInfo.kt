/*
 * Sealed, serializable description of a component with its name, optional version and aliases,
 * built through a companion factory.
 */
package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

@Serializable
sealed interface ComponentInfo : BasicProjectInfo, Aliased {
    companion object {
        /**
         * Callers get the ComponentInfo type back, never the concrete ComponentInfoImpl.
         */
        fun create(
            name: String,
            version: String? = null,
            aliases: Set<String> = emptySet()
        ): ComponentInfo = ComponentInfoImpl(name, version, aliases)
    }
}

/*
 * Serializable holder of a project name and an optional version.
 */
package dev.calbevik.core.model.metadata

import kotlinx.serialization.Serializable

@Serializable
data class BasicProjectInfoImpl(
    override val name: String,
    override val version: String? = null
) : BasicProjectInfo {
    /**
     * A missing version prints literally, so the name "core" with no version gives "core @ null".
     */
    override fun toString(): String = "$name @ $version"
}

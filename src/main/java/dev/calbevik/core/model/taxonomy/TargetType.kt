/*
 * Kinds of scan target; CliFunctions labels each through its display extension.
 */
package dev.calbevik.core.model.taxonomy

import kotlinx.serialization.Serializable

@Serializable
enum class TargetType {
    CONTAINER_IMAGE,
    DIRECTORY,
    BINARY_ARTIFACT,
}

/*
 * Lists modified user interaction values, serialized by name; declaration order sets each ordinal,
 * so inserting a constant shifts the later ones.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified User Interaction (MUI).
 */
@Serializable
enum class ModifiedUserInteractionType {
    @SerialName("NONE") NONE,
    @SerialName("PASSIVE") PASSIVE,
    @SerialName("ACTIVE") ACTIVE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

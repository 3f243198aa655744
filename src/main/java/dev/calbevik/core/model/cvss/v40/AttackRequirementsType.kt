/*
 * Attack requirements values, serialized as the strings NONE and PRESENT.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttackRequirementsType {
    @SerialName("NONE") NONE,
    @SerialName("PRESENT") PRESENT,
}

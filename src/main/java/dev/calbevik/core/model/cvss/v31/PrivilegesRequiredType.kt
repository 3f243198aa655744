/*
 * Gives the privileges-required levels; unlike the modified form, this enum has no NOT_DEFINED
 * value.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivilegesRequiredType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NONE") NONE,
}

/*
 * Lists the three privileges-required levels; with no NOT_DEFINED constant, input carrying that
 * string has no matching value.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrivilegesRequiredType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NONE") NONE,
}

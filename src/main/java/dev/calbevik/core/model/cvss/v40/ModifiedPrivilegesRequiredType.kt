/*
 * Lists the allowed modified privileges-required levels, and @SerialName pins each one to its own
 * name as the serialized string.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified Privileges Required (MPR).
 */
@Serializable
enum class ModifiedPrivilegesRequiredType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NONE") NONE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

/*
 * Gives the modified privileges-required levels, which kotlinx serialization encodes and decodes
 * as their SerialName strings.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedPrivilegesRequiredType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NONE") NONE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

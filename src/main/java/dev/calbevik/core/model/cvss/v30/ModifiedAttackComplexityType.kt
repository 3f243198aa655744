/*
 * Lists the modified attack complexity levels as a serializable enum; each wire name equals its
 * constant's name.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedAttackComplexityType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

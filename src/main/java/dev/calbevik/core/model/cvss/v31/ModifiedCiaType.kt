/*
 * Holds the modified CIA levels, each serialized under its SerialName string, with NOT_DEFINED as
 * a fourth choice.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedCiaType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

/*
 * Lists the modified confidentiality, integrity and availability levels, plus NOT_DEFINED, each
 * serialized under its own constant name.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedCiaType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

/*
 * Safety values NEGLIGIBLE and PRESENT, or NOT_DEFINED, serialized under their names.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SafetyType {
    @SerialName("NEGLIGIBLE") NEGLIGIBLE,
    @SerialName("PRESENT") PRESENT,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

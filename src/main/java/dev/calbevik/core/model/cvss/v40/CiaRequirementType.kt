/*
 * Requirement levels LOW, MEDIUM and HIGH, plus NOT_DEFINED, serialized under their own names.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CiaRequirementType {
    @SerialName("LOW") LOW,
    @SerialName("MEDIUM") MEDIUM,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

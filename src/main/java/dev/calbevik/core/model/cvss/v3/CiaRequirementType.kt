/*
 * Four serializable constants whose wire strings match their names; strings not listed here fail
 * to decode.
 */
package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CiaRequirementType {
    @SerialName("LOW") LOW,
    @SerialName("MEDIUM") MEDIUM,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

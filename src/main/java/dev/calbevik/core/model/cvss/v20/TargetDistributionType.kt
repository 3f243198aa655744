/*
 * Five serializable constants; NOT_DEFINED is an ordinary member here, encoded as its own name
 * like the rest.
 */
package dev.calbevik.core.model.cvss.v20

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TargetDistributionType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("MEDIUM") MEDIUM,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

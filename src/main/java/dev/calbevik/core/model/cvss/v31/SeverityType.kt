/*
 * Gives the severity ratings from NONE to CRITICAL; decoding a string that is not listed here
 * fails during deserialization.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SeverityType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("MEDIUM") MEDIUM,
    @SerialName("HIGH") HIGH,
    @SerialName("CRITICAL") CRITICAL,
}

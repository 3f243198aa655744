/*
 * Four serializable constants encoded under their @SerialName strings, so renaming a constant
 * leaves the wire form unchanged.
 */
package dev.calbevik.core.model.cvss.v20

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ReportConfidenceType {
    @SerialName("UNCONFIRMED") UNCONFIRMED,
    @SerialName("UNCORROBORATED") UNCORROBORATED,
    @SerialName("CONFIRMED") CONFIRMED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

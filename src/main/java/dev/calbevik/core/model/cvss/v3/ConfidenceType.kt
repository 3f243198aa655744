/*
 * Four serializable constants; text formats match input against these @SerialName strings, so
 * values not listed here fail to decode.
 */
package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConfidenceType {
    @SerialName("UNKNOWN") UNKNOWN,
    @SerialName("REASONABLE") REASONABLE,
    @SerialName("CONFIRMED") CONFIRMED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

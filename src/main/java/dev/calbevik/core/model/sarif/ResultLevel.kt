/*
 * Severity levels for a result, each written to JSON as its lowercase SerialName.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResultLevel {
    @SerialName("none") NONE,
    @SerialName("note") NOTE,
    @SerialName("warning") WARNING,
    @SerialName("error") ERROR,
}

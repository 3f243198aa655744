/*
 * Severity levels decoded from the lowercase strings critical, high, medium and low.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Severity {
    @SerialName("critical") CRITICAL,
    @SerialName("high") HIGH,
    @SerialName("medium") MEDIUM,
    @SerialName("low") LOW,
}

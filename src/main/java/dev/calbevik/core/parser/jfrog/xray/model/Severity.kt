/*
 * Severity levels for JSON decoding, each constant serialized under its capitalized name, such as
 * CRITICAL as "Critical".
 */
package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Severity {
    @SerialName("Critical")
    CRITICAL,

    @SerialName("High")
    HIGH,

    @SerialName("Medium")
    MEDIUM,

    @SerialName("Low")
    LOW,

    @SerialName("Unknown")
    UNKNOWN,
}

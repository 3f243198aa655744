/*
 * Three serializable constants, each encoded as its own name.
 */
package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CiaType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
}

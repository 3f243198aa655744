/*
 * One enum serves modified confidentiality, integrity and availability of the vulnerable system,
 * and each value serializes as its own name.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified Confidentiality / Integrity / Availability (MVC/MVI/MVA).
 */
@Serializable
enum class ModifiedVulnCiaType {
    @SerialName("NONE") NONE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

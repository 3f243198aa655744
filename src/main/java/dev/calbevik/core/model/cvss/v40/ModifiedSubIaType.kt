/*
 * One enum serves both modified subsequent integrity and availability, and each value serializes
 * under its constant name.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified Subsequent Integrity / Availability Impact (MSI/MSA).
 */
@Serializable
enum class ModifiedSubIaType {
    @SerialName("NEGLIGIBLE") NEGLIGIBLE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    /**
     * SAFETY is absent from the confidentiality counterpart, which is why integrity and
     * availability need a separate type.
     */
    @SerialName("SAFETY") SAFETY,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

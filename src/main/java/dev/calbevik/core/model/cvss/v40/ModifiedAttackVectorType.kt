/*
 * Gives the modified attack vector a fixed set of values, which kotlinx.serialization reads and
 * writes as the exact constant names.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified Attack Vector (MAV).
 */
@Serializable
enum class ModifiedAttackVectorType {
    @SerialName("NETWORK") NETWORK,
    @SerialName("ADJACENT") ADJACENT,
    @SerialName("LOCAL") LOCAL,
    @SerialName("PHYSICAL") PHYSICAL,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

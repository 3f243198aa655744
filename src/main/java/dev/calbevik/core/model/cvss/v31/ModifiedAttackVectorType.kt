/*
 * Lists the modified attack-vector values, each read and written by kotlinx serialization as the
 * string in its SerialName annotation.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding any string other than these five SerialName values throws during deserialization.
 */
@Serializable
enum class ModifiedAttackVectorType {
    @SerialName("NETWORK") NETWORK,
    @SerialName("ADJACENT_NETWORK") ADJACENT_NETWORK,
    @SerialName("LOCAL") LOCAL,
    @SerialName("PHYSICAL") PHYSICAL,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

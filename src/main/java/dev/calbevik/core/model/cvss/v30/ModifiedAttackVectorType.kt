/*
 * Lists the modified attack vector values for kotlinx.serialization; the explicit @SerialName
 * values keep the JSON strings fixed even if a constant is renamed.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedAttackVectorType {
    @SerialName("NETWORK") NETWORK,
    @SerialName("ADJACENT_NETWORK") ADJACENT_NETWORK,
    @SerialName("LOCAL") LOCAL,
    @SerialName("PHYSICAL") PHYSICAL,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

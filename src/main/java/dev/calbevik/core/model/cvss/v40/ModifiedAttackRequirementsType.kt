/*
 * Attack requirements as modified; adds NOT_DEFINED to the base NONE and PRESENT.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedAttackRequirementsType {
    @SerialName("NONE") NONE,
    @SerialName("PRESENT") PRESENT,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

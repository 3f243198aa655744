/*
 * Attack complexity as modified, which unlike the base values allows NOT_DEFINED.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedAttackComplexityType {
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

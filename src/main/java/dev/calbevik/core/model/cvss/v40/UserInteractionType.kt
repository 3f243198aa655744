/*
 * User interaction levels NONE, PASSIVE and ACTIVE, serialized under their own names.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UserInteractionType {
    @SerialName("NONE") NONE,
    @SerialName("PASSIVE") PASSIVE,
    @SerialName("ACTIVE") ACTIVE,
}

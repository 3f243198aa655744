/*
 * Four serializable constants; ADJACENT_NETWORK keeps its underscore on the wire because its
 * @SerialName repeats the constant name.
 */
package dev.calbevik.core.model.cvss.v3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttackVectorType {
    @SerialName("NETWORK") NETWORK,
    @SerialName("ADJACENT_NETWORK") ADJACENT_NETWORK,
    @SerialName("LOCAL") LOCAL,
    @SerialName("PHYSICAL") PHYSICAL,
}

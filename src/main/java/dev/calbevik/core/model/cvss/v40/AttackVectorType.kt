/*
 * Attack vector values, serialized under the same upper-case strings as their names.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttackVectorType {
    @SerialName("NETWORK") NETWORK,
    @SerialName("ADJACENT") ADJACENT,
    @SerialName("LOCAL") LOCAL,
    @SerialName("PHYSICAL") PHYSICAL,
}

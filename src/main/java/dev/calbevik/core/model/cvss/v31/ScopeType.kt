/*
 * Gives the two scope values; unlike the modified scope enum, this one has no NOT_DEFINED.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ScopeType {
    @SerialName("UNCHANGED") UNCHANGED,
    @SerialName("CHANGED") CHANGED,
}

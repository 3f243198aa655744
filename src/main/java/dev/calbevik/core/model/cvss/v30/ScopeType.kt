/*
 * Lists the two scope values; there is no NOT_DEFINED constant, so that string has no match.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ScopeType {
    @SerialName("UNCHANGED") UNCHANGED,
    @SerialName("CHANGED") CHANGED,
}

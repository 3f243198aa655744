/*
 * Gives the modified scope values, and each one serializes to the string in its SerialName
 * annotation.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedScopeType {
    @SerialName("UNCHANGED") UNCHANGED,
    @SerialName("CHANGED") CHANGED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

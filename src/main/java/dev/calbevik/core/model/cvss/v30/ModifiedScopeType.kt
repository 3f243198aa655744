/*
 * Lists the modified scope values, UNCHANGED, CHANGED or NOT_DEFINED, each serialized under a
 * matching @SerialName.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedScopeType {
    @SerialName("UNCHANGED") UNCHANGED,
    @SerialName("CHANGED") CHANGED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

/*
 * Holds the modified subsequent confidentiality levels; the @SerialName strings fix the wire form,
 * so renaming a constant does not change serialized data.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Modified Subsequent Confidentiality Impact (MSC).
 */
@Serializable
enum class ModifiedSubCType {
    @SerialName("NEGLIGIBLE") NEGLIGIBLE,
    @SerialName("LOW") LOW,
    @SerialName("HIGH") HIGH,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

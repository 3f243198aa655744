/*
 * Lists the modified user interaction values as a serializable enum; each wire string equals its
 * constant's name.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedUserInteractionType {
    @SerialName("NONE") NONE,
    @SerialName("REQUIRED") REQUIRED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

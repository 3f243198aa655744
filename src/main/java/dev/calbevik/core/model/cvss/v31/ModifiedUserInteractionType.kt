/*
 * Gives the modified user-interaction values, which kotlinx serialization writes and reads under
 * their SerialName strings.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedUserInteractionType {
    @SerialName("NONE") NONE,
    @SerialName("REQUIRED") REQUIRED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

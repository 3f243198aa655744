/*
 * Enum of tool component content kinds, serialized as the camel-case names in each SerialName
 * annotation instead of the constant names.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ToolComponentContents {
    @SerialName("localizedData") LOCALIZED_DATA,
    @SerialName("nonLocalizedData") NON_LOCALIZED_DATA,
}

/*
 * Lists the modified privileges-required levels, plus NOT_DEFINED; the @SerialName strings, not
 * the constant names, decide the JSON form.
 */
package dev.calbevik.core.model.cvss.v30

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ModifiedPrivilegesRequiredType {
    @SerialName("HIGH") HIGH,
    @SerialName("LOW") LOW,
    @SerialName("NONE") NONE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

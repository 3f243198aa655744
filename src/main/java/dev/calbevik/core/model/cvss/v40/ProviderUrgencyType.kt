/*
 * Holds provider urgency values, each serialized under its constant name, with NOT_DEFINED decoded
 * as an ordinary value rather than null.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProviderUrgencyType {
    @SerialName("CLEAR") CLEAR,
    @SerialName("GREEN") GREEN,
    @SerialName("AMBER") AMBER,
    @SerialName("RED") RED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

/*
 * Automatable values; NOT_DEFINED is a third choice besides NO and YES.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AutomatableType {
    @SerialName("NO") NO,
    @SerialName("YES") YES,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

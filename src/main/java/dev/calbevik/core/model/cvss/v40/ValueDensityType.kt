/*
 * Value density values, with NOT_DEFINED besides DIFFUSE and CONCENTRATED, serialized by name.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ValueDensityType {
    @SerialName("DIFFUSE") DIFFUSE,
    @SerialName("CONCENTRATED") CONCENTRATED,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

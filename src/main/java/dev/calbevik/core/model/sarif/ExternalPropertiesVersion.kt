/*
 * Enum with a single accepted version value.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ExternalPropertiesVersion {
    /**
     * Serialized as this literal text, not as the constant name.
     */
    @SerialName("2.1.0")
    _2_1_0
}

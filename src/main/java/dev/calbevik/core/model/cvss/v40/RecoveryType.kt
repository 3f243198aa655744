/*
 * Lists recovery values serialized by name; NOT_DEFINED is a plain constant rather than null, so
 * callers receive it like any other value.
 */
package dev.calbevik.core.model.cvss.v40

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RecoveryType {
    @SerialName("AUTOMATIC") AUTOMATIC,
    @SerialName("USER") USER,
    @SerialName("IRRECOVERABLE") IRRECOVERABLE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

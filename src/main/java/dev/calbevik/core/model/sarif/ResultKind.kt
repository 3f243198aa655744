/*
 * Result kinds serialized through SerialName as lowercase JSON strings instead of the Kotlin
 * constant names.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResultKind {
    /**
     * JSON form is camelCase.
     */
    @SerialName("notApplicable") NOT_APPLICABLE,
    @SerialName("pass") PASS,
    @SerialName("fail") FAIL,
    @SerialName("review") REVIEW,
    @SerialName("open") OPEN,
    @SerialName("informational") INFORMATIONAL,
}

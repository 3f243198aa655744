/*
 * Gives the remediation-level values, each serialized as its SerialName string, so renaming a
 * constant does not change its encoded form.
 */
package dev.calbevik.core.model.cvss.v31

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemediationLevelType {
    @SerialName("OFFICIAL_FIX") OFFICIAL_FIX,
    @SerialName("TEMPORARY_FIX") TEMPORARY_FIX,
    @SerialName("WORKAROUND") WORKAROUND,
    @SerialName("UNAVAILABLE") UNAVAILABLE,
    @SerialName("NOT_DEFINED") NOT_DEFINED,
}

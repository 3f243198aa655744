/*
 * Lists the remediation levels, from an official fix down to none available, plus NOT_DEFINED;
 * each constant serializes under its own name through @SerialName.
 */
package dev.calbevik.core.model.cvss.v30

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

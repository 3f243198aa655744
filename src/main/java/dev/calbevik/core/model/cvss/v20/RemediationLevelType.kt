/*
 * Defines five serializable constants whose @SerialName matches the constant name, so encoding
 * writes these names and decoding rejects any others.
 */
package dev.calbevik.core.model.cvss.v20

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

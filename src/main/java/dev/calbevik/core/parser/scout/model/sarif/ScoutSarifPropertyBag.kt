package dev.calbevik.core.parser.scout.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property bag of a Docker Scout SARIF rule; scores are written as strings.
 */
@Serializable
data class ScoutSarifPropertyBag(
    @SerialName("security-severity")
    val securitySeverity: String? = null,
    @SerialName("cvssV3")
    val cvssV3: String? = null,
    @SerialName("cvssV3_severity")
    val cvssv3Severity: String? = null,
    @SerialName("cvssV3_vector")
    val cvssv3Vector: String? = null,
    @SerialName("fixed_version")
    val fixedVersion: String? = null,
    val purls: List<String>? = null,
)

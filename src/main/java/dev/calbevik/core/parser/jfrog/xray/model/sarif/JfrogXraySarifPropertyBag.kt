package dev.calbevik.core.parser.jfrog.xray.model.sarif

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The property bag of a JFrog Xray SARIF rule.
 */
@Serializable
data class JfrogXraySarifPropertyBag(
    @SerialName("security-severity")
    val securitySeverity: String? = null,
)

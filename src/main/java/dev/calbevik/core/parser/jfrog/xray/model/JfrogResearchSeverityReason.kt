package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a reason for adjusting the severity rating of a vulnerability or component in JFrog Xray.
 */
@Serializable
data class JfrogResearchSeverityReason(
    val name: String,
    val description: String? = null,
    @SerialName("is_positive") val isPositive: Boolean? = null,
)

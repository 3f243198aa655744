package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON model for a JFrog Xray scan result.
 *
 * Represents a single component scan with its vulnerabilities.
 */
@Serializable
data class JfrogXrayJsonResult(
    @SerialName("scan_id")
    val scanId: String,
    val vulnerabilities: List<Vulnerability>? = null,
    @SerialName("component_id")
    val componentId: String,
    @SerialName("package_type")
    val packageType: String,
    val status: String,
)

/*
 * Holds one CVE entry from JFrog Xray JSON, with optional CVSS v3 and v2 scores and vectors read
 * from snake_case keys.
 */
package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so JSON that omits any of these keys still decodes and leaves
 * that value null.
 */
@Serializable
data class Cve(
    val cve: String? = null,
    @SerialName("cvss_v3_score") val cvssV3Score: Double? = null,
    @SerialName("cvss_v3_vector") val cvssV3Vector: String? = null,
    @SerialName("cvss_v2_score") val cvssV2Score: Double? = null,
    @SerialName("cvss_v2_vector") val cvssV2Vector: String? = null,
)

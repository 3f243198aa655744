/*
 * Serializable CVSS v3 record for one assigner; no field has a default, so decoding fails when any
 * field is missing.
 */
package dev.calbevik.core.parser.snyk.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CvssDetails(
    val assigner: String,
    val severity: String,
    val cvssV3Vector: String,
    val cvssV3BaseScore: Double,
    val modificationTime: Instant,
)

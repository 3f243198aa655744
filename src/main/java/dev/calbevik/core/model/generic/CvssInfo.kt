/*
 * Serializable pair of a required CVSS score and an optional vector string.
 */
package dev.calbevik.core.model.generic

import kotlinx.serialization.Serializable

@Serializable
data class CvssInfo(
    val cvssScore: Double,
    val cvssVector: String? = null
)

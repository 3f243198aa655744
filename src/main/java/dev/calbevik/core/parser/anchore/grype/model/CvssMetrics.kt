/*
 * Holds serializable CVSS scores; only base score is required, others default to null.
 */
package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

@Serializable
data class CvssMetrics(
  val baseScore: Double,
  val exploitabilityScore: Double? = null,
  val impactScore: Double? = null,
)

package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

/**
 * A CVSS score.
 */
@Serializable
public data class Cvss(
    /** Source of the score. */
    public val source: String? = null,

    /** Type of the score. */
    public val type: String? = null,

    /** CVSS version. */
    public val version: String,

    /** The CVSS vector as a string. */
    public val vector: String,

    public val metrics: CvssMetrics,
)

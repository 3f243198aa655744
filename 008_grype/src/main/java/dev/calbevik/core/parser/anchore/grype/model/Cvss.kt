package dev.calbevik.core.parser.anchore.grype.model

import kotlinx.serialization.Serializable

/**
 * CVSS-оценка.
 */
@Serializable
public data class Cvss(
    /** Источник оценки. */
    public val source: String? = null,

    /** Тип оценки. */
    public val type: String? = null,

    /** Версия CVSS. */
    public val version: String,

    /** CVSS-вектор строкой. */
    public val vector: String,

    public val metrics: CvssMetrics,
)

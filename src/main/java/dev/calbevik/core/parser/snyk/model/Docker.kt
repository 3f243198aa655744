/*
 * Serializable holder for a base image name and two nested records.
 */
package dev.calbevik.core.parser.snyk.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when input omits any of these keys.
 */
@Serializable
data class Docker(
    val baseImage: String? = null,
    val baseImageRemediation: BaseImageRemediation? = null,
    val binariesVulns: BinariesVulns? = null
)

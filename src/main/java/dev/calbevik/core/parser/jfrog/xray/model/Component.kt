/*
 * Holds a component's nested impact-path lists and optional fixed versions, read from snake_case
 * JSON keys.
 */
package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing fixed_versions key decodes to null through the default.
 */
@Serializable
data class Component(
    @SerialName("impact_paths")
    val impactPaths: List<List<ImpactPath>>,
    @SerialName("fixed_versions")
    val fixedVersions: List<String>? = null,
)

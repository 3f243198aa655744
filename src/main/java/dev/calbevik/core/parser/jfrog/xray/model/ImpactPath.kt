package dev.calbevik.core.parser.jfrog.xray.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an impacted package in a component's dependency tree.
 */
@Serializable
data class ImpactPath(
    @SerialName("component_id") val componentId: String,
    @SerialName("full_path") val fullPath: String? = null,
)

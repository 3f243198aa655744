/*
 * Serializable SARIF override that pairs a reporting configuration with a descriptor reference;
 * both lack defaults, so decoding fails if either is missing.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ConfigurationOverride(
    val configuration: ReportingConfiguration,
    val descriptor: ReportingDescriptorReference,
    val properties: JsonObject? = null,
)

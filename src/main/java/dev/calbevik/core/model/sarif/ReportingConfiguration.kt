package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * How a rule or notification is configured: whether it is enabled and at what level and rank.
 */
@Serializable
data class ReportingConfiguration(
    val enabled: Boolean? = true,
    val level: ResultLevel? = ResultLevel.WARNING,
    val rank: Double? = -1.0,
    val parameters: JsonObject? = null,
    val properties: JsonObject? = null,
)

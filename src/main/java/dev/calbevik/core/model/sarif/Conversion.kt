package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Describes how a converter transformed the output of a static analysis tool from the analysis tool's native
 * output format into the SARIF format.
 */
@Serializable
data class Conversion(
    val tool: Tool,
    val invocation: Invocation? = null,
    val analysisToolLogFiles: Set<ArtifactLocation>? = emptySet(),
    val properties: JsonObject? = null,
)

/*
 * A kotlinx-serialization model of a SARIF external property file, which carries run-level data
 * such as artifacts, results, tool components and web traffic kept outside the main log.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Collection fields default to empty, so a missing key decodes as an empty collection, while an
 * explicit JSON null stays null; fields typed as Set collapse duplicate entries on decode.
 */
@Serializable
data class ExternalProperties(
    val schema: String? = null,
    val version: ExternalPropertiesVersion? = null,
    val guid: String? = null,
    val runGuid: String? = null,
    val conversion: Conversion? = null,
    val graphs: Set<Graph>? = emptySet(),
    val externalizedProperties: JsonObject? = null,
    val artifacts: Set<Artifact>? = emptySet(),
    val invocations: List<Invocation>? = emptyList(),
    val logicalLocations: Set<LogicalLocation>? = emptySet(),
    val threadFlowLocations: Set<ThreadFlowLocation>? = emptySet(),
    val results: List<Result>? = emptyList(),
    val taxonomies: Set<ToolComponent>? = emptySet(),
    val driver: ToolComponent? = null,
    val extensions: Set<ToolComponent>? = emptySet(),
    val policies: Set<ToolComponent>? = emptySet(),
    val translations: Set<ToolComponent>? = emptySet(),
    val addresses: List<Address>? = emptyList(),
    val webRequests: Set<WebRequest>? = emptySet(),
    val webResponses: Set<WebResponse>? = emptySet(),
    val properties: JsonObject? = null,
)

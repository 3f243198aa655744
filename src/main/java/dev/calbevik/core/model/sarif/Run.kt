/*
 * Holds one SARIF run as an immutable data class that kotlinx.serialization maps to and from JSON,
 * where the producing tool is the only field without a default.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When a key is missing on decoding, the field takes its default: an empty collection for the list
 * and set fields, en-US for language, and null for the rest. Set-typed fields keep only one of any
 * entries that compare equal, while invocations, results and addresses stay ordered lists that
 * allow duplicates. Properties stays an untyped JSON object.
 */
@Serializable
data class Run(
    val tool: Tool,
    val invocations: List<Invocation>? = emptyList(),
    val conversion: Conversion? = null,
    val language: String? = "en-US",
    val versionControlProvenance: Set<VersionControlDetails>? = emptySet(),
    val originalUriBaseIds: Map<String, ArtifactLocation>? = null,
    val artifacts: Set<Artifact>? = emptySet(),
    val logicalLocations: Set<LogicalLocation>? = emptySet(),
    val graphs: Set<Graph>? = emptySet(),
    val results: List<Result>? = emptyList(),
    val automationDetails: RunAutomationDetails? = null,
    val runAggregates: Set<RunAutomationDetails>? = emptySet(),
    val baselineGuid: String? = null,
    val redactionTokens: Set<String>? = emptySet(),
    val defaultEncoding: String? = null,
    val defaultSourceLanguage: String? = null,
    val newlineSequences: Set<String>? = emptySet(),
    val columnKind: RunColumnKind? = null,
    val externalPropertyFileReferences: ExternalPropertyFileReferences? = null,
    val threadFlowLocations: Set<ThreadFlowLocation>? = emptySet(),
    val taxonomies: Set<ToolComponent>? = emptySet(),
    val addresses: List<Address>? = emptyList(),
    val translations: Set<ToolComponent>? = emptySet(),
    val policies: Set<ToolComponent>? = emptySet(),
    val webRequests: Set<WebRequest>? = emptySet(),
    val webResponses: Set<WebResponse>? = emptySet(),
    val specialLocations: SpecialLocations? = null,
    val properties: JsonObject? = null,
)

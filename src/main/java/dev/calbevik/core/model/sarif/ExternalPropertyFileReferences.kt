package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** References to external property files */
@Serializable
public data class ExternalPropertyFileReferences(
    val conversion: ExternalPropertyFileReference? = null,
    val graphs: Set<ExternalPropertyFileReference>? = emptySet(),
    val externalizedProperties: ExternalPropertyFileReference? = null,
    val artifacts: Set<ExternalPropertyFileReference>? = emptySet(),
    val invocations: Set<ExternalPropertyFileReference>? = emptySet(),
    val logicalLocations: Set<ExternalPropertyFileReference>? = emptySet(),
    val threadFlowLocations: Set<ExternalPropertyFileReference>? = emptySet(),
    val results: Set<ExternalPropertyFileReference>? = emptySet(),
    val taxonomies: Set<ExternalPropertyFileReference>? = emptySet(),
    val addresses: Set<ExternalPropertyFileReference>? = emptySet(),
    val driver: ExternalPropertyFileReference? = null,
    val extensions: Set<ExternalPropertyFileReference>? = emptySet(),
    val policies: Set<ExternalPropertyFileReference>? = emptySet(),
    val translations: Set<ExternalPropertyFileReference>? = emptySet(),
    val webRequests: Set<ExternalPropertyFileReference>? = emptySet(),
    val webResponses: Set<ExternalPropertyFileReference>? = emptySet(),
    val properties: JsonObject? = null,
)

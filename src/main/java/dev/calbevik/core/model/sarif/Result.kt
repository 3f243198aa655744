/*
 * Declares one serializable data type describing a single analysis result, with its rule
 * reference, message, locations, flows, fixes and free-form properties, for JSON encoding and
 * decoding with kotlinx.serialization.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Message is the only property without a default, so decoding fails when it is absent. A missing
 * key takes its default, such as -1 or an empty collection, while an explicit JSON null becomes
 * null. Properties stays an uninterpreted JsonObject, so arbitrary keys survive a round trip.
 */
@Serializable
data class Result(
    val ruleId: String? = null,
    val ruleIndex: Int? = -1,
    val rule: ReportingDescriptorReference? = null,
    val kind: ResultKind? = ResultKind.FAIL,
    val level: ResultLevel? = ResultLevel.WARNING,
    val message: Message,
    val analysisTarget: ArtifactLocation? = null,
    val locations: List<Location>? = emptyList(),
    val guid: String? = null,
    val correlationGuid: String? = null,
    val occurrenceCount: Int? = null,
    val partialFingerprints: Map<String, String>? = null,
    val fingerprints: Map<String, String>? = null,
    val stacks: Set<Stack>? = emptySet(),
    val codeFlows: List<CodeFlow>? = emptyList(),
    val graphs: Set<Graph>? = emptySet(),
    val graphTraversals: Set<GraphTraversal>? = emptySet(),
    val relatedLocations: Set<Location>? = emptySet(),
    val suppressions: Set<Suppression>? = emptySet(),
    val baselineState: ResultBaselineState? = null,
    val rank: Double? = -1.0,
    val attachments: Set<Attachment>? = emptySet(),
    val hostedViewerUri: String? = null,
    val workItemUris: Set<String>? = emptySet(),
    val provenance: ResultProvenance? = null,
    val fixes: Set<Fix>? = emptySet(),
    val taxa: Set<ReportingDescriptorReference>? = emptySet(),
    val webRequest: WebRequest? = null,
    val webResponse: WebResponse? = null,
    val properties: JsonObject? = null,
)

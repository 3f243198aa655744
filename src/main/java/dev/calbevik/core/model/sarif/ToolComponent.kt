package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A component, such as a plug-in or the driver, of the analysis tool that was run.
 */
@Serializable
data class ToolComponent(
    val guid: String? = null,
    val name: String,
    val organization: String? = null,
    val product: String? = null,
    val productSuite: String? = null,
    val shortDescription: MultiformatMessageString? = null,
    val fullDescription: MultiformatMessageString? = null,
    val fullName: String? = null,
    val version: String? = null,
    val semanticVersion: String? = null,
    val dottedQuadFileVersion: String? = null,
    val releaseDateUtc: String? = null,
    val downloadUri: String? = null,
    val informationUri: String? = null,
    val globalMessageStrings: Map<String, MultiformatMessageString>? = null,
    val notifications: Set<ReportingDescriptor>? = emptySet(),
    val rules: Set<ReportingDescriptor>? = emptySet(),
    val taxa: Set<ReportingDescriptor>? = emptySet(),
    val locations: List<ArtifactLocation>? = emptyList(),
    val language: String? = "en-US",
    val contents: Set<ToolComponentContents>? = emptySet(),
    val isComprehensive: Boolean? = false,
    val localizedDataSemanticVersion: String? = null,
    val minimumRequiredLocalizedDataSemanticVersion: String? = null,
    val associatedComponent: ToolComponentReference? = null,
    val translationMetadata: TranslationMetadata? = null,
    val supportedTaxonomies: Set<ToolComponentReference>? = emptySet(),
    val properties: JsonObject? = null,
)

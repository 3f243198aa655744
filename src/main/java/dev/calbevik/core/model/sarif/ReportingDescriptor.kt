/*
 * Models a SARIF reporting descriptor, the metadata for one analysis rule, as a
 * kotlinx.serialization data class whose properties map to JSON fields by name.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id is required. The set-valued fields default to empty sets and the rest to null, so absent
 * JSON fields decode without error. properties holds arbitrary JSON as a JsonObject.
 */
@Serializable
data class ReportingDescriptor(
    val id: String,
    val deprecatedIds: Set<String>? = setOf(),
    val guid: String? = null,
    val deprecatedGuids: Set<String>? = setOf(),
    val name: String? = null,
    val deprecatedNames: Set<String>? = setOf(),
    val shortDescription: MultiformatMessageString? = null,
    val fullDescription: MultiformatMessageString? = null,
    val messageStrings: Map<String, MultiformatMessageString>? = null,
    val defaultConfiguration: ReportingConfiguration? = null,
    val helpUri: String? = null,
    val help: MultiformatMessageString? = null,
    val relationships: Set<ReportingDescriptorRelationship>? = setOf(),
    val properties: JsonObject? = null
)

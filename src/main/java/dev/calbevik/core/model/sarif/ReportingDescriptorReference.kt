/*
 * Serializable data model that points to a reporting descriptor by id, index, guid or tool
 * component.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Absent JSON fields take these defaults, so a missing index decodes as -1 rather than null.
 */
@Serializable
data class ReportingDescriptorReference(
    val id: String? = null,
    val index: Int? = -1,
    val guid: String? = null,
    val toolComponent: ToolComponentReference? = null,
    val properties: JsonObject? = null,
)

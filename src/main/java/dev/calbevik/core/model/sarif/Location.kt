/*
 * Serializable record of a location with its physical place, logical locations, message, annotated
 * regions, relationships and extra JSON properties.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each field has a default, so missing keys decode to -1, null or empty sets.
 */
@Serializable
data class Location(
    val id: Int? = -1,
    val physicalLocation: PhysicalLocation? = null,
    val logicalLocations: Set<LogicalLocation>? = emptySet(),
    val message: Message? = null,
    val annotations: Set<Region>? = emptySet(),
    val relationships: Set<LocationRelationship>? = emptySet(),
    val properties: JsonObject? = null
)

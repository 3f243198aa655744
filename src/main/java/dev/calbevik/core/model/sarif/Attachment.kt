package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An attachment supports adding artifacts to the SARIF file that are relevant to the analysis
 */
@Serializable
data class Attachment(
    /** Optional human-friendly description of the attachment */
    val description: Message? = null,

    /** The location of this attachment */
    val artifactLocation: ArtifactLocation,

    /** A specific area within the attachment, which may be smaller than the entire attachment */
    val regions: Set<Region>? = emptySet(),

    /** A specific area within the attachment, which may be smaller than the entire attachment */
    val rectangles: Set<Rectangle>? = emptySet(),

    /** Key/value pairs that provide additional information about the object */
    val properties: JsonObject? = null
)

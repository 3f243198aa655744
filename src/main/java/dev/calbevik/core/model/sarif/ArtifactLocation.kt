/*
 * Models a SARIF artifact location as a kotlinx-serializable data class; every field has a
 * default, so JSON missing any key still decodes.
 */
package dev.calbevik.core.model.sarif

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ArtifactLocation(
    val uri: String? = null,
    val uriBaseId: String? = null,
    val index: Int? = -1,
    val description: Message? = null,
    val properties: JsonObject? = null
)
